/*
 * Holds one record of the letture table as a flat set of public fields that ActiveAndroid persists
 * through the @Column annotations and Gson reads through @Expose and @SerializedName. Many values
 * come in pairs, with a _nuovo/_nuova/_nuove field next to the original, and some fields carry
 * only one of the two annotations, so they live only in the database or only in JSON. Three
 * synchronized lists hold child readings, photos and activities in memory. The methods read those
 * fields to build display strings, log text and JSON, and segnalazioneIsFV resolves the segn codes
 * through ReadingsDAO. No method writes to a field, so callers fill the record before reading from
 * it.
 */
package it.fenletec.gea5.db.entities;

import android.content.Context;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import it.fenletec.gea5.R;
import it.fenletec.gea5.common.AppContext;
import it.fenletec.gea5.common.JavaHelper;
import it.fenletec.gea5.db.ReadingsDAO;
import it.fenletec.gea5.rest.RestClient;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * ActiveAndroid keeps Model's own row id in a column named lettura_id instead of the library's
 * default id column name.
 */
@Table(name = "letture", id = "lettura_id")
public class Lettura extends Model {

    /**
     * id della lettura
     */
    @Expose
    @SerializedName("id")
    @Column(name = "lettura_id", notNull = true)
    public int lettura_id;

    /**
     * matricola (usata per identificazione contatore)
     */
    @Expose
    @Column(name = "matricola", length = 30)
    public String matricola;

    /**
     * toSql logs both matricola and matricola_nuova, while toString prints only matricola.
     */
    @Expose
    @Column(name = "matricola_nuova", length = 30)
    public String matricola_nuova;

    @Expose
    @Column(name = "utente", length = 100)
    public String utente;

    @Expose
    @Column(name = "utente_nuovo", length = 100)
    public String utente_nuovo;

    @Expose
    @Column(name = "pdr")
    public String pdr;

    /**
     * PDP
     */
    @Expose
    @Column(name = "pdp", length = 30)
    public String pdp;

    @Expose
    @Column(name = "lettura_eseguita", length = 1)
    public String lettura_eseguita;

    @Expose
    @Column(name = "data_lettura", length = 10)
    public String data_lettura;

    /**
     * Stored as an int beside the String data_lettura; nothing in this class keeps the two in
     * step.
     */
    @Expose
    @Column(name = "data_lettura_int", length = 10)
    public int data_lettura_int;

    @Expose
    @Column(name = "data_reale_lettura", length = 10)
    public String data_reale_lettura;

    @Expose
    @Column(name = "data_lettura_precedente_ente", length = 10)
    public String data_lettura_precedente_ente;

    @Expose
    @Column(name = "data_lettura_precedente_ditta", length = 10)
    public String data_lettura_precedente_ditta;

    @Expose
    @Column(name = "data_primo_passaggio", length = 10)
    public String data_primo_passaggio;

    /**
     * stato_time, data_ora_appuntamento and data_limite_avviso are java.util.Date, unlike the
     * String date columns around them, so their stored and JSON form follows ActiveAndroid's and
     * Gson's Date handling.
     */
    @Expose
    @Column(name = "stato_time")
    public Date stato_time;

    @Expose
    @Column(name = "data_ora_appuntamento")
    public Date data_ora_appuntamento;

    @Column(name = "data_limite_avviso")
    @Expose
    public Date data_limite_avviso;

    @Expose
    @Column(name = "data_secondo_passaggio", length = 10)
    public String data_secondo_passaggio;

    @Expose
    @Column(name = "anno", length = 4)
    public String anno;

    @Expose
    @Column(name = "anno_nuovo", length = 4)
    public String anno_nuovo;

    /**
     * The JSON key is codice_ente while the column stays ente_id; segnalazioneIsFV passes this
     * value to ReadingsDAO to resolve the segn codes.
     */
    @Expose
    @Column(name = "ente_id")
    @SerializedName("codice_ente")
    public int ente_id;

    /**
     * non  va passata nel JSON
     */
    public String ente_descrizione;

    @Expose
    @Column(name = "lavorazione_id")
    public int lavorazione_id;

    @Expose
    @Column(name = "appalto_id")
    public int appalto_id;

    /**
     * acc is printed only by toString, while toSql logs acc_nuova; both columns hold one
     * character.
     */
    @Expose
    @Column(name = "acc", length = 1)
    public String acc;

