package it.fenletec.gea5.rest.tasks;

import android.content.Context;

import it.fenletec.gea5.db.entities.Diagnostica;

/**
 * Downloads the server's Diagnostica rows in place of the local ones.
 */
public class DiagnosticheTask extends DownloadTask {

    public DiagnosticheTask(Context context, String name, String description) {
        super(context, name, description);
    }

    @Override
    public void doWork() {
        runInBackground(() -> replaceTable(Diagnostica.class, execute(service().getDiagnostiche())));
    }
}
