package it.fenletec.gea5.rest.tasks;

import android.content.Context;

import it.fenletec.gea5.db.entities.SottoSegnalazione;

/**
 * Downloads the server's SottoSegnalazione rows in place of the local ones.
 */
public class SottoSegnalazioniTask extends DownloadTask {

    public SottoSegnalazioniTask(Context context, String name, String description) {
        super(context, name, description);
    }

    @Override
    public void doWork() {
        runInBackground(() -> replaceTable(SottoSegnalazione.class, execute(service().getSottoSegnalazioni())));
    }
}
