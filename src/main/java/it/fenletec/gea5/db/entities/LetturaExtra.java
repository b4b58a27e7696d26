/*
 * Records a reading taken on an extra utility in the table nuove_utenze: the meter reading, date
 * and time, GPS position, address, meter data and up to three photos. ActiveAndroid saves only the
 * fields with @Column. Gson, when set to honour @Expose, moves every exposed field, so photo data,
 * names and checksums travel in JSON but never reach the database. isolato and mensola have
 * neither annotation and live only in memory.
 */
package it.fenletec.gea5.db.entities;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.google.gson.annotations.Expose;

import java.util.ArrayList;

@Table(id = "id", name = "nuove_utenze")
public class LetturaExtra extends Model {

    @Expose
    @Column(name = "appalto_id")
    public int appalto_id;

    @Expose
    @Column(name = "id", notNull = true)
    public int lettura_extra_id;

    @Expose
    @Column(name = "lavorazione_id")
    public int lavorazione_id;

    /**
     * A long holds user codes beyond int's 2,147,483,647 limit.
     */
    @Expose
    @Column(name = "codice_utente")
    public long codice_utente;

    /**
     * The three photo flags are saved as ints; the matching foto_N, foto_N_name and foto_N_crc
     * strings exist only in JSON.
     */
    @Expose
    @Column(name = "flag_foto_1")
    public int flag_foto_1;
    @Expose
    @Column(name = "flag_foto_2")
    public int flag_foto_2;
    @Expose
    @Column(name = "flag_foto_3")
    public int flag_foto_3;

    @Expose
    public String foto_1;

    @Expose
    public String foto_2;

    @Expose
    public String foto_3;

    @Expose
    public String foto_1_name;

    @Expose
    public String foto_1_crc;

    @Expose
    public String foto_2_name;

    @Expose
    public String foto_2_crc;

    @Expose
    public String foto_3_name;

    @Expose
    public String foto_3_crc;

    /**
     * Excluded from Gson in both directions and not saved, so the list exists only while this
     * object does.
     */
    @Expose(deserialize = false, serialize = false)
    public ArrayList<LetturaFoto> Fotos;

    /**
     * Declared lengths such as 14 here describe the column type only; SQLite stores longer text
     * unchanged.
     */
    @Column(name = "lettura", length = 14)
    @Expose
    public String lettura;

    @Expose
    @Column(name = "data_lettura", length = 10)
    public String data_lettura;

    @Expose
    @Column(name = "ora_lettura", length = 8)
    public String ora_lettura;

    @Expose
    @Column(name = "latitudine", length = 16)
    public String latitudine;

    @Expose
    @Column(name = "longitudine", length = 16)
    public String longitudine;

    @Expose
    @Column(name = "indirizzo", length = 100)
    public String indirizzo;

    @Expose
    @Column(name = "localita", length = 100)
    public String localita;

    @Expose
    @Column(name = "civico", length = 10)
    public String civico;

    @Expose
    @Column(name = "cap", length = 6)
    public String cap;

    @Expose
    @Column(name = "scala", length = 5)
    public String scala;

    @Expose
    @Column(name = "piano", length = 5)
    public String piano;

    @Expose
    @Column(name = "interno", length = 5)
    public String interno;

    @Expose
    @Column(name = "portata", length = 10)
    public String portata;

    @Expose
    @Column(name = "nota", length = 100)
    public String nota;

    @Expose
    @Column(name = "progressivo")
    public int progressivo;


    /**
     * Neither exposed nor saved.
     */
    public String isolato;

    public String mensola;

    @Expose
    @Column(name = "acc", length = 1)
    public String acc;

    @Expose
    @Column(name = "classe")
    public String classe;

    @Expose
    @Column(name = "cifre")
    public String cifre;

    @Expose
    @Column(name = "terminale")
    public int terminale;

    @Expose
    @Column(name = "locazione")
    public int locazione;

    @Expose
    @Column(name = "marca")
    public int marca;

    /**
     * The JSON key is ente_id, but the value is saved in column codice_ente.
     */
    @Expose
    @Column(name = "codice_ente")
    public int ente_id;

    @Expose
    @Column(name = "sequenza")
    public int sequenza;

    @Expose
    @Column(name = "matricola", length = 20)
    public String matricola;

    /**
     * The *_nuova columns sit beside acc, locazione and marca, so one row holds both values side
     * by side.
     */
    @Expose
    @Column(name = "acc_nuova", length = 1)
    public String acc_nuova;

    @Expose
    @Column(name = "locazione_nuova")
    public int locazione_nuova;

    @Expose
    @Column(name = "marca_nuova")
    public int marca_nuova;

    @Expose
    @Column(name = "extra")
    public String extra;

    @Expose
    @Column(name = "ubicazione_nuova", length = 100)
    public String ubicazione_nuova;
}
