/*
 * doWork returns at once; the fetch and replaceTable run on BaseTask's single executor thread, and
 * the running, successful or failed status reaches the listener on the UI thread.
 */
package it.fenletec.gea5.rest.tasks;

import android.content.Context;

import it.fenletec.gea5.db.entities.ConfigurazioneCensimentoPrese;

/**
 * Downloads the server's ConfigurazioneCensimentoPrese rows in place of the local ones.
 */
public class ConfigurazioniCensimentoPreseTask extends DownloadTask {

    public ConfigurazioniCensimentoPreseTask(Context context, String name, String description) {
        super(context, name, description);
    }

    @Override
    public void doWork() {
        // execute throws before replaceTable when the call fails or data is null.
        runInBackground(() -> replaceTable(ConfigurazioneCensimentoPrese.class, execute(service().getConfigurazioniCensimentoPrese())));
    }
}