    @Expose
    @Column(name = "acc_nuova", length = 1)
    public String acc_nuova;

    /**
     * segn1
     */
    @Expose
    @Column(name = "segn1", length = 5)
    public String segn1;

    /**
     * hasSegnalazione and segnalazioneIsFV look only at the segn codes, so a sotto_segn value
     * without its segn counts as no segnalazione.
     */
    @Expose
    @Column(name = "sotto_segn1")
    public String sotto_segn1;

    /**
     * segn2
     */
    @Expose
    @Column(name = "segn2", length = 5)
    public String segn2;

    @Expose
    @Column(name = "sotto_segn2")
    public String sotto_segn2;

    /**
     * segn3
     */
    @Expose
    @Column(name = "segn3", length = 5)
    public String segn3;

    @Expose
    @Column(name = "sotto_segn3")
    public String sotto_segn3;

    /**
     * Alert
     */
    @Expose
    @Column(name = "alert")
    public String alert;

    @Expose
    @Column(name = "flag_fuori_giro")
    public int flag_fuori_giro;

    @Expose
    @Column(name = "accessibile_non_letto")
    public int accessibile_non_letto;

    public int flag_closed;

    @Expose
    @Column(name = "locazione")
    public int locazione;

    @Expose
    @Column(name = "locazione_nuova")
    public int locazione_nuova;

    @Expose
    @Column(name = "carico")
    public int carico;

    @Expose
    @Column(name = "categoria_merceologica")
    public int categoria_merceologica;

    @Expose
    @Column(name = "categoria_merceologica_nuova")
    public int categoria_merceologica_nuova;

    @Expose
    @Column(name = "matricola_correttore", length = 30)
    public String matricola_correttore;

    @Expose
    @Column(name = "matricola_correttore_nuova", length = 30)
    public String matricola_correttore_nuova;

    @Expose
    @Column(name = "marca")
    public int marca;

    @Expose
    @Column(name = "marca_nuova")
    public int marca_nuova;

    @Expose
    @Column(name = "classe")
    public int classe;

    @Expose
    @Column(name = "classe_nuova")
    public int classe_nuova;

    @Expose
    @Column(name = "modello")
    public int modello;

    @Expose
    @Column(name = "modello_nuovo")
    public int modello_nuovo;

    @Expose
    @Column(name = "fabbricante")
    public int fabbricante;

    @Expose
    @Column(name = "fabbricante_nuovo")
    public int fabbricante_nuovo;

    @Expose
    @Column(name = "portata")
    public String portata;

    @Expose
    @Column(name = "portata_nuova")
    public String portata_nuova;

    @Column(name = "cifre", length = 3)
    @Expose
    public String cifre;

    @Column(name = "cifre_nuove", length = 3)
    @Expose
    public String cifre_nuove;

    @Column(name = "cifre_correttore", length = 3)
    @Expose
    public String cifre_correttore;

    @Column(name = "cifre_correttore_nuove", length = 3)
    @Expose
    public String cifre_correttore_nuove;

    @Column(name = "chiave_decriptazione")
    @Expose
    public String chiave_decriptazione;

    @Column(name = "indirizzo", length = 100)
    @Expose
    public String indirizzo;

    @Column(name = "indirizzo_nuovo", length = 100)
    @Expose
    public String indirizzo_nuovo;

    @Column(name = "civico", length = 10)
    @Expose
    public String civico;

    @Column(name = "civico_nuovo", length = 10)
    @Expose
    public String civico_nuovo;

    @Column(name = "barrato", length = 5)
    @Expose
    public String barrato;

    @Column(name = "barrato_nuovo", length = 5)
    @Expose
    public String barrato_nuovo;

    @Column(name = "scala", length = 5)
    @Expose
    public String scala;

    @Column(name = "scala_nuova", length = 5)
    @Expose
    public String scala_nuova;

    @Column(name = "piano", length = 5)
    @Expose
    public String piano;

    @Column(name = "piano_nuovo", length = 5)
    @Expose
    public String piano_nuovo;

    @Column(name = "interno", length = 5)
    @Expose
    public String interno;

    @Column(name = "interno_nuovo", length = 5)
    @Expose
    public String interno_nuovo;

