package it.fenletec.gea5.rest.tasks.status;

/**
 * The task has ended with an error, whose text is the message.
 */
public class FailedStatus extends CompletedStatus {

    public FailedStatus(String error) {
        super(error);
    }
}
