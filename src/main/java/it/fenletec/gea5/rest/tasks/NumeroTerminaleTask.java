/*
 * Uploads the AppContext letturista with its terminal number set to the constructor's value, and
 * saves it to the database only after the send returns; if sending throws, the in-memory number
 * goes back to the old one.
 */
package it.fenletec.gea5.rest.tasks;

import android.content.Context;

import it.fenletec.gea5.common.AppContext;
import it.fenletec.gea5.db.CommonsDAO;
import it.fenletec.gea5.db.entities.Letturista;

/**
 * Sends the letturista's new terminal number; it is stored here once the server has it.
 */
public class NumeroTerminaleTask extends BaseTask {

    private final int numeroTerminale;

    public NumeroTerminaleTask(Context context, String name, String description, int numeroTerminale) {
        super(context, name, description, TaskType.UPLOAD);
        this.numeroTerminale = numeroTerminale;
    }

    @Override
    public void doWork() {
        runInBackground(() -> {
            Letturista letturista = AppContext.Letturista;
            // Kept so the shared object can be restored, since it is changed in place and that
            // same object is what gets sent.
            int numeroPrecedente = letturista.letturista_numero;
            letturista.letturista_numero = numeroTerminale;
            try {
                send(service().sendLetturista(letturista));
            } catch (Exception e) {
                letturista.letturista_numero = numeroPrecedente;
                throw e;
            }
            // Not reached when send throws, so the stored row keeps its old number.
            CommonsDAO.saveOrUpdateLetturista(letturista);
        });
    }
}