    @Column(name = "localita", length = 100)
    @Expose
    public String localita;

    @Column(name = "localita_nuova", length = 100)
    @Expose
    public String localita_nuova;

    @Column(name = "comune", length = 100)
    @Expose
    public String comune;

    @Column(name = "comune_nuovo", length = 100)
    @Expose
    public String comune_nuovo;

    /**
     * getLocalitaCompleta wraps this in parentheses after localita and comune.
     */
    @Column(name = "provincia", length = 2)
    @Expose
    public String provincia;

    @Column(name = "cap", length = 6)
    @Expose
    public String cap;

    @Column(name = "zona")
    @Expose
    public int zona;

    @Column(name = "toponomastica", length = 50)
    @Expose
    public String toponomastica;

    @Column(name = "ubicazione", length = 100)
    @Expose
    public String ubicazione;

    @Column(name = "ubicazione_nuova", length = 100)
    @Expose
    public String ubicazione_nuova;

    @Column(name = "libro")
    @Expose
    public int libro;

    @Column(name = "pagina")
    @Expose
    public int pagina;

    @Column(name = "progressivo")
    @Expose
    public int progressivo;

    @Column(name = "sequenza")
    @Expose
    public int sequenza;

    @Column(name = "ordine_vie")
    @Expose
    public int ordine_vie;

    @Column(name = "ordine_civici")
    @Expose
    public int ordine_civici;

    @Column(name = "ordine_utenti")
    @Expose
    public int ordine_utenti;

    /**
     * Invio
     */
    @Column(name = "numero_invio", length = 2)
    @Expose
    public int numero_invio;

    @Column(name = "flag_lettura", length = 5)
    @Expose
    public String flag_lettura;

    @Column(name = "cartolina")
    @Expose
    public int cartolina;

    @Column(name = "num_cartolina")
    @Expose
    public String num_cartolina;

    @Column(name = "modalita_preavviso")
    @Expose
    public int modalita_preavviso;

    @Expose
    public String foto_1;

    @Expose
    public String foto_1_name;

    @Expose
    public String foto_1_crc;

    @Expose
    public String foto_2;

    @Expose
    public String foto_2_name;

    @Expose
    public String foto_2_crc;

    @Expose
    public String foto_3;

    @Expose
    public String foto_3_name;

    @Expose
    public String foto_3_crc;

    @Expose
    public String foto_4;
    @Expose
    public String foto_4_name;
    @Expose
    public String foto_4_crc;
    @Expose
    public String foto_5;
    @Expose
    public String foto_5_name;
    @Expose
    public String foto_5_crc;
    @Expose
    public String foto_6;
    @Expose
    public String foto_6_name;
    @Expose
    public String foto_6_crc;


    /**
     * Unlike the photo data fields above, these six flags are stored columns.
     */
    @Column(name = "flag_foto_1")
    @Expose
    public int flag_foto_1;

    @Column(name = "flag_foto_2")
    @Expose
    public int flag_foto_2;

    @Column(name = "flag_foto_3")
    @Expose
    public int flag_foto_3;

    @Column(name = "flag_foto_4")
    @Expose
    public int flag_foto_4;
    @Column(name = "flag_foto_5")
    @Expose
    public int flag_foto_5;
    @Column(name = "flag_foto_6")
    @Expose
    public int flag_foto_6;


    @Column(name = "indice_file")
    @Expose
    public int indice_file;

    @Column(name = "foto_rilevate")
    @Expose
    public int foto_rilevate;

    /**
     * col1 to col10 are stored and exposed like the other columns, but none of this class's
     * methods reads them.
     */
    @Column(name = "col1", length = 50)
    @Expose
    public String col1;
    @Column(name = "col2", length = 50)
    @Expose
    public String col2;
    @Column(name = "col3", length = 50)
    @Expose
    public String col3;
    @Column(name = "col4", length = 50)
    @Expose
    public String col4;
    @Column(name = "col5", length = 50)
    @Expose
    public String col5;
    @Column(name = "col6", length = 50)
    @Expose
    public String col6;
    @Column(name = "col7", length = 50)
    @Expose
    public String col7;
    @Column(name = "col8", length = 50)
    @Expose
    public String col8;
    @Column(name = "col9", length = 50)
    @Expose
    public String col9;
    @Column(name = "col10", length = 50)
    @Expose
    public String col10;


