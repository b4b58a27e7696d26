/*
 * Uploads the current letturista held in AppContext, but only when it carries a non-empty FCM
 * token; with no letturista or no token the task makes no request.
 */
package it.fenletec.gea5.rest.tasks;

import android.content.Context;

import it.fenletec.gea5.common.AppContext;
import it.fenletec.gea5.db.entities.Letturista;

/**
 * Sends the letturista's push (FCM) token, when it has one.
 */
public class FcmTokenTask extends BaseTask {

    public FcmTokenTask(Context context, String name, String description) {
        super(context, name, description, TaskType.UPLOAD);
    }

    @Override
    public void doWork() {
        runInBackground(() -> {
            Letturista letturista = AppContext.Letturista;
            if (letturista != null && letturista.fcm_token != null && !letturista.fcm_token.isEmpty()) {
                // The whole letturista record is sent, not just its token.
                send(service().sendLetturista(letturista));
            }
        });
    }
}
