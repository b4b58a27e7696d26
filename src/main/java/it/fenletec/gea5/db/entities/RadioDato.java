/*
 * Stores one chiave, valore and descrizione entry tied to matricola_radio and fabbricante, with
 * the detection time kept as text and a uuid per row; every field goes to JSON, including the int
 * inviato flag.
 */
package it.fenletec.gea5.db.entities;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.google.gson.annotations.Expose;

@Table(name = "radio_dati", id = "id")
public class RadioDato extends Model {

    @Expose
    @Column(name = "matricola_radio", notNull = true)
    public String matricola_radio;

    @Expose
    @Column(name = "fabbricante", notNull = true)
    public String fabbricante;

    @Expose
    @Column(name = "ente_id")
    public int ente_id;

    @Expose
    @Column(name = "lettura_id")
    public int lettura_id;

    /**
     * Each row carries a single pair, so several values for the same matricola_radio take several
     * rows.
     */
    @Expose
    @Column(name = "chiave")
    public String chiave;

    @Expose
    @Column(name = "valore")
    public String valore;

    @Expose
    @Column(name = "descrizione")
    public String descrizione;

    @Expose
    @Column(name = "dataora_rilevazione", notNull = true)
    public String dataora_rilevazione;

    @Expose
    @Column(name = "uuid", notNull = true)
    public String uuid;

    @Expose
    @Column(name = "inviato", notNull = true)
    public int inviato;
}
