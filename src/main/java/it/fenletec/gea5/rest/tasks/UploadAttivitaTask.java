/*
 * Uploads the activities AttivitaDAO.getToSend returns in one request, then sets inviato on each
 * and saves it; an empty list means no request.
 */
package it.fenletec.gea5.rest.tasks;

import android.content.Context;

import it.fenletec.gea5.db.AttivitaDAO;
import it.fenletec.gea5.db.entities.Attivita;

import java.util.List;

/**
 * Sends the activities not sent yet.
 */
public class UploadAttivitaTask extends BaseTask {

    public UploadAttivitaTask(Context context, String name, String description) {
        super(context, name, description, TaskType.UPLOAD);
    }

    @Override
    public void doWork() {
        runInBackground(() -> {
            List<Attivita> attivita = AttivitaDAO.getToSend();
            if (attivita.isEmpty()) {
                return;
            }
            send(service().sendAttivita(attivita));
            // Reached only when send did not throw, so a failed upload keeps the activities
            // pending.
            for (Attivita a : attivita) {
                a.inviato = true;
                a.save();
            }
        });
    }
}
