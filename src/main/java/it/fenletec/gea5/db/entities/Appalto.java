/*
 * Holds one row of the appalto table: a wide set of configuration values, mostly integer flags and
 * counts plus strings for patterns, separators and record fields, filled from JSON by Gson and
 * saved by ActiveAndroid. Many fields rename their JSON key with @SerializedName, often with an
 * appalto_ prefix, so the column name and the JSON key often differ. Two display configurations
 * can be stored per row. The two getters fall back to built-in defaults, parsed once when the
 * class loads, when the stored ones are null. toString prints a fixed subset of fields, one per
 * line.
 */
package it.fenletec.gea5.db.entities;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import it.fenletec.gea5.model.DisplayConfiguration;
import it.fenletec.gea5.rest.RestClient;

@Table(name = "appalto", id = "appalto_id")
public class Appalto extends Model {

    /**
     * Built once in the static block and shared by every instance. The getters hand out these same
     * objects, so changing one returned by a getter changes the fallback for every Appalto that
     * has no configuration of its own.
     */
    private static final DisplayConfiguration DEFAULT_CONFIGURAZIONE_VISUALIZZAZIONE_SINGOLA;
    private static final DisplayConfiguration DEFAULT_CONFIGURAZIONE_VISUALIZZAZIONE_LISTA;

    static {
        // Parsed through RestClient.GSON when the class is first initialised; if parsing throws,
        // class initialisation fails and Appalto cannot be used at all. The JSON has a title and a
        // list of rows, each with a label, a content and a highlight flag. A label may be null,
        // content holds bracketed tokens, some starting with $, and only the last row, for
        // matricola, is highlighted.
        DEFAULT_CONFIGURAZIONE_VISUALIZZAZIONE_SINGOLA = RestClient.GSON.fromJson("{\"title\":{\"label\":\"Ente\",\"content\":\"[ente_descrizione]\",\"highlight\":false},\"rows\":[{\"label\":null,\"content\":\"[$localita_completa]\",\"highlight\":false},{\"label\":\"Stato contatore\",\"content\":\"[stato_contatore]\",\"highlight\":false},{\"label\":\"Fornitura\",\"content\":\"[fornitura]\",\"highlight\":false},{\"label\":\"Periodicit\u00e0\",\"content\":\"[periodicita]\",\"highlight\":false},{\"label\":\"PDR\",\"content\":\"[pdr]\",\"highlight\":false},{\"label\":\"Cifre\",\"content\":\"[cifre]\",\"highlight\":false},{\"label\":\"Note ente\",\"content\":\"[note]\",\"highlight\":false},{\"label\":\"Ubicazione\",\"content\":\"[ubicazione]\",\"highlight\":false},{\"label\":\"Accessibilit\u00e0\",\"content\":\"[acc]\",\"highlight\":false},{\"label\":null,\"content\":\"[utente]\",\"highlight\":false},{\"label\":null,\"content\":\"[$indirizzo_completo]\",\"highlight\":false},{\"label\":\"Codice Utente\",\"content\":\"[codice_utente]\",\"highlight\":false},{\"label\":\"Matricola\",\"content\":\"[matricola]\",\"highlight\":true}]}", DisplayConfiguration.class);
        // The list default has a title and four rows. Every row except the second, whose content
        // mixes literal text with two tokens, is highlighted.
        DEFAULT_CONFIGURAZIONE_VISUALIZZAZIONE_LISTA = RestClient.GSON.fromJson("{\"title\":{\"label\":\"Mat:\",\"content\":\"[matricola]\",\"highlight\":false},\"rows\":[{\"label\":null,\"content\":\"[utente]\",\"highlight\":true},{\"label\":null,\"content\":\"PDR: [pdr] Cod.Ut.: [codice_utente]\",\"highlight\":false},{\"label\":null,\"content\":\"[$indirizzo_completo]\",\"highlight\":true},{\"label\":null,\"content\":\"[$localita_completa]\",\"highlight\":true}]}", DisplayConfiguration.class);
    }

    /**
     * Returns the row's own list configuration when one is set, otherwise the shared default, so
     * it never returns null. Whatever the method name says, the result is the default only when
     * the stored value is null.
     */
    public DisplayConfiguration getDefaultConfigurazioneVisualizzazioneLista() {
        if (this.configurazione_visualizzazione_lista == null) return DEFAULT_CONFIGURAZIONE_VISUALIZZAZIONE_LISTA;
        return this.configurazione_visualizzazione_lista;
    }

