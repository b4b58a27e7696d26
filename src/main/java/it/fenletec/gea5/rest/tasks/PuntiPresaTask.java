package it.fenletec.gea5.rest.tasks;

import android.content.Context;

import it.fenletec.gea5.db.CommonsDAO;

/**
 * Downloads the punti presa with their punti erogazione, updating the stored ones.
 */
public class PuntiPresaTask extends DownloadTask {

    public PuntiPresaTask(Context context, String name, String description) {
        super(context, name, description);
    }

    @Override
    public void doWork() {
        runInBackground(() -> CommonsDAO.createOrUpdatePuntiPresa(execute(service().getPuntiPresa())));
    }
}
