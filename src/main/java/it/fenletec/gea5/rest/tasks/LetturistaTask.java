/*
 * Fetches the letturista list for this device, saves its first entry locally and sets it as
 * AppContext.Letturista, the shared object that FcmTokenTask, NumeroTerminaleTask and
 * TrackerJobService read.
 */
package it.fenletec.gea5.rest.tasks;

import android.content.Context;

import it.fenletec.gea5.common.AppContext;
import it.fenletec.gea5.db.CommonsDAO;
import it.fenletec.gea5.db.entities.Letturista;

import java.io.IOException;
import java.util.List;

/**
 * Downloads the device's letturista (its app_version_code drives the app update).
 */
public class LetturistaTask extends DownloadTask {

    public LetturistaTask(Context context, String name, String description) {
        super(context, name, description);
    }

    @Override
    public void doWork() {
        runInBackground(() -> {
            List<Letturista> letturisti = execute(service().getLetturista());
            // An empty answer throws before anything is saved, so AppContext keeps its previous
            // letturista.
            if (letturisti.isEmpty()) {
                throw new IOException("Nessun letturista per questo dispositivo");
            }
            // Only the first entry is used; any further ones are ignored.
            Letturista letturista = letturisti.get(0);
            CommonsDAO.saveOrUpdateLetturista(letturista);
            AppContext.Letturista = letturista;
        });
    }
}