    /**
     * Applies the same fallback to the single-item configuration: a stored value wins, and null
     * yields the shared default instance.
     */
    public DisplayConfiguration getDefaultConfigurazioneVisualizzazioneSingola() {
        if (this.configurazione_visualizzazione_singola == null)
            return DEFAULT_CONFIGURAZIONE_VISUALIZZAZIONE_SINGOLA;
        return this.configurazione_visualizzazione_singola;
    }

    @Expose
    @Column(name = "appalto_id", notNull = true)
    public int appalto_id;

    /**
     * The JSON key is appalto_ente_id while the column is ente_id. As a primitive int it stays 0
     * when the key is absent, which still satisfies NOT NULL.
     */
    @Expose
    @Column(name = "ente_id", notNull = true)
    @SerializedName("appalto_ente_id")
    public int ente_id;

    /**
     * Boxed Integer, unlike most counters here, so a missing value stays null rather than 0 and
     * the column may hold NULL.
     */
    @Expose
    @Column(name = "alert_id")
    public Integer alert_id;

    @Expose
    @Column(name = "nome", length = 50)
    public String nome;

    /**
     * String columns marked notNull must be set before saving, or the row breaks the column's NOT
     * NULL constraint. The int columns always carry a value.
     */
    @Expose
    @Column(name = "fornitura", notNull = true)
    @SerializedName("appalto_fornitura")
    public String fornitura;

    @Expose
    @Column(name = "periodicita", notNull = true)
    @SerializedName("appalto_tipo")
    public String periodicita;

    /**
     * Declared with length 20, but SQLite does not enforce a declared text length.
     */
    @Expose
    @Column(name = "pattern_in", notNull = true, length = 20)
    @SerializedName("appalto_pattern")
    public String pattern_in;

    @Expose
    @Column(name = "pattern_out", notNull = true, length = 20)
    @SerializedName("appalto_pattern_out")
    public String pattern_out;

    /**
     * Unlike the patterns, the separators have no notNull and may be null.
     */
    @Expose
    @Column(name = "separatore_in")
    @SerializedName("appalto_separatore")
    public String separatore_in;

    @Expose
    @Column(name = "consumo_minimo")
    public int consumo_minimo;

    @Expose
    @Column(name = "perc_min")
    public int perc_min;

    @Expose
    @Column(name = "perc_max")
    public int perc_max;

    @Expose
    @Column(name = "presenze")
    public int presenze;

    @Expose
    @Column(name = "consumo_minimo_contatori_nuovi")
    public int consumo_minimo_contatori_nuovi;

    @Expose
    @Column(name = "distanza_da_precedente")
    public int distanza_da_precedente;

    /**
     * Boxed and without notNull, so null means the value was not supplied. Code reading it must
     * check for null before unboxing, or it throws NullPointerException.
     */
    @Expose
    @Column(name = "has_to_datetime_sync")
    public Integer has_to_datetime_sync;

    /**
     * The in/out pairs (header rows, file type, separator, record length) are separate columns.
     * Most input fields take a JSON key without the _in suffix, e.g.
     * appalto_righe_di_intestazione, and file_tipo_in reads file_tipo.
     */
    @Expose
    @Column(name = "righe_di_intestazione_in", notNull = true)
    @SerializedName("appalto_righe_di_intestazione")
    public int righe_di_intestazione_in;

    @Expose
    @Column(name = "righe_di_intestazione_out", notNull = true)
    @SerializedName("appalto_righe_di_intestazione_out")
    public int righe_di_intestazione_out;

    @Expose
    @Column(name = "file_tipo_in", notNull = true)
    @SerializedName("file_tipo")
    public int file_tipo_in;

    @Expose
    @Column(name = "file_tipo_out", notNull = true)
    public int file_tipo_out;

    @Expose
    @Column(name = "separatore_out")
    @SerializedName("appalto_separatore_out")
    public String separatore_out;

    @Expose
    @Column(name = "lunghezza_record_in", notNull = true)
    @SerializedName("appalto_lunghezza_record")
    public int lunghezza_record_in;

    @Expose
    @Column(name = "lunghezza_record_out", notNull = true)
    @SerializedName("appalto_lunghezza_record_out")
    public int lunghezza_record_out;

    @Expose
    @Column(name = "hide_edit_ente")
    public Integer hide_edit_ente;

    @Expose
    @Column(name = "hide_edit_ubicazione")
    public Integer hide_edit_ubicazione;