    // campi tempo
    @Column(name = "ora_primo_passaggio", length = 8)
    @Expose
    public String ora_primo_passaggio;
    /**
     * ora_primo_passaggio is read by both toString and toSql, ora_secondo_passaggio only by toSql,
     * and ora_inizio by neither method here.
     */
    @Column(name = "ora_secondo_passaggio", length = 8)
    @Expose
    public String ora_secondo_passaggio;
    @Column(name = "ora_inizio")
    @Expose
    public String ora_inizio;
    // --fine campi tempo

    /**
     * nota
     */
    @Column(name = "nota", length = 100)
    @Expose
    public String nota;

    /**
     * note
     */
    @Column(name = "note", length = 100)
    @Expose
    public String note;

    @Column(name = "note_nuove", length = 100)
    @Expose
    public String note_nuove;

    /**
     * extra
     */
    @Column(name = "extra", length = 500)
    @Expose
    public String extra;

    /**
     * guasto_metrologico
     */
    @Column(name = "guasto_metrologico")
    @Expose
    public int guasto_metrologico;

    @Column(name = "retry_lettura_anomala")
    @Expose
    public int retry_lettura_anomala;

    /**
     * fascia_oraria
     */
    @Column(name = "fascia_oraria", length = 10)
    @Expose
    public String fascia_oraria;

    /**
     * Data_inizio
     */
    @Column(name = "data_inizio", length = 10)
    @Expose
    public String data_inizio;

    /**
     * data_fine
     */
    @Column(name = "data_fine", length = 10)
    @Expose
    public String data_fine;

    /**
     * codice utente
     */
    @Expose
    @Column(name = "codice_utente")
    public long codice_utente;

    @Expose
    @Column(name = "matricola_contatore_padre", length = 30)
    public String matricola_contatore_padre;

    /**
     * An empty column name makes ActiveAndroid name the column after the field, here latitudine;
     * the same holds for the other unnamed columns below.
     */
    @Column(length = 16)
    @Expose
    public String latitudine;
    @Column(length = 16)
    @Expose
    public String longitudine;
    @Column(length = 16)
    @Expose
    public String altitudine;
    @Column(length = 16)
    @Expose
    public String accuracy;

    @Column(length = 16)
    @Expose
    public String latitudine_walkby;
    @Column(length = 16)
    @Expose
    public String longitudine_walkby;
    @Column(length = 16)
    @Expose
    public String altitudine_walkby;
    @Column(length = 16)
    @Expose
    public String pdop;

    /**
     * firma
     */
    @Expose
    public String firma;
    /**
     * Like the photos, the firma data, crc and name are exposed to JSON but are not table columns.
     */
    @Expose
    public String firma_crc;
    @Expose
    public String firma_name;

    @Expose
    @Column(length = 1)
    public String periodicita;

    /**
     * toString appends this only when it is non-null, unlike every other field it prints.
     */
    @Expose
    @Column
    public String raw_message;

    @Expose
    @Column(name = "autolettura")
    public int autolettura;

    @Expose
    @Column(length = 3)
    public String stato;

    @Column(name = "old_latitude", length = 16)
    public String old_latitude;

    @Column(name = "old_longitude", length = 16)
    public String old_longitude;

    @Column(name = "manual_latitude", length = 16)
    public String manual_latitude;

    @Column(name = "manual_longitude", length = 16)
    public String manual_longitude;

    @Column
    public int coordinate_manuali;

    @Expose
    @Column(name = "matricola_radio")
    public String matricola_radio;

    /**
     * gestione telelettura
     */
    @Expose
    @Column(length = 1)
    public String stato_contatore;
    @Column(name = "telelettura")
    @Expose
    public int telelettura;
    @Column
    @Expose
    public double consumo_gg;
    @Column
    @Expose
    public int consumo_annuo;


    @Column
    @Expose
    public int flag_giro_contatore;

    @Column
    @Expose
    public int flag_sotto_segn_nota_extra;

    @Column(length = 1)
    @Expose
    public String flag_controllata;

    @Column(length = 1)
    @Expose
    public String fornitura;

    @Expose
    @Column
    public int materiale;

    @Column
    @Expose
    public int materiale_nuovo;

    @Column
    @Expose
    public int terminale;

