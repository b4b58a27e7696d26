/*
 * Holds one catalogue category row in categorie_cataloghi, filled from JSON by Gson and saved by
 * ActiveAndroid.
 */
package it.fenletec.gea5.db.entities;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.google.gson.annotations.Expose;

@Table(id = "id",name = "categorie_cataloghi")
public class CategorieCatalogo extends Model {
    @Expose
    @Column(name = "id", notNull = true)
    public int id;

    @Expose
    @Column(name = "ente_id")
    public int ente_id;

    @Expose
    @Column(name = "codice", length = 20)
    public String codice;

    @Expose
    @Column(name = "descrizione", length = 100)
    public String descrizione;
}
