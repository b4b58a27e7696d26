/*
 * Looks up the alert an appalto points at through CommonsDAO and shows it in a DialogFragment with
 * a single OK button. Title and message travel in the fragment's arguments, so the dialog can
 * build them again. The caller's listener is held in a field of the fragment and called from its
 * onDismiss.
 */
package it.fenletec.gea5.common;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import it.fenletec.gea5.db.CommonsDAO;
import it.fenletec.gea5.db.entities.Alert;
import it.fenletec.gea5.db.entities.Appalto;

/**
 * Shows the alert (title and message) that an appalto points at with alert_id.
 */
public class AlertHelper {
    private static final String TAG = "appalto_alert";

    /** Shows the appalto's alert; nothing when it has none. onDismiss (may be null) runs when it is closed. */
    public static void openAppaltoAlert(Appalto appalto, FragmentManager fragmentManager, DialogInterface.OnDismissListener onDismiss) {
        // A null or zero alert_id means the appalto has no alert. Nothing is shown and onDismiss
        // is never called.
        if (appalto == null || appalto.alert_id == null || appalto.alert_id == 0)
            return;
        Alert alert = CommonsDAO.getAlert(appalto.alert_id);
        if (alert == null)
            return;
        AlertDialogFragment dialog = new AlertDialogFragment();
        Bundle args = new Bundle();
        args.putString("title", alert.titolo);
        args.putString("message", alert.messaggio);
        dialog.setArguments(args);
        // This is a plain field, not an argument, so a fragment the system recreates has no
        // listener.
        dialog.onDismiss = onDismiss;
        dialog.show(fragmentManager, TAG);
    }

    public static class AlertDialogFragment extends DialogFragment {
        DialogInterface.OnDismissListener onDismiss;

        @NonNull
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            return new AlertDialog.Builder(requireContext())
                    .setTitle(requireArguments().getString("title"))
                    .setMessage(requireArguments().getString("message"))
                    .setPositiveButton(android.R.string.ok, null)
                    .create();
        }

        @Override
        public void onDismiss(@NonNull DialogInterface dialog) {
            // The fragment's own dismissal runs before the caller's listener.
            super.onDismiss(dialog);
            if (onDismiss != null)
                onDismiss.onDismiss(dialog);
        }
    }
}