    @Column(name = "foto_cert")
    @Expose
    public String foto_cert;
    @Column(name = "foto_cert_name")
    @Expose
    public String foto_cert_name;
    @Column(name = "foto_cert_crc")
    @Expose
    public String foto_cert_crc;

    @Expose
    @Column(length = 1)
    public String tipo_quadrante;
    @Expose
    @Column(length = 1)
    public String tipo_quadrante_nuovo;

    @Column
    @Expose
    public double battery_level;

    @Column
    @Expose
    public int flag_foto_cert;

    /**
     * Plain in-memory value like flag_closed: not a column and not exposed.
     */
    public int not_found;

    /**
     * Stored but not exposed, while codice_sblocco below is both stored and exposed.
     */
    @Column
    public String codice_sblocco_inserito;

    @Column
    @Expose
    public int numero_satelliti;

    @Column
    public int tag_check;

    @Expose
    @Column
    public String stato_fornitura;

    @Expose
    @Column
    public String codice_sblocco;


    @Expose
    @Column
    public int progressivo_istruzione;

    @Expose
    @Column(name = "perc_min")
    public int perc_min;
    @Expose
    @Column(name = "perc_max")
    public int perc_max;

    @Expose
    @Column
    public String esito_contatto;

    @Column(name = "lettura_id_cartello_copy")
    public long lettura_id_cartello_copy;

    /**
     * Stored under the camel-case column name cartelloToSend, and a new instance starts at false.
     */
    @Column(name = "cartelloToSend")
    @Expose
    public boolean cartelloToSend = false;

    @Column
    @Expose
    public String censimenti;

    @Expose
    public List<LetturaRilevazione> Rilevazioni = Collections.synchronizedList(new ArrayList<LetturaRilevazione>());

    // le foto non vengono salvate nel JSON
    @Expose(serialize = false, deserialize = false)
    public List<LetturaFoto> Fotos = Collections.synchronizedList(new ArrayList<LetturaFoto>());

    /**
     * Not a column either; the JSON key is the field name mActivities as written.
     */
    @Expose
    public List<ActivityEntity> mActivities = Collections.synchronizedList(new ArrayList<ActivityEntity>());

    /**
     * Una riga di log dell'inserimento per ogni rilevazione.
     */
    public String toSql(Context c) {
        // Starts empty, so an empty Rilevazioni list or one holding only nulls returns an empty
        // string.
        String sql = "";
        // Each non-null rilevazione adds one entry: lettura and ora_lettura come from the
        // rilevazione, and every other value comes from this record, so two rilevazioni repeat the
        // record data twice.
        for (LetturaRilevazione rilevazione : this.Rilevazioni) {
            if (rilevazione != null) {
                String letturaRilevazione = rilevazione.lettura;
                String ora = rilevazione.ora_lettura;
                sql += " \n*/* "
                        + c.getString(R.string.log_query_reading_insert, this.lettura_id + "", this.matricola,
                        this.matricola_nuova, this.utente, this.lettura_eseguita, this.pdr, this.data_primo_passaggio,
                        this.ora_primo_passaggio, this.data_secondo_passaggio, this.ora_secondo_passaggio,
                        this.data_lettura, ora, this.lavorazione_id + "", this.ente_id + "", this.appalto_id + "",
                        this.acc_nuova, this.segn1, this.sotto_segn1, this.segn2, this.sotto_segn2, this.progressivo + "",
                        this.sequenza + "", letturaRilevazione, this.locazione_nuova + "", this.flag_lettura, this.note_nuove,
                        this.cifre_nuove, this.cifre_correttore_nuove);

            }
        }
        return sql;
    }

    /**
     * True when any one of segn1, segn2 or segn3 is not null or empty; for example segn1 null,
     * segn2 "" and segn3 "A" gives true.
     */
    public boolean hasSegnalazione() {
        return !JavaHelper.isNullOrEmpty(this.segn1)
                || !JavaHelper.isNullOrEmpty(this.segn2)
                || !JavaHelper.isNullOrEmpty(this.segn3);
    }

