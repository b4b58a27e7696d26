package it.fenletec.gea5.rest.tasks;

import android.content.Context;

import it.fenletec.gea5.db.entities.CategorieCatalogo;

/**
 * Downloads the server's CategorieCatalogo rows in place of the local ones.
 */
public class CategorieCataloghiTask extends DownloadTask {

    public CategorieCataloghiTask(Context context, String name, String description) {
        super(context, name, description);
    }

    @Override
    public void doWork() {
        runInBackground(() -> replaceTable(CategorieCatalogo.class, execute(service().getCategorieCataloghi())));
    }
}
