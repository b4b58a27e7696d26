package it.fenletec.gea5.rest.tasks;

import android.content.Context;

import it.fenletec.gea5.db.entities.Appalto;

/**
 * Downloads the server's Appalto rows in place of the local ones.
 */
public class AppaltiTask extends DownloadTask {

    public AppaltiTask(Context context, String name, String description) {
        super(context, name, description);
    }

    @Override
    public void doWork() {
        runInBackground(() -> replaceTable(Appalto.class, execute(service().getAppalti())));
    }
}
