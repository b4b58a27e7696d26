package it.fenletec.gea5.rest.tasks;

import android.content.Context;

import it.fenletec.gea5.db.CommonsDAO;
import it.fenletec.gea5.db.entities.Messaggio;

import java.util.List;

/**
 * Sends which messages were read, then downloads the messages in place of the local ones.
 */
public class MessaggiTask extends DownloadTask {

    public MessaggiTask(Context context, String name, String description) {
        super(context, name, description);
    }

    @Override
    public void doWork() {
        runInBackground(() -> {
            List<Messaggio> letti = CommonsDAO.getMessaggiToSend();
            if (!letti.isEmpty()) {
                send(service().sendMessaggi(letti));
                for (Messaggio messaggio : letti) {
                    messaggio.flag_inviato = true;
                    messaggio.save();
                }
            }
            List<Messaggio> messaggi = execute(service().getMessaggi());
            // The server knows the read flag of what it hands out.
            for (Messaggio messaggio : messaggi) {
                messaggio.flag_inviato = messaggio.flag_letto;
            }
            replaceTable(Messaggio.class, messaggi);
        });
    }
}
