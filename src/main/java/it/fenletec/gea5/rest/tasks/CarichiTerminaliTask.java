package it.fenletec.gea5.rest.tasks;

import android.content.Context;

import it.fenletec.gea5.db.entities.CaricoTerminale;

/**
 * Downloads the server's CaricoTerminale rows in place of the local ones.
 */
public class CarichiTerminaliTask extends DownloadTask {

    public CarichiTerminaliTask(Context context, String name, String description) {
        super(context, name, description);
    }

    @Override
    public void doWork() {
        runInBackground(() -> replaceTable(CaricoTerminale.class, execute(service().getCarichiTerminali())));
    }
}
