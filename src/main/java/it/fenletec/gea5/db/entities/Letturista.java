/*
 * Keeps the reader account bound to the device, in letturisti, filled from JSON where several keys
 * differ from the field names.
 */
package it.fenletec.gea5.db.entities;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

@Table(id = "dispositivo_id", name = "letturisti")
public class Letturista extends Model {
    @Expose @Column(name = "dispositivo_id", notNull = true) public int    dispositivo_id;
    /**
     * No name is given, so ActiveAndroid names this NOT NULL column letturista_id.
     */
    @Expose @Column(notNull = true) public int    letturista_id;
    /**
     * JSON key matricola fills letturista_matricola.
     */
    @Expose @SerializedName("matricola") @Column(name = "letturista_matricola")              public int    letturista_matricola;
    @Expose @Column(name = "letturista_numero")          public int    letturista_numero;
    @Expose @Column(name = "letturista_nome")            public String letturista_nome;
    /**
     * Held as a long, since a ten-digit number above 2,147,483,647 does not fit an int.
     */
    @Expose @Column(name = "letturista_telefono")        public long   letturista_telefono;
    @Expose @Column(name = "app_version_code")           public int    app_version_code;
    /**
     * The JSON keys carry a letturista_ prefix that the fields and columns drop; for example,
     * letturista_attivo fills attivo.
     */
    @Expose @SerializedName("letturista_fine_lavorazione") @Column(name = "fine_lavorazione")    public int    fine_lavorazione;
    @Expose @SerializedName("letturista_attivo") @Column(name = "attivo")                        public int    attivo;
    @Expose @SerializedName("letturista_sede_id") @Column(name = "sede_id")                         public int    sede_id;
    @Expose @Column(name = "kiosk_mode")                 public int    kiosk_mode;
    @Expose @Column(name = "tracker")                    public int    tracker;
    /**
     * Column named after the field.
     */
    @Expose @Column public String fcm_token;
    @Expose @Column()                                        public String pin_sblocco;
}
