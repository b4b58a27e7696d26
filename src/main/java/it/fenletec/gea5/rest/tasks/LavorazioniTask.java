package it.fenletec.gea5.rest.tasks;

import android.content.Context;

import it.fenletec.gea5.db.entities.Lavorazione;

/**
 * Downloads the server's Lavorazione rows in place of the local ones.
 */
public class LavorazioniTask extends DownloadTask {

    public LavorazioniTask(Context context, String name, String description) {
        super(context, name, description);
    }

    @Override
    public void doWork() {
        runInBackground(() -> replaceTable(Lavorazione.class, execute(service().getLavorazioni())));
    }
}
