/*
 * Stores one diagnostic code row in diagnostica, tied by plain integer columns to an ente, an
 * appalto and a contatore, and filled from JSON via Gson.
 */
package it.fenletec.gea5.db.entities;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

@Table(id = "id", name = "diagnostica")
public class Diagnostica extends Model {
    /**
     * JSON "id" lands here and is saved in diagnostica_id, which is declared UNIQUE, so the
     * constraint rejects the same id a second time.
     */
    @Expose
    @Column(name = "diagnostica_id", notNull = true, unique = true)
    @SerializedName("id")
    public int id;

    @Expose
    @Column(name = "ente_id")
    public int ente_id;

    @Expose
    @Column(name = "appalto_id")
    public int appalto_id;

    @Expose
    @Column(name = "contatore_id")
    public int contatore_id;

    @Expose
    @Column(length = 3, name = "codice")
    public String codice;

    @Expose
    @Column(name = "descrizione")
    public String descrizione;

    @Expose
    @Column(name = "voce")
    public int voce;
}
