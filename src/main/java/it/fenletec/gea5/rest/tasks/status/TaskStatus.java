package it.fenletec.gea5.rest.tasks.status;

/**
 * A state of a task, with the text shown for it.
 */
public abstract class TaskStatus {

    private final String message;

    protected TaskStatus(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
