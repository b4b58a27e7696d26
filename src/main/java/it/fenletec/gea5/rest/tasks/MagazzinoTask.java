package it.fenletec.gea5.rest.tasks;

import android.content.Context;

import it.fenletec.gea5.db.entities.Magazzino;

/**
 * Downloads the server's Magazzino rows in place of the local ones.
 */
public class MagazzinoTask extends DownloadTask {

    public MagazzinoTask(Context context, String name, String description) {
        super(context, name, description);
    }

    @Override
    public void doWork() {
        runInBackground(() -> replaceTable(Magazzino.class, execute(service().getMagazzino())));
    }
}
