package it.fenletec.gea5.rest.tasks.status;

/**
 * The task has ended, well (SuccessfulStatus) or not (FailedStatus).
 */
public abstract class CompletedStatus extends TaskStatus {

    protected CompletedStatus(String message) {
        super(message);
    }
}
