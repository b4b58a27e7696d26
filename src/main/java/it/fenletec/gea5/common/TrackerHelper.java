package it.fenletec.gea5.common;

import android.content.Context;

import it.fenletec.gea5.db.CommonsDAO;
import it.fenletec.gea5.db.entities.Letturista;
import it.fenletec.gea5.services.TrackerJobService;

/**
 * Starts or stops the periodic job that records the reader's position, following the
 * Letturista's tracker flag.
 */
public class TrackerHelper {

    public static void checkAndLaunchTrackerJob(Context context) {
        Letturista letturista = AppContext.Letturista != null ? AppContext.Letturista : CommonsDAO.getLetturista();
        if (letturista != null && letturista.tracker > 0)
            TrackerJobService.schedule(context);
        else
            TrackerJobService.cancel(context);
    }
}
