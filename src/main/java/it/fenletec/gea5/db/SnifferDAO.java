package it.fenletec.gea5.db;

import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import it.fenletec.gea5.common.AppContext;
import it.fenletec.gea5.db.entities.Sniffer;

/** Queries on the frames kept by the sniffer. */
public class SnifferDAO {

    /** Frames not uploaded yet. */
    public static List<Sniffer> getSnifferToSend() {
        return new Select().from(Sniffer.class).where("inviato = ?", 0).execute();
    }

    /** Frames received today (data_ora_rilevazione starts with today's dd/MM/yyyy). */
    public static List<Sniffer> getSnifferTotalToday() {
        return new Select().from(Sniffer.class).where("data_ora_rilevazione LIKE ?", today()).execute();
    }

    /** One row per radio serial among the frames not uploaded yet. */
    public static List<Sniffer> getSnifferDeviceIdToSend() {
        return new Select("matricola_radio").from(Sniffer.class).where("inviato = ?", 0)
                .groupBy("matricola_radio").execute();
    }

    /** One row per radio serial among today's frames. */
    public static List<Sniffer> getSnifferDeviceIdTotalToday() {
        return new Select("matricola_radio").from(Sniffer.class).where("data_ora_rilevazione LIKE ?", today())
                .groupBy("matricola_radio").execute();
    }

    /**
     * Deletes the frames received more than AppContext.FirebaseSettings.snifferRetentionDays days
     * ago (0 keeps every frame). data_ora_rilevazione ("dd/MM/yyyy-HH:mm:ss") is compared as
     * "yyyy-MM-dd HH:mm:ss".
     */
    public static void deleteOldMessages() {
        long days = AppContext.FirebaseSettings.snifferRetentionDays;
        if (days <= 0) {
            return;
        }
        String cutoff = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
                .format(new Date(System.currentTimeMillis() - days * 24L * 60 * 60 * 1000));
        new Delete().from(Sniffer.class)
                .where("substr(data_ora_rilevazione, 7, 4) || '-' || substr(data_ora_rilevazione, 4, 2) || '-'"
                        + " || substr(data_ora_rilevazione, 1, 2) || ' ' || substr(data_ora_rilevazione, 12, 8) < ?", cutoff)
                .execute();
    }

    private static String today() {
        return new SimpleDateFormat("dd/MM/yyyy").format(new Date()) + "%";
    }
}
