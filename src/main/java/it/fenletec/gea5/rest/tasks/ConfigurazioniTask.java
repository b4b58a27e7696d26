package it.fenletec.gea5.rest.tasks;

import android.content.Context;

import it.fenletec.gea5.db.entities.Configurazione;

/**
 * Downloads the server's Configurazione rows in place of the local ones.
 */
public class ConfigurazioniTask extends DownloadTask {

    public ConfigurazioniTask(Context context, String name, String description) {
        super(context, name, description);
    }

    @Override
    public void doWork() {
        runInBackground(() -> replaceTable(Configurazione.class, execute(service().getConfigurazioni())));
    }
}
