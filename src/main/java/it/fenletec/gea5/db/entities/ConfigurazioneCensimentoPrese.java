/*
 * Holds per-ente, per-fornitura settings for surveying supply points: rules for generating ids,
 * flags for seals and manual GPS, photo settings and optional form ids. Columns take their field
 * names, and with no id named in @Table ActiveAndroid keys the table on its default Id column.
 */
package it.fenletec.gea5.db.entities;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

@Table(name = "configurazioni_censimenti_prese")
public class ConfigurazioneCensimentoPrese extends Model {

    /**
     * JSON "id" fills this column, which is both UNIQUE and NOT NULL.
     */
    @Expose
    @Column(notNull = true, unique = true)
    @SerializedName("id")
    public int configurazione_id;

    @Expose
    @Column(notNull = true)
    public int ente_id;

    @Expose
    @Column(notNull = true)
    public String fornitura;

    /**
     * SQLite has no boolean type, so ActiveAndroid keeps these flags as integers.
     */
    @Expose
    @Column
    public boolean genera_punto_presa_id;

    @Expose
    @Column
    public String regola_punto_presa_id;

    /**
     * NOT NULL on a primitive boolean always holds, since the field cannot be null.
     */
    @Expose
    @Column(notNull = true)
    public boolean flag_fascette;

    @Expose
    @Column(notNull = true)
    public boolean flag_gps_manuale;

    @Expose
    @Column(notNull = true)
    public String campo_collegamento;

    @Expose
    @Column(notNull = true)
    public boolean mostra_campo_collegamento;

    @Expose
    @Column(notNull = true)
    public int foto_punto_presa;

    @Expose
    @Column(notNull = true)
    public int foto_punto_erogazione;

    @Expose
    @Column(notNull = true)
    public boolean attiva;

    /**
     * Integer, so a form id missing from the JSON stays null, while the primitive fields default
     * to false or 0.
     */
    @Expose
    @Column
    public Integer punto_presa_form_id;

    @Expose
    @Column
    public boolean genera_punto_erogazione_id;

    @Expose
    @Column
    public String regola_punto_erogazione_id;

    @Expose
    @Column
    public Integer punto_erogazione_form_id;
}
