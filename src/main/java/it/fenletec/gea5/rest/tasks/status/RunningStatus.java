package it.fenletec.gea5.rest.tasks.status;

/**
 * The task is working.
 */
public class RunningStatus extends TaskStatus {

    public RunningStatus() {
        super("In corso…");
    }
}
