package it.fenletec.gea5.rest.tasks;

import android.content.Context;

import it.fenletec.gea5.db.entities.Catalogo;

/**
 * Downloads the server's Catalogo rows in place of the local ones.
 */
public class CataloghiTask extends DownloadTask {

    public CataloghiTask(Context context, String name, String description) {
        super(context, name, description);
    }

    @Override
    public void doWork() {
        runInBackground(() -> replaceTable(Catalogo.class, execute(service().getCataloghi())));
    }
}
