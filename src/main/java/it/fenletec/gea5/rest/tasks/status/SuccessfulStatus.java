package it.fenletec.gea5.rest.tasks.status;

/**
 * The task has ended well.
 */
public class SuccessfulStatus extends CompletedStatus {

    public SuccessfulStatus() {
        super("Completato");
    }
}
