package it.fenletec.gea5.rest.tasks;

import android.content.Context;

import it.fenletec.gea5.db.entities.Fascetta;

/**
 * Downloads the server's Fascetta rows in place of the local ones.
 */
public class FascetteTask extends DownloadTask {

    public FascetteTask(Context context, String name, String description) {
        super(context, name, description);
    }

    @Override
    public void doWork() {
        runInBackground(() -> replaceTable(Fascetta.class, execute(service().getFascette())));
    }
}
