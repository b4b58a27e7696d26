/*
 * Uploads the punti presa chosen by PreseDAO.getPreseToUpload in one request, then clears
 * modificato and sets inviato on each presa and on every punto erogazione in its puntiErogazione
 * list, saving each row; an empty list makes no request.
 */
package it.fenletec.gea5.rest.tasks;

import android.content.Context;

import it.fenletec.gea5.db.PreseDAO;
import it.fenletec.gea5.db.entities.PuntoErogazione;
import it.fenletec.gea5.db.entities.PuntoPresa;

import java.util.List;

/**
 * Sends the punti presa modified here, with their modified punti erogazione and photos.
 */
public class UploadPuntiPresaTask extends BaseTask {

    public UploadPuntiPresaTask(Context context, String name, String description) {
        super(context, name, description, TaskType.UPLOAD);
    }

    @Override
    public void doWork() {
        runInBackground(() -> {
            List<PuntoPresa> prese = PreseDAO.getPreseToUpload(context);
            if (prese.isEmpty()) {
                return;
            }
            send(service().sendPuntiPresa(prese));
            for (PuntoPresa presa : prese) {
                presa.modificato = false;
                presa.inviato = true;
                presa.save();
                // The children are reset too because they went out inside their presa in the same
                // request.
                for (PuntoErogazione erogazione : presa.puntiErogazione) {
                    erogazione.modificato = false;
                    erogazione.inviato = true;
                    erogazione.save();
                }
            }
        });
    }
}
