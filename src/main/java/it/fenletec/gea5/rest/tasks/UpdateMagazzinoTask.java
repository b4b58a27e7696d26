/*
 * Reads the whole Magazzino and MagazzinoConsumabili tables and uploads each in its own request,
 * skipping an empty table; nothing local is flagged afterwards, so each run sends both full tables
 * again.
 */
package it.fenletec.gea5.rest.tasks;

import android.content.Context;

import com.activeandroid.query.Select;

import it.fenletec.gea5.db.entities.Magazzino;
import it.fenletec.gea5.db.entities.MagazzinoConsumabili;

import java.util.List;

/**
 * Sends the state of the warehouse here: the articles (installed or not) and the consumables
 * left.
 */
public class UpdateMagazzinoTask extends BaseTask {

    public UpdateMagazzinoTask(Context context, String name, String description) {
        super(context, name, description, TaskType.UPLOAD);
    }

    @Override
    public void doWork() {
        runInBackground(() -> {
            List<Magazzino> magazzino = new Select().from(Magazzino.class).execute();
            if (!magazzino.isEmpty()) {
                send(service().sendMagazzino(magazzino));
            }
            // Read and sent only after the articles send returns; if that send throws, the
            // consumables are not sent either.
            List<MagazzinoConsumabili> consumabili = new Select().from(MagazzinoConsumabili.class).execute();
            if (!consumabili.isEmpty()) {
                send(service().sendMagazzinoConsumabili(consumabili));
            }
        });
    }
}
