package it.fenletec.gea5.rest.tasks;

import android.content.Context;

import it.fenletec.gea5.db.entities.TipoRilevazione;

/**
 * Downloads the server's TipoRilevazione rows in place of the local ones.
 */
public class TipiRilevazioneTask extends DownloadTask {

    public TipiRilevazioneTask(Context context, String name, String description) {
        super(context, name, description);
    }

    @Override
    public void doWork() {
        runInBackground(() -> replaceTable(TipoRilevazione.class, execute(service().getTipiRilevazione())));
    }
}
