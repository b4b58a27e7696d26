/*
 * Maps a caricoterminali row to an ActiveAndroid model. @SerializedName maps JSON keys that all
 * carry a caricoterminali_ prefix onto shorter field names, and columns without an explicit name
 * take the field name. data_in and data_out are kept as strings, while the appointment is a Date.
 */
package it.fenletec.gea5.db.entities;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.Date;

/**
 * Modello contenente le caratteristiche dell'entità.
 */
@Table(name = "caricoterminali", id = "id")
public class CaricoTerminale extends Model {

    /**
     * Stored in column carico_id, unique and not null, so a second row with the same value breaks
     * the constraint. It is separate from the primary key column, also named id, that Model
     * manages and getId() returns.
     */
    @Expose
    @Column(name = "carico_id", notNull = true, unique = true)
    @SerializedName("caricoterminali_id")
    public int id;

    @Expose
    @Column
    @SerializedName("caricoterminali_data_in")
    public String data_in;

    @Expose
    @Column
    @SerializedName("caricoterminali_data_out")
    public String data_out;

    @Expose
    @Column(notNull = true)
    @SerializedName("caricoterminali_lavorazione_id")
    public int lavorazione_id;

    @Expose
    @Column(notNull = true)
    @SerializedName("caricoterminali_terminale")
    public int terminale;

    @Expose
    @Column
    @SerializedName("caricoterminali_descrizione")
    public String descrizione;

    @Expose
    @Column
    @SerializedName("caricoterminali_nota")
    public String nota;

    @Expose
    @Column
    @SerializedName("caricoterminali_fascia_oraria")
    public String fascia_oraria;

    @Expose
    @Column
    @SerializedName("caricoterminali_data_ora_appuntamento")
    public Date data_ora_appuntamento;

    /**
     * Restituisce una stringa rappresentante un'entità.
     *
     * @return id e descrizione del carico
     */
    public String toString() {
        // Uses the field id, not getId(). For id 42 and a null descrizione the result is "42 -
        // null".
        return String.format("%d - %s", this.id, this.descrizione);
    }
}
