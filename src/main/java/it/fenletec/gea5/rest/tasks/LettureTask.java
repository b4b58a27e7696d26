package it.fenletec.gea5.rest.tasks;

import android.content.Context;

import it.fenletec.gea5.db.CommonsDAO;

/**
 * Downloads the readings to do, updating the stored ones (a reading done here and not yet sent,
 * stato LET, is kept). tutte also asks for the readings already sent (data restore).
 */
public class LettureTask extends DownloadTask {

    private final boolean tutte;

    public LettureTask(Context context, String name, String description, boolean tutte) {
        super(context, name, description);
        this.tutte = tutte;
    }

    @Override
    public void doWork() {
        runInBackground(() -> CommonsDAO.createOrUpdateLetture(execute(service().getLetture(tutte))));
    }
}
