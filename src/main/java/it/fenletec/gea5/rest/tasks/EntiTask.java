package it.fenletec.gea5.rest.tasks;

import android.content.Context;

import it.fenletec.gea5.db.entities.Ente;

/**
 * Downloads the server's Ente rows in place of the local ones.
 */
public class EntiTask extends DownloadTask {

    public EntiTask(Context context, String name, String description) {
        super(context, name, description);
    }

    @Override
    public void doWork() {
        runInBackground(() -> replaceTable(Ente.class, execute(service().getEnti())));
    }
}
