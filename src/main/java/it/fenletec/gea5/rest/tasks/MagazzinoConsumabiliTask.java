package it.fenletec.gea5.rest.tasks;

import android.content.Context;

import it.fenletec.gea5.db.entities.MagazzinoConsumabili;

/**
 * Downloads the server's MagazzinoConsumabili rows in place of the local ones.
 */
public class MagazzinoConsumabiliTask extends DownloadTask {

    public MagazzinoConsumabiliTask(Context context, String name, String description) {
        super(context, name, description);
    }

    @Override
    public void doWork() {
        runInBackground(() -> replaceTable(MagazzinoConsumabili.class, execute(service().getMagazzinoConsumabili())));
    }
}