    @Expose
    @Column(name = "pdr_alternative_label")
    public String pdr_alternative_label;

    @Expose
    @Column(name = "record_contatore")
    public String record_contatore;

    @Expose
    @Column(name = "record_utente")
    public String record_utente;

    @Expose
    @Column(name = "record_indirizzo")
    public String record_indirizzo;

    @Expose
    @Column(name = "record_localita")
    public String record_localita;

    @Expose
    @Column(name = "record_note")
    public String record_note;

    @Expose
    @Column(name = "mostra_letpre", notNull = true)
    public int mostra_letpre;

    @Expose
    @Column(name = "numero_segnalazioni", notNull = true)
    public int numero_segnalazioni;

    /**
     * The JSON key flag_correttore differs from the column flag_rileva_correttori.
     */
    @Expose
    @Column(name = "flag_rileva_correttori", notNull = true)
    @SerializedName("flag_correttore")
    public int flag_rileva_correttori;

    @Expose
    @Column(name = "flag_segn_su_non_lettura", notNull = true)
    public int flag_segn_su_non_lettura;

    @Expose
    @Column(name = "obbligo_foto_su_Non_Trovati", notNull = true)
    public int obbligo_foto_su_Non_Trovati;

    @Expose
    @Column(name = "flag_segn_su_lettura", notNull = true)
    public int flag_segn_su_lettura;

    /**
     * The JSON key is foto_cert_enable, without the final d. JSON that uses the column name leaves
     * this at 0.
     */
    @Expose
    @Column(name = "foto_cert_enabled")
    @SerializedName("foto_cert_enable")
    public int foto_cert_enabled;

    @Expose
    @Column(name = "extra_num_foto")
    public int extra_num_foto;

    @Expose
    @Column(name = "extra_obbligo_locazione")
    public int extra_obbligo_locazione;

    @Expose
    @Column(name = "flag_sezione_civici")
    public int flag_sezione_civici;

    @Expose
    @Column(name = "gps_off")
    public int gps_off;

    @Expose
    @Column(name = "recupera_coordinate_gps", notNull = true)
    public int recupera_coordinate_gps;

    @Expose
    @Column(name = "obbligo_coordinate_manuali")
    public int obbligo_coordinate_manuali;

    /**
     * The recupera_ fields from here on read JSON keys with an appalto_ prefix;
     * recupera_coordinate_gps, declared earlier, uses its plain name.
     */
    @Expose
    @Column(name = "recupera_matricola", notNull = true)
    @SerializedName("appalto_recupera_matricola")
    public int recupera_matricola;

    @Expose
    @Column(name = "recupera_cifre", notNull = true)
    @SerializedName("appalto_recupera_cifre")
    public int recupera_cifre;

    @Expose
    @Column(name = "recupera_acc", notNull = true)
    @SerializedName("appalto_recupera_acc")
    public int recupera_acc;

    @Expose
    @Column(name = "recupera_civico", notNull = true)
    @SerializedName("appalto_recupera_civico")
    public int recupera_civico;

    @Expose
    @Column(name = "recupera_letpre", notNull = true)
    @SerializedName("appalto_recupera_letpre")
    public int recupera_letpre;

    @Expose
    @Column(name = "recupera_locazione", notNull = true)
    @SerializedName("appalto_recupera_locazione")
    public int recupera_locazione;

    @Expose
    @Column(name = "precisione_minima_gps")
    public int precisione_minima_gps;

    @Expose
    @Column(name = "esiste_tracciato", notNull = true)
    @SerializedName("appalto_esiste_tracciato")
    public int esiste_tracciato;

    @Expose
    @Column(name = "recupera_matricola_correttore", notNull = true)
    @SerializedName("appalto_recupera_matricola_correttore")
    public int recupera_matricola_correttore;

    @Expose
    @Column(name = "recupera_note_contatore", notNull = true)
    @SerializedName("appalto_recupera_note_contatore")
    public int recupera_note_contatore;

    /**
     * Stored as String, while hide_primo_passaggio next to it is a nullable Integer.
     */
    @Expose
    @Column(name = "obbligo_primo_passaggio")
    public String obbligo_primo_passaggio;

    @Expose
    @Column(name = "hide_primo_passaggio")
    public Integer hide_primo_passaggio;

    @Expose
    @Column(name = "obbligo_segn_su_consumo_anomalo")
    public int obbligo_segn_su_consumo_anomalo;

    @Expose
    @Column(name = "flag_blocco_lette")
    public int flag_blocco_lette;

