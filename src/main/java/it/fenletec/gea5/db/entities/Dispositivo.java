/*
 * Keeps the device configuration row in dispositivi: server addresses, unlock PIN, company and
 * site ids, and OAuth2 settings. Every field is exposed to Gson, so the whole row can be filled
 * from one JSON object and then saved by ActiveAndroid.
 */
package it.fenletec.gea5.db.entities;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

@Table(id = "dispositivo_id", name = "dispositivi")
public class Dispositivo extends Model {
    @Expose @Column(name = "dispositivo_id", notNull = true) public int  dispositivo_id;
    @Expose @Column(name = "uid")                            public String uid;
    @Expose @Column(name = "ftp_server")                     public String ftp_server;
    @Expose @Column(name = "rest_server")                    public String rest_server;
    /**
     * Integer flags such as vpn, attivo and oauth2_flag are plain ints, so each becomes 0 when the
     * JSON omits it.
     */
    @Expose @Column(name = "vpn")                            public int    vpn;
    @Expose @Column(name = "pin_sblocco")                    public String pin_sblocco;
    @Expose @Column(name = "note")                           public String note;
    @Expose @Column(name = "sede_desc")                      public String sede_desc;
    @Expose @Column(name = "sede_id")                        public int    sede_id;
    @Expose @Column(name = "azienda_desc")                   public String azienda_desc;
    @Expose @Column(name = "azienda_id")                     public int    azienda_id;
    /**
     * The JSON key given here is the field name, so Gson maps it just as it would without the
     * annotation.
     */
    @Expose @Column(name = "oauth2_flag")
    @SerializedName("oauth2_flag") public int    oauth2_flag;
    @Expose @Column(name = "oauth2_client")
    @SerializedName("oauth2_client") public String oauth2_client;
    @Expose @Column(name = "attivo")                         public int    attivo;
    @Expose @Column(name = "update_server")                  public String update_server;
    @Expose @Column(name = "activation_server")              public String activation_server;
    @Expose @Column(name = "crash_report_server")            public String crash_report_server;

    /**
     * No column name is given, so ActiveAndroid names these two columns after their fields.
     */
    @Expose @Column()                                        public String oauth2_client_secret;
    @Expose @Column()                                        public String oauth2_client_id;
}
