package it.fenletec.gea5.rest.tasks;

import android.content.Context;

import it.fenletec.gea5.db.ReadingsDAO;
import it.fenletec.gea5.db.entities.Lettura;

/**
 * Deletes the readings cancelled on the server. A reading done here and not yet sent (stato LET)
 * is kept unless tutte (data restore) is set.
 */
public class AbortedTask extends DownloadTask {

    private final boolean tutte;

    public AbortedTask(Context context, String name, String description, boolean tutte) {
        super(context, name, description);
        this.tutte = tutte;
    }

    @Override
    public void doWork() {
        runInBackground(() -> {
            for (Integer id : execute(service().getLettureAnnullate())) {
                Lettura lettura = Lettura.load(Lettura.class, id);
                if (lettura != null && (tutte || !"LET".equals(lettura.stato))) {
                    ReadingsDAO.deleteReadingAnn(id);
                }
            }
        });
    }
}
