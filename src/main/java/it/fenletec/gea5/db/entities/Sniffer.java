package it.fenletec.gea5.db.entities;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;
import com.google.gson.annotations.Expose;

import it.fenletec.gea5.common.AppContext;

/**
 * A radio frame kept by the sniffer: raw_message as received from matricola_radio through the
 * receiver named in radio, at data_ora_rilevazione ("dd/MM/yyyy-HH:mm:ss"). inviato is 0 until
 * the frame is uploaded.
 */
@Table(name = "sniffer")
public class Sniffer extends Model {
    @Expose
    @Column(name = "radio")
    public String radio;

    @Expose
    @Column(name = "man")
    public String man;

    @Expose
    @Column(name = "numero_terminale")
    public String numero_terminale;

    @Expose
    @Column(name = "raw_message")
    public String raw_message;

    @Expose
    @Column(name = "matricola_radio")
    public String matricola_radio;

    @Expose
    @Column(name = "data_ora_rilevazione")
    public String data_ora_rilevazione;

    @Column(name = "inviato")
    public int inviato;

    public Sniffer() {
        super();
    }

    /**
     * True when the table already holds the most frames the remote configuration allows
     * (AppContext.FirebaseSettings.snifferMaxMessages; 0 means no limit).
     */
    public static boolean isLimitReached() {
        long max = AppContext.FirebaseSettings.snifferMaxMessages;
        return max > 0 && new Select().from(Sniffer.class).count() >= max;
    }
}
