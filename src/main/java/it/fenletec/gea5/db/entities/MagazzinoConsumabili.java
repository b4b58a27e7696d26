/*
 * Tracks a consumable stock line per ente, with total and remaining quantity, in
 * magazzino_consumabili. With no id named in @Table, ActiveAndroid adds its default Id column.
 */
package it.fenletec.gea5.db.entities;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

@Table(name = "magazzino_consumabili")
public class MagazzinoConsumabili extends Model{

    /**
     * JSON "id" fills magazzino_id, which must be unique across this table.
     */
    @Column(unique = true, notNull = true)              @Expose @SerializedName("id") public int      magazzino_id;
    @Column(notNull = true)                             @Expose public int                            ente_id;
    @Column(notNull = true)                             @Expose public String                         articolo;
    @Column(notNull = true)                             @Expose public int                            quantita;
    @Column(notNull = true)                             @Expose public int                            quantita_residua;


    /**
     * Returns the article name alone, null if articolo is unset.
     */
    @Override
    public String toString(){
        return this.articolo;
    }

}
