/*
 * Maps one catalogue entry between JSON and the SQLite table cataloghi through ActiveAndroid, with
 * Gson reading the @Expose fields. Ente.getCatalogo loads these rows by matching their ente_id
 * column against the ActiveAndroid id of an Ente.
 */
package it.fenletec.gea5.db.entities;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

@Table(id = "catalogo_id", name = "cataloghi")
public class Catalogo extends Model {

    @Expose
    @Column(name = "catalogo_id", notNull = true)
    @SerializedName("id")
    public int catalogo_id;

    @Expose
    @Column(name = "ente_id")
    public int ente_id;

    @Expose
    @Column(name = "categoria_id")
    public int categoria_id;

    @Expose
    @Column(name = "codice", length = 20)
    public String codice;

    @Expose
    @Column(name = "descrizione", length = 100)
    public String descrizione;

    @Expose
    @Column(name = "nome_campo", length = 50)
    public String nome_campo;

    @Expose
    @Column(name = "sinonimi")
    public String sinonimi;

    /**
     * Returns the description alone, so a null descrizione yields null.
     */
    @Override
    public String toString() {
        return this.descrizione;
    }

}