    @Expose
    @Column(name = "recupera_ubicazione_contatore", notNull = true)
    @SerializedName("appalto_recupera_ubicazione_contatore")
    public int recupera_ubicazione_contatore;

    @Expose
    @Column(name = "flag_magazzino")
    public int flag_magazzino;

    @Expose
    @Column(name = "flag_defalchi")
    public int flag_defalchi;

    @Expose
    @Column(name = "flag_range_temporale")
    public int flag_range_temporale;

    @Expose
    @Column(name = "flag_censimento_prese")
    public int flag_censimento_prese;

    @Expose
    @Column(name = "flag_richiesti_decimali", notNull = true)
    @SerializedName("flag_richiesti_decimali")
    public int flag_richiesti_decimali;

    @Expose
    @Column(name = "flag_mat_let_su_consumo_anomalo", notNull = true)
    public int flag_mat_let_su_consumo_anomalo;

    @Expose
    @Column(name = "calcolo_consumo_terminale")
    public int calcolo_consumo_terminale;

    @Expose
    @Column(name = "obbligo_sovraimpressione_foto", notNull = true)
    public int obbligo_sovraimpressione_foto;

    @Expose
    @Column(name = "max_invio_record_per_file")
    public int max_invio_record_per_file;

    @Expose
    @Column(name = "flag_acc_da_locazione")
    public int flag_acc_da_locazione;

    @Expose
    @Column(name = "gestione_data_limite")
    public int gestione_data_limite;

    @Expose
    @Column(name = "flag_avvisa_consumo_anomalo", notNull = true)
    public int flag_avvisa_consumo_anomalo;

    @Expose
    @Column(name = "censimento_sotto_locazione")
    public int censimento_sotto_locazione;

    @Expose
    @Column(name = "obbligo_segn_su_consumo_basso")
    public int obbligo_segn_su_consumo_basso;

    @Expose
    @Column(name = "obbligo_segn_su_consumo_alto")
    public int obbligo_segn_su_consumo_alto;

    @Expose
    @Column(name = "obbligo_segn_su_consumo_nullo")
    public int obbligo_segn_su_consumo_nullo;

    @Expose
    @Column(name = "obbligo_due_foto", notNull = true)
    public int obbligo_due_foto;

    @Expose
    @Column(name = "obbligo_foto_su_Sostituiti", notNull = true)
    public int obbligo_foto_su_Sostituiti;

    @Expose
    @Column(name = "num_retry_lettura_anomala")
    public int num_retry_lettura_anomala;

    @Expose
    @Column(name = "flag_lettura_facoltativa_cartello")
    public int flag_lettura_facoltativa_cartello;

    @Expose
    @Column(name = "flag_ora_inizio")
    public int flag_ora_inizio;

    @Expose
    @Column(name = "obbligo_foto_su_B", notNull = true)
    public int obbligo_foto_su_B;

    @Expose
    @Column(name = "obbligo_lettura_con_zeri", notNull = true)
    public int obbligo_lettura_con_zeri;

    @Expose
    @Column(name = "obbligo_foto_su_A", notNull = true)
    public int obbligo_foto_su_A;

    @Expose
    @Column(name = "obbligo_foto_su_C", notNull = true)
    public int obbligo_foto_su_C;

    @Expose
    @Column(name = "obbligo_foto_su_N", notNull = true)
    public int obbligo_foto_su_N;

    @Expose
    @Column(name = "esito_cartolina_default_su_non_letture", notNull = true)
    public int esito_cartolina_default_su_non_letture;

    @Expose
    @Column(name = "pubblica_file_out_su_ftp", notNull = true)
    public int pubblica_file_out_su_ftp;

    @Expose
    @Column(name = "flag_chiusi_da_non_leggere")
    public int flag_chiusi_da_non_leggere;

    @Expose
    @Column(name = "obbligo_foto_su_R", notNull = true)
    public int obbligo_foto_su_R;

    @Expose
    @Column(name = "obbligo_foto_su_L", notNull = true)
    public int obbligo_foto_su_L;

    @Expose
    @Column(name = "obbligo_foto_su_I", notNull = true)
    public int obbligo_foto_su_I;

    @Expose
    @Column(name = "censimento_dettaglio_ubicazione")
    public int censimento_dettaglio_ubicazione;

    @Expose
    @Column(name = "obbligo_foto_su_AccNoLett", notNull = true)
    public int obbligo_foto_su_AccNoLett;

