/*
 * Holds an ente row and reaches its catalogue entries and locations through ActiveAndroid's
 * getMany.
 */
package it.fenletec.gea5.db.entities;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

@Table(id = "ente_id", name = "ente")
public class Ente extends Model {
    @Expose @Column(name = "ente_id", notNull = true)   public int    ente_id;
    /**
     * JSON key ente_nome fills ente_descrizione.
     */
    @Expose
    @SerializedName("ente_nome")
    @Column(name = "ente_descrizione", length = 30)     public String ente_descrizione;

    /**
     * getMany selects the Catalogo rows whose ente_id column equals this object's ActiveAndroid
     * id.
     */
    public List<Catalogo> getCatalogo() {
        return this.getMany(Catalogo.class, "ente_id");
    }

    /**
     * Same lookup, for Locazione rows.
     */
    public List<Locazione> getLocazioni() {
        return this.getMany(Locazione.class, "ente_id");
    }
}
