package it.fenletec.gea5.rest.tasks;

import android.content.Context;

import it.fenletec.gea5.db.entities.GeaSystem;

/**
 * Downloads the server's GeaSystem rows in place of the local ones.
 */
public class SystemTask extends DownloadTask {

    public SystemTask(Context context, String name, String description) {
        super(context, name, description);
    }

    @Override
    public void doWork() {
        runInBackground(() -> replaceTable(GeaSystem.class, execute(service().getSystem())));
    }
}
