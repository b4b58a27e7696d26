package it.fenletec.gea5.rest.tasks;

import android.content.Context;

import it.fenletec.gea5.db.entities.Contatore;

/**
 * Downloads the server's Contatore rows in place of the local ones.
 */
public class ContatoriTask extends DownloadTask {

    public ContatoriTask(Context context, String name, String description) {
        super(context, name, description);
    }

    @Override
    public void doWork() {
        runInBackground(() -> replaceTable(Contatore.class, execute(service().getContatori())));
    }
}
