/*
 * Maps an alert row to an ActiveAndroid model; the JSON key id is read into alert_id, and the
 * table keeps ActiveAndroid's default primary key column.
 */
package it.fenletec.gea5.db.entities;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

@Table(name = "alert")
public class Alert extends Model {

    /**
     * Three string constants sharing a prefix with the periodicita column; nothing in this class
     * checks periodicita against them.
     */
    public static final String PERIODICITA_GIORNALIERA = "giornaliero";
    public static final String PERIODICITA_SETTIMANALE = "settimanale";
    public static final String PERIODICITA_MENSILE = "mensile";

    @Expose
    @SerializedName("id")
    @Column(name = "alert_id", notNull = true)
    public int alert_id;

    @Expose
    @Column(name = "titolo")
    public String titolo;

    @Expose
    @Column(name = "messaggio")
    public String messaggio;

    @Expose
    @Column(name = "periodicita", notNull = true)
    public String periodicita;

    /**
     * Boxed Integer, so an alert without a form keeps null here rather than 0.
     */
    @Expose
    @Column(name = "form_id")
    public Integer form_id;

}