    /**
     * The JSON key navigazione_rotte maps onto the column navigation_route.
     */
    @Expose
    @Column(name = "navigation_route")
    @SerializedName("navigazione_rotte")
    public int navigation_route;

    @Expose
    @Column(name = "legge_218")
    public int legge_218;

    @Expose
    @Column(name = "legge_609")
    public int legge_609;

    @Expose
    @Column(name = "localita_codificata")
    public int localita_codificata;

    @Expose
    @Column(name = "localita_in_nome_file")
    public int localita_in_nome_file;

    @Expose
    @Column(name = "obbligo_foto_cambio_acc", notNull = true)
    public int obbligo_foto_cambio_acc;
    /**
     * ripassi_609 is text and cambio_acc_609 and offuscamento_campi_609 are nullable Integers,
     * while ribadisci_foto_609 is a primitive int. Only the boxed ones can be null.
     */
    @Expose
    @Column(name = "ripassi_609")
    public String ripassi_609;
    @Expose
    @Column(name = "cambio_acc_609")
    public Integer cambio_acc_609;
    @Expose
    @Column(name = "ribadisci_foto_609")
    public int ribadisci_foto_609;
    @Expose
    @Column(name = "offuscamento_campi_609")
    public Integer offuscamento_campi_609;

    /**
     * Reading the field directly skips the fallback; getDefaultConfigurazioneVisualizzazioneLista
     * returns the static default when this is null.
     */
    @Expose
    @Column(name = "configurazione_visualizzazione_lista")
    public DisplayConfiguration configurazione_visualizzazione_lista;

    @Expose
    @Column(name = "configurazione_visualizzazione_singola")
    public DisplayConfiguration configurazione_visualizzazione_singola;

    @Override
    public String toString() {
        // Built by repeated concatenation, one "name= value" line per field. For appalto_id 12 and
        // a null nome the result starts "appalto_id= 12\nnome= null\n".
        String serializedAppalto = "";

        serializedAppalto += "appalto_id= " + this.appalto_id + "\n";
        serializedAppalto += "nome= " + this.nome + "\n";
        serializedAppalto += "ente_id= " + this.ente_id + "\n";
        serializedAppalto += "fornitura= " + this.fornitura + "\n";
        serializedAppalto += "periodicita= " + this.periodicita + "\n";
        serializedAppalto += "consumo_minimo= " + this.consumo_minimo + "\n";

        // Only these obbligo_foto_su_ flags and a few others are listed; most fields, including
        // both display configurations, never appear in the output.
        serializedAppalto += "obbligo_foto_su_AccNoLett= " + this.obbligo_foto_su_AccNoLett + "\n";
        serializedAppalto += "flag_segn_su_non_lettura= " + this.flag_segn_su_non_lettura + "\n";
        serializedAppalto += "obbligo_foto_su_A= " + this.obbligo_foto_su_A + "\n";
        serializedAppalto += "obbligo_foto_su_B= " + this.obbligo_foto_su_B + "\n";
        serializedAppalto += "obbligo_foto_su_C= " + this.obbligo_foto_su_C + "\n";
        serializedAppalto += "obbligo_foto_su_I= " + this.obbligo_foto_su_I + "\n";
        serializedAppalto += "obbligo_foto_su_L= " + this.obbligo_foto_su_L + "\n";
        serializedAppalto += "obbligo_foto_su_N= " + this.obbligo_foto_su_N + "\n";
        serializedAppalto += "obbligo_foto_su_R= " + this.obbligo_foto_su_R + "\n";
        serializedAppalto += "obbligo_foto_su_Non_Trovati= " + this.obbligo_foto_su_Non_Trovati + "\n";
        serializedAppalto += "obbligo_foto_su_Sostituiti= " + this.obbligo_foto_su_Sostituiti + "\n";

        serializedAppalto += "flag_lettura_facoltativa_cartello= " + this.flag_lettura_facoltativa_cartello + "\n";

        // The Integer fields print "null" when unset, where an int field would print 0.
        serializedAppalto += "offuscamento_campi_609= " + this.offuscamento_campi_609 + "\n";

        serializedAppalto += "cambio_acc_609= " + this.cambio_acc_609 + "\n";

        serializedAppalto += "foto_cert_enabled= " + this.foto_cert_enabled + "\n";

        serializedAppalto += "ribadisci_foto_609= " + this.ribadisci_foto_609 + "\n";

        // The result always ends with a newline after the ribadisci_foto_609 line.
        return serializedAppalto;
    }
}
