/*
 * Uploads every RadioDato that ReadingsDAO.getRadioDatiToUpload returns in one request, then sets
 * inviato to 1 on each and saves it; an empty list makes no request.
 */
package it.fenletec.gea5.rest.tasks;

import android.content.Context;

import it.fenletec.gea5.db.ReadingsDAO;
import it.fenletec.gea5.db.entities.RadioDato;

import java.util.List;

/**
 * Sends the radio data read from the meters and not sent yet.
 */
public class UploadRadioDatiTask extends BaseTask {

    public UploadRadioDatiTask(Context context, String name, String description) {
        super(context, name, description, TaskType.UPLOAD);
    }

    @Override
    public void doWork() {
        runInBackground(() -> {
            List<RadioDato> radioDati = ReadingsDAO.getRadioDatiToUpload();
            if (radioDati.isEmpty()) {
                return;
            }
            send(service().sendRadioDati(radioDati));
            // Marking happens only after send returns, so a failed upload leaves the rows for the
            // next run.
            for (RadioDato radioDato : radioDati) {
                radioDato.inviato = 1;
                radioDato.save();
            }
        });
    }
}
