package it.fenletec.gea5.rest.tasks;

import android.content.Context;

import it.fenletec.gea5.db.entities.Form;

/**
 * Downloads the server's Form rows in place of the local ones.
 */
public class FormTask extends DownloadTask {

    public FormTask(Context context, String name, String description) {
        super(context, name, description);
    }

    @Override
    public void doWork() {
        runInBackground(() -> replaceTable(Form.class, execute(service().getForm())));
    }
}