    /**
     * Vero se c'e' solo la prima segnalazione e questa prevede la lettura facoltativa.
     */
    public boolean segnalazioneIsFV(Lettura lettura) {
        // Reads the lettura argument rather than this, together with the sede_id from
        // AppContext.Dispositivo, so the answer depends on which record is passed in.
        Segnalazione segn1 = ReadingsDAO.getSegnalazioneByCode(lettura.ente_id, AppContext.Dispositivo.sede_id, lettura.segn1);
        Segnalazione segn2 = ReadingsDAO.getSegnalazioneByCode(lettura.ente_id, AppContext.Dispositivo.sede_id, lettura.segn2);

        // If segn2 resolves to a Segnalazione, the result is false whatever segn1 holds; segn3 is
        // not looked up at all.
        if (segn2 != null) {
            return false;
        } else {
            // True only when segn1 resolves and its flag_lettura_facoltativa_609 equals 1. If the
            // segn2 lookup returns null while segn1 resolves with the flag set to 0, the result is
            // false.
            return (segn1 != null && segn1.flag_lettura_facoltativa_609 == 1);
        }
    }

    public String getIndirizzoCompleto() {
        // A null indirizzo starts the builder empty, so the parts below can leave a leading space,
        // e.g. civico "5" alone gives " 5".
        StringBuilder indirizzo = new StringBuilder(this.indirizzo == null ? "" : this.indirizzo);

        if (!JavaHelper.isNullOrEmpty(civico)) {
            indirizzo.append(" ").append(civico);
        }
        if (!JavaHelper.isNullOrEmpty(barrato)) {
            // Appended straight after whatever came before; with indirizzo "Via Roma", civico
            // "12", barrato "A", interno "3", scala "B" and piano "2" the result is "Via Roma 12/A
            // 3 Scala B Piano 2", and without civico it becomes "Via Roma/A".
            indirizzo.append("/").append(barrato);
        }

        if (!JavaHelper.isNullOrEmpty(interno)) {
            indirizzo.append(" ").append(interno);
        }
        if (!JavaHelper.isNullOrEmpty(scala)) {
            indirizzo.append(" Scala ").append(scala);
        }

        if (!JavaHelper.isNullOrEmpty(piano)) {
            indirizzo.append(" Piano ").append(piano);
        }
        return indirizzo.toString();
    }

    public String getLocalitaCompleta() {
        StringBuilder localita = new StringBuilder();

        // Builds "localita di comune (provincia) cap", leaving out each empty part.
        if (!JavaHelper.isNullOrEmpty(this.localita)) {
            localita.append(this.localita);
        }

        if (!JavaHelper.isNullOrEmpty(this.comune)) {
            // With no localita, comune stands alone instead of being joined with " di ".
            if (localita.length() == 0)
                localita.append(this.comune);
            else {
                // The comparison is case-sensitive: localita "Roma" with comune "Roma" gives
                // "Roma", but "ROMA" with "Roma" gives "ROMA di Roma".
                if (!this.comune.equals(this.localita)) {
                    localita.append(" di ").append(this.comune);
                }
            }
        }

        // This and the cap always add a leading space or parenthesis, so provincia "RM" with no
        // localita or comune returns " (RM)".
        if (!JavaHelper.isNullOrEmpty(this.provincia)) {
            localita.append(" (").append(this.provincia).append(")");
        }

        if (!JavaHelper.isNullOrEmpty(this.cap)) {
            // Example: localita "Marina", comune "Centro", provincia "AA" and cap "00100" give
            // "Marina di Centro (AA) 00100".
            localita.append(" ").append(this.cap);
        }
        return localita.toString();
    }

