package it.fenletec.gea5.rest.tasks;

import android.content.Context;

import it.fenletec.gea5.db.entities.Alert;

/**
 * Downloads the server's Alert rows in place of the local ones.
 */
public class AlertTask extends DownloadTask {

    public AlertTask(Context context, String name, String description) {
        super(context, name, description);
    }

    @Override
    public void doWork() {
        runInBackground(() -> replaceTable(Alert.class, execute(service().getAlert())));
    }
}
