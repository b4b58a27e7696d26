/*
 * Holds a segnalazione code with its description and a long set of integer flags and options,
 * filled from JSON by Gson and stored in segnalazioni. Every column except the id, codice and
 * descrizione is nullable in the schema, and SottoSegnalazione rows declare a codice_segnalazione
 * of the same length as codice here.
 */
package it.fenletec.gea5.db.entities;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * The JSON key "id" is read into segnalazione_id, and that column is also named as the table's id
 * column, so the server id and the row id share one column.
 */
@Table(name = "segnalazioni", id = "segnalazione_id")
public class Segnalazione extends Model {

    @Expose
    @SerializedName("id")
    @Column(name = "segnalazione_id", notNull = true)
    public int segnalazione_id;

    @Expose
    @Column(name = "ente_id")
    public int ente_id;

    @Expose
    @Column(name = "sede_id")
    public int sede_id;

    /**
     * Declared with length 5, the same length SottoSegnalazione uses for codice_segnalazione.
     */
    @Expose
    @Column(name = "codice", length = 5, notNull = true)
    public String codice;

    @Expose
    @Column(name = "descrizione", length = 100, notNull = true)
    public String descrizione;

    /**
     * These int columns have no notNull constraint, but a Java int cannot hold null, so code
     * reading them cannot tell an unset flag from 0.
     */
    @Expose
    @Column(name = "lettura_a_zero")
    public int lettura_a_zero;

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
    @Column(name = "flag_autolettura")
    public int flag_autolettura;

    @Expose
    @Column(name = "flag_no_autolettura")
    public int flag_no_autolettura;

    @Expose
    @Column(name = "flag_localita")
    public int flag_localita;

    @Expose
    @Column(name = "flag_indirizzo")
    public int flag_indirizzo;

    @Expose
    @Column(name = "flag_ubicazione")
    public int flag_ubicazione;

    @Expose
    @Column(name = "flag_matricola")
    public int flag_matricola;

    @Expose
    @Column(name = "flag_civico")
    public int flag_civico;

    @Expose
    @Column(name = "flag_locazione")
    public int flag_locazione;

    @Expose
    @Column(name = "flag_cifre")
    public int flag_cifre;

    @Expose
    @Column(name = "flag_foto")
    public int flag_foto;

    @Expose
    @Column(name = "flag_chiusura")
    public int flag_chiusura;

    @Expose
    @Column(name = "flag_causa")
    public int flag_causa;

    @Expose
    @Column(name = "flag_A")
    public int flag_A;

    @Expose
    @Column(name = "flag_P")
    public int flag_P;

    @Expose
    @Column(name = "flag_N")
    public int flag_N;

    @Expose
    @Column(name = "flag_firma")
    public int flag_firma;

    @Expose
    @Column(name = "flag_cartolina")
    public int flag_cartolina;

    @Expose
    @Column(name = "flag_usa_con_fv")
    public int flag_usa_con_fv;

    @Expose
    @Column(name = "flag_obbligo_lettura_con_fv")
    public int flag_obbligo_lettura_con_fv;

    @Expose
    @Column(name = "flag_lettura_facoltativa_609")
    public int flag_lettura_facoltativa_609;

    @Expose
    @Column(name = "flag_mancata_sostituzione")
    public int flag_mancata_sostituzione;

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
    @Column(name = "ordine")
    public int ordine;

    @Expose
    @Column(name = "flag_ignora_censimenti")
    public int flag_ignora_censimenti;

    @Expose
    @Column(name = "flag_non_trovato")
    public int flag_non_trovato;

    @Expose
    @Column(name = "flag_ignora_chiuso")
    public int flag_ignora_chiuso;

    @Expose
    @Column(name = "flag_accnolet")
    public int flag_accnolet;

    /**
     * Unlike the other flag_ fields it is a String, so its values are compared as text rather than
     * as numbers.
     */
    @Expose
    @Column(name = "flag_consumo")
    public String flag_consumo;

    @Expose
    @Column(name = "flag_sottosegnalazione_opzionale")
    public int flag_sottosegnalazione_opzionale;

    @Expose
    @Column(name = "print_label")
    public String print_label;
}
