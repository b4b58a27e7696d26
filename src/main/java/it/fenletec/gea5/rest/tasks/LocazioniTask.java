package it.fenletec.gea5.rest.tasks;

import android.content.Context;

import it.fenletec.gea5.db.entities.Locazione;

/**
 * Downloads the server's Locazione rows in place of the local ones.
 */
public class LocazioniTask extends DownloadTask {

    public LocazioniTask(Context context, String name, String description) {
        super(context, name, description);
    }

    @Override
    public void doWork() {
        runInBackground(() -> replaceTable(Locazione.class, execute(service().getLocazioni())));
    }
}
