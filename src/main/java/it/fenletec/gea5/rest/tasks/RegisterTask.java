package it.fenletec.gea5.rest.tasks;

import android.content.Context;

import it.fenletec.gea5.db.ReadingsDAO;
import it.fenletec.gea5.db.entities.Lettura;

import java.util.List;

/**
 * Sends the readings with their details, photos, signature and activities, a page at a time. A
 * reading done (stato LET) becomes sent (SPE) once the server has it.
 */
public class RegisterTask extends BaseTask {

    private static final int PAGE = 10;

    private final boolean giaTrasmesse;
    private final boolean cartoline;

    /**
     * @param giaTrasmesse send again the readings already sent (stato SPE) instead of the new ones
     * @param cartoline    also the readings not done (postcards left); otherwise only the readings
     *                     done (lettura_eseguita E)
     */
    public RegisterTask(Context context, String name, String description, boolean giaTrasmesse, boolean cartoline) {
        super(context, name, description, TaskType.UPLOAD);
        this.giaTrasmesse = giaTrasmesse;
        this.cartoline = cartoline;
    }

    @Override
    public void doWork() {
        runInBackground(() -> {
            int offset = 0;
            List<Lettura> page;
            while (!(page = ReadingsDAO.getListReadingsToUpload(true, PAGE, offset, giaTrasmesse, !cartoline)).isEmpty()) {
                send(service().sendLetture(page));
                // Readings that stay in the selection are skipped on the next page.
                for (Lettura lettura : page) {
                    if ("LET".equals(lettura.stato)) {
                        lettura.stato = "SPE";
                        lettura.save();
                    } else {
                        offset++;
                    }
                }
            }
        });
    }
}