    @Override
    public String toString() {
        String tag = "lettura_id  " + lettura_id + " \n*/* ";
        tag += "lettura_eseguita  " + lettura_eseguita + " \n*/* ";

        tag += "matricola  " + matricola + " \n*/* ";

        tag += "nome utente  " + utente + " \n*/* ";

        tag += "PDR  " + pdr + " \n*/* ";

        tag += " data_lettura " + data_lettura + " \n*/* ";

        tag += " ora_primo_passaggio " + ora_primo_passaggio + " \n*/* ";

        tag += "lavorazione_id  " + lavorazione_id + " \n*/* ";
        tag += "ente_id  " + ente_id + " \n*/* ";
        tag += "ente_descrizione  " + ente_descrizione + " \n*/* ";
        tag += "appalto_id  " + appalto_id + " \n*/* ";
        tag += " acc " + acc + " \n*/* ";
        tag += " acc_nuova " + acc_nuova + " \n*/* ";


        // Null entries in Rilevazioni and Fotos are skipped, so a list with holes does not throw
        // here.
        for (LetturaRilevazione rilevazione : this.Rilevazioni) {
            if (rilevazione != null) {

                tag += "rilevazione.lettura  " + rilevazione.lettura + " \n*/* ";

                tag += "rilevazione.let_lettura_id  " + rilevazione.let_lettura_id + " \n*/* ";

                tag += "rilevazione.lettura_map  " + rilevazione.lettura_map + " \n*/* ";

                tag += " rilevazione.let_lettura_progressivo " + rilevazione.let_lettura_progressivo + " \n*/* ";

                tag += "rilevazione.let_lettura_sequenza  " + rilevazione.let_lettura_sequenza + " \n*/* ";

                tag += "rilevazione.tipo_rilevazione  " + rilevazione.tipo_rilevazione + " \n*/* ";

                tag += " rilevazione.ora_lettura " + rilevazione.ora_lettura + " \n*/* ";
            }
        }

        // Prints the LetturaFoto entries, which are separate from the foto_n string fields printed
        // further down.
        for (LetturaFoto foto : this.Fotos) {
            if (foto != null) {

                tag += "foto.lettura_id   " + foto.lettura_id + " \n*/* ";

                tag += "foto.nome_file  " + foto.nome_file + " \n*/* ";

                tag += "foto.percorso_file  " + foto.percorso_file + " \n*/* ";

                tag += " foto.indice_foto " + foto.indice_foto + " \n*/* ";

            }
        }

        tag += "segn1  " + segn1 + " \n*/* ";
        tag += "sotto_segn1  " + sotto_segn1 + " \n*/* ";

        tag += "segn2  " + segn2 + " \n*/* ";
        tag += "sotto_segn2  " + sotto_segn2 + " \n*/* ";

        tag += " segn3 " + segn3 + " \n*/* ";
        tag += "sotto_segn3  " + sotto_segn3 + " \n*/* ";

        tag += "accessibile_non_letto  " + accessibile_non_letto + " \n*/* ";

        tag += "locazione  " + locazione + " \n*/* ";

        tag += "locazione_nuova  " + locazione_nuova + " \n*/* ";

        tag += "foto_1  " + foto_1 + " \n*/* ";
        tag += " foto_1_name " + foto_1_name + " \n*/* ";
        tag += " foto_1_crc " + foto_1_crc + " \n*/* ";

        tag += "foto_2  " + foto_2 + " \n*/* ";
        tag += " foto_2_name " + foto_2_name + " \n*/* ";
        tag += "foto_2_crc  " + foto_2_crc + " \n*/* ";

        tag += " foto_3 " + foto_3 + " \n*/* ";
        tag += "foto_3_name  " + foto_3_name + " \n*/* ";
        tag += "foto_3_crc  " + foto_3_crc + " \n*/* ";

        tag += " flag_lettura " + flag_lettura + " \n*/* ";

        tag += " fornitura " + fornitura + " \n*/* ";

        tag += "note  " + note + " \n*/* ";
        tag += "note_nuove  " + note_nuove + " \n*/* ";

        tag += "codice_utente  " + codice_utente + " \n*/* ";

        tag += " cifre " + cifre + " \n*/* ";
        tag += "cifre_nuove  " + cifre_nuove + " \n*/* ";
        tag += " cifre_correttore " + cifre_correttore + " \n*/* ";
        tag += " cifre_correttore_nuove " + cifre_correttore_nuove + " \n*/* ";
        tag += " chiave_decriptazione  " + chiave_decriptazione + " \n*/* ";

        tag += " longitudine_walkby  " + longitudine_walkby + " \n*/* ";
        tag += " latitudine_walkby  " + latitudine_walkby + " \n*/* ";
        tag += " altitudine_walkby  " + altitudine_walkby + " \n*/* ";
        tag += " pdp  " + pdp + " \n*/* ";

        tag += " foto_cert " + foto_cert + " \n*/* ";
        if (this.raw_message != null)
            tag += " raw_message  " + raw_message + " \n*/* ";

        return tag;

    }


    String toJson() {
        return RestClient.GSON.toJson(this);
    }
}
