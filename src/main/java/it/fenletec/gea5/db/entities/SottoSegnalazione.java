/*
 * Stores a sotto_segnalazione record with its own id read from the JSON key "id", a code, the code
 * of its segnalazione, a description and a smaller set of integer flags, following the same layout
 * as Segnalazione, with the id column also serving as the table's id.
 */
package it.fenletec.gea5.db.entities;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

@Table(name = "sotto_segnalazioni", id = "sotto_segnalazione_id")
public class SottoSegnalazione extends Model {

    @Expose
    @SerializedName("id")
    @Column(name = "sotto_segnalazione_id", notNull = true)
    public int sotto_segnalazione_id;

    @Expose
    @Column(name = "ente_id")
    public int ente_id;

    @Expose
    @Column(name = "sede_id")
    public int sede_id;

    @Expose
    @Column(name = "codice", length = 5, notNull = true)
    public String codice;

    /**
     * No foreign key joins this to Segnalazione, so any link to a parent is made by comparing this
     * code with Segnalazione.codice.
     */
    @Expose
    @Column(name = "codice_segnalazione", length = 5, notNull = true)
    public String codice_segnalazione;

    @Expose
    @Column(name = "descrizione", length = 100, notNull = true)
    public String descrizione;

    @Expose
    @Column(name = "flag_lettura")
    public int flag_lettura;

    @Expose
    @Column(name = "flag_non_lettura")
    public int flag_non_lettura;

    @Expose
    @Column(name = "flag_nota")
    public int flag_nota;

    @Expose
    @Column(name = "G")
    public int G;

    @Expose
    @Column(name = "T")
    public int T;

    @Expose
    @Column(name = "E")
    public int E;

    @Expose
    @Column(name = "A")
    public int A;

    @Expose
    @Column(name = "flag_nota_extra")
    public int flag_nota_extra;

    /**
     * A String, unlike the int flags before it.
     */
    @Expose
    @Column(name = "flag_restituzione")
    public String flag_restituzione;
}
