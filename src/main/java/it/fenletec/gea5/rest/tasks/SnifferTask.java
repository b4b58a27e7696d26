/*
 * Uploads in one request every frame SnifferDAO returns as unsent, then sets inviato to 1 on each
 * and saves it; with none pending, no request is made.
 */
package it.fenletec.gea5.rest.tasks;

import android.content.Context;

import it.fenletec.gea5.db.SnifferDAO;
import it.fenletec.gea5.db.entities.Sniffer;

import java.util.List;

/**
 * Sends the radio frames caught by the sniffer and not sent yet.
 */
public class SnifferTask extends BaseTask {

    public SnifferTask(Context context, String name, String description) {
        super(context, name, description, TaskType.UPLOAD);
    }

    @Override
    public void doWork() {
        runInBackground(() -> {
            List<Sniffer> frames = SnifferDAO.getSnifferToSend();
            if (frames.isEmpty()) {
                return;
            }
            send(service().sendSniffer(frames));
            // Flags are set only after send returns, so a send that throws leaves every frame
            // pending for the next run.
            for (Sniffer frame : frames) {
                frame.inviato = 1;
                frame.save();
            }
        });
    }
}
