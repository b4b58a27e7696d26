package it.fenletec.gea5.rest.tasks;

import android.content.Context;

import it.fenletec.gea5.db.entities.ActivityOperation;

/**
 * Downloads the server's ActivityOperation rows in place of the local ones.
 */
public class OperazioniTask extends DownloadTask {

    public OperazioniTask(Context context, String name, String description) {
        super(context, name, description);
    }

    @Override
    public void doWork() {
        runInBackground(() -> replaceTable(ActivityOperation.class, execute(service().getOperazioni())));
    }
}
