package it.fenletec.gea5.rest.tasks;

import android.content.Context;

import it.fenletec.gea5.db.entities.Segnalazione;

/**
 * Downloads the server's Segnalazione rows in place of the local ones.
 */
public class SegnalazioniTask extends DownloadTask {

    public SegnalazioniTask(Context context, String name, String description) {
        super(context, name, description);
    }

    @Override
    public void doWork() {
        runInBackground(() -> replaceTable(Segnalazione.class, execute(service().getSegnalazioni())));
    }
}
