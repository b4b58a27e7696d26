/*
 * Static ActiveAndroid queries over Attivita rows, which point at another entity through its table
 * name (entita_tipo) and its id (entita_id). They cover lookups by entity, the rows not yet sent,
 * and sent rows up to a cutoff time.
 */
package it.fenletec.gea5.db;

import com.activeandroid.Cache;
import com.activeandroid.Model;
import com.activeandroid.query.Select;

import it.fenletec.gea5.db.entities.Attivita;

import java.util.Date;
import java.util.List;

public class AttivitaDAO {
    public static Attivita getByEntityAndName(Class<? extends Model> entity, String entityId, String actName) {
        return new Select()
                .from(Attivita.class)
                .where("entita_tipo = ?", Cache.getTableInfo(entity).getTableName())
                .and("entita_id = ?", entityId)
                .and("act_name = ?", actName)
                .executeSingle();
    }

    /**
     * Sorting by data_ora descending and taking a single row gives the most recent activity, or
     * null when the entity has none.
     */
    public static Attivita getLastByEntity(Class<? extends Model> entity, String entityId) {
        return new Select()
                .from(Attivita.class)
                .where("entita_tipo = ?", Cache.getTableInfo(entity).getTableName())
                .and("entita_id = ?", entityId)
                .orderBy("data_ora DESC")
                .executeSingle();
    }

    public static List<Attivita> getToSend() {
        return new Select().from(Attivita.class).
                where("inviato = ?", false).
                execute();
    }

    public static List<Attivita> getOlderThan(Date date){
        // The cutoff is compared with data_ora as epoch milliseconds, and only rows already marked
        // as sent qualify.
        Long longDate = date.getTime();
        return new Select().from(Attivita.class).
                where("inviato = ?", true).
                and("data_ora <= ?", longDate).
                execute();
    }
}
