/*
 * Runs a list of BaseTask objects inside an AlertDialog. onStart begins the chain, runNext makes
 * this dialog each task's status listener and calls doWork, and onStatusChanged moves on only when
 * a task reports a SuccessfulStatus. current is the shared cursor: -1 before the start, a task
 * index while a task runs, and tasks.size() once the chain has ended, which is also the condition
 * for enabling OK. onDismiss forwards the dismissal to the listener set from outside.
 */
package it.fenletec.gea5.custom_view;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import it.fenletec.gea5.R;
import it.fenletec.gea5.rest.tasks.BaseTask;
import it.fenletec.gea5.rest.tasks.status.CompletedStatus;
import it.fenletec.gea5.rest.tasks.status.SuccessfulStatus;
import it.fenletec.gea5.rest.tasks.status.TaskStatus;

import java.util.ArrayList;
import java.util.List;

/**
 * Runs the tasks one after another in list order, showing each one's status. When every task
 * has succeeded the dialog closes; a failed task stops the chain with its error shown, and the
 * user closes the dialog.
 */
public class TasksProgressDialog extends DialogFragment {

    /**
     * The adapter is built on this same list object, so setTasks must be called before
     * onCreateDialog for the rows to appear.
     */
    private List<BaseTask> tasks = new ArrayList<>();
    private DialogInterface.OnDismissListener onDismissListener;
    private ArrayAdapter<BaseTask> adapter;
    private int current = -1;

    public void setTasks(List<BaseTask> tasks) {
        this.tasks = tasks;
    }

    public void setOnDismissListener(DialogInterface.OnDismissListener onDismissListener) {
        this.onDismissListener = onDismissListener;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Back presses and outside taps do not close it, so it closes only through OK or through
        // runNext's dismissal.
        setCancelable(false);
        View view = requireActivity().getLayoutInflater().inflate(R.layout.tasks_progress_dialog, null);
        adapter = new ArrayAdapter<BaseTask>(requireContext(), R.layout.tasks_list_item, android.R.id.text1, tasks) {
            @NonNull
            @Override
            public View getView(int position, View convertView, @NonNull ViewGroup parent) {
                View item = super.getView(position, convertView, parent);
                BaseTask task = getItem(position);
                TaskStatus status = task.getStatus();
                ((TextView) item.findViewById(android.R.id.text1)).setText(task.getDescription());
                ((TextView) item.findViewById(android.R.id.text2)).setText(status == null ? "" : status.getMessage());
                return item;
            }
        };
        ((ListView) view.findViewById(R.id.tasksListView)).setAdapter(adapter);
        AlertDialog dialog = new AlertDialog.Builder(requireContext())
                .setTitle(R.string.progress_title_name)
                .setView(view)
                .setPositiveButton(R.string.std_ok, null)
                .create();
        // OK is enabled only when current has reached tasks.size(), so it stays disabled while
        // tasks remain.
        dialog.setOnShowListener(d -> dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(current >= tasks.size()));
        return dialog;
    }

    @Override
    public void onStart() {
        super.onStart();
        // current is negative only before the first run, so a later onStart does not restart the
        // chain.
        if (current < 0) {
            runNext();
        }
    }

    private void runNext() {
        // With 2 tasks, current goes from -1 to 0 and then to 1 for the two tasks, and reaching 2
        // dismisses the dialog; dismissAllowingStateLoss works even after the state has been
        // saved.
        current++;
        if (current >= tasks.size()) {
            dismissAllowingStateLoss();
            return;
        }
        BaseTask task = tasks.get(current);
        task.setStatusChangedListener(this::onStatusChanged);
        task.doWork();
    }

    private void onStatusChanged(BaseTask task, TaskStatus status) {
        // Every status change redraws the rows, because getView reads each task's current status
        // message.
        adapter.notifyDataSetChanged();
        // Only a CompletedStatus ends a task; any other status just updates its row.
        if (!(status instanceof CompletedStatus)) {
            return;
        }
        if (status instanceof SuccessfulStatus) {
            runNext();
        } else {
            // Moving current past the end stops the chain without dismissing, so the error stays
            // visible; the dialog is already showing, so OK is enabled here directly.
            current = tasks.size();
            AlertDialog dialog = (AlertDialog) getDialog();
            if (dialog != null) {
                dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true);
            }
        }
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        super.onDismiss(dialog);
        if (onDismissListener != null) {
            onDismissListener.onDismiss(dialog);
        }
    }
}
