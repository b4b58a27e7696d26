/*
 * Stores one measurement within a reading, in letture_rilevazioni, with its value, limits,
 * previous values and one-letter flags. Three JSON keys are renamed into let_-prefixed fields and
 * columns: lettura_id, lettura_progressivo and lettura_sequenza fill let_lettura_id,
 * let_lettura_progressivo and let_lettura_sequenza. The table's id column is "id", separate from
 * rilevazione_id.
 */
package it.fenletec.gea5.db.entities;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

@Table(id = "id", name = "letture_rilevazioni")
public class LetturaRilevazione extends Model {
    @Expose @Column(name = "rilevazione_id", notNull = true)                        public int    rilevazione_id;
    /**
     * rilevazione_id, tipo_rilevazione and let_lettura_id are NOT NULL, so a row with a null
     * tipo_rilevazione is refused.
     */
    @Expose @Column(name = "tipo_rilevazione", notNull = true)                      public String tipo_rilevazione;
    @Expose @Column(name = "lettura", length = 20)                                  public String lettura;
    @Expose @Column(name = "oltre_al_max")                                          public int    oltre_al_max;
    @Expose @Column(name = "delta_tempo")                                           public int    delta_tempo;
    @Expose @Column(name = "tentativi")                                             public int    tentativi;
    /**
     * Integer, unlike the other numeric fields, so a missing padre_id stays null in memory and in
     * the column instead of becoming 0.
     */
    @Expose @Column(name = "padre_id")                                              public Integer padre_id;
    @Expose @Column(name = "leader")                                                public int    leader;
    /**
     * The length only decorates the declared column type; the value stays a Java int.
     */
    @Expose @Column(name = "lunghezza_max", length = 6)                             public int    lunghezza_max;
    @Expose @Column(name = "lettura_precedente_ditta", length = 20)                 public String lettura_precedente_ditta;
    @Expose @Column(name = "lettura_precedente_ente", length = 20)                  public String lettura_precedente_ente;
    /**
     * Each flag column is declared with length 1, which SQLite does not enforce.
     */
    @Expose @Column(name = "flag", length = 1)                                      public String flag;
    @Expose @Column(name = "flag1", length = 1)                                     public String flag1;
    @Expose @Column(name = "flag2", length = 1)                                     public String flag2;
    @Expose @Column(name = "flag3", length = 1)                                     public String flag3;
    /**
     * The limits are kept as text, so any numeric comparison must parse them first.
     */
    @Expose @Column(name = "limite_minimo", length = 20)                            public String limite_minimo;
    @Expose @Column(name = "limite_massimo", length = 20)                           public String limite_massimo;
    @Expose @Column(name = "extra_rilevazione", length = 50)                        public String extra_rilevazione;
    @Expose @Column(name = "ora_lettura", length = 8)                               public String ora_lettura;
    @Expose @SerializedName("lettura_progressivo") @Column(name="let_lettura_progressivo", length = 11) public int     let_lettura_progressivo;
    @Expose @SerializedName("lettura_id") @Column(name = "let_lettura_id", notNull = true)               public int    let_lettura_id;
    @Expose @SerializedName("lettura_sequenza") @Column(name="let_lettura_sequenza", length = 8)        public int    let_lettura_sequenza;
    @Expose @Column(name = "formato", length = 20)                                  public String formato;
    @Expose @Column(name = "lettura_map")                                           public String lettura_map;
}
