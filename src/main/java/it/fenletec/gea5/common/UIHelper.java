/*
 * Shows errors, warnings and plain messages as dialogs or toasts, keeps the one progress dialog in
 * a static field, and moves the keyboard focus. logException always writes to logcat, and to the
 * app logger when it exists, before MessageTypes decides what the user sees. showLoading always
 * goes through hideLoading before it stores a new dialog, so only one is ever referenced.
 */
package it.fenletec.gea5.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import it.fenletec.gea5.R;
import it.fenletec.gea5.application.GeaApplication;

/**
 * Dialogs, toasts and keyboard handling shared by the screens. The loading dialog is one for
 * the whole app, so hideLoading needs no screen.
 */
public class UIHelper {

    /**
     * How an exception is shown to the user: a dialog, a toast or not at all.
     */
    public enum MessageTypes {
        Alert, Toast, None
    }

    /**
     * Null when no loading dialog is open; only showLoading sets it and only hideLoading clears
     * it.
     */
    private static ProgressDialog loadingDialog;

    /**
     * A null messageType matches neither branch, so it behaves like None: the exception is logged
     * but nothing is shown.
     */
    public static void logException(Context context, Exception ex, MessageTypes messageType) {
        if (GeaApplication.log != null)
            GeaApplication.log.error("Exception", ex);
        Log.e("GEA_EXCEPTION", String.valueOf(ex), ex);

        // Falls back to toString when there is no message, so a bare NullPointerException shows
        // "java.lang.NullPointerException" instead of "null".
        String message = ex.getMessage() != null ? ex.getMessage() : ex.toString();
        if (messageType == MessageTypes.Alert) {
            new AlertDialog.Builder(context)
                    .setTitle(R.string.std_alert_error_title)
                    .setMessage(message)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setPositiveButton(R.string.std_ok, null)
                    .show();
        } else if (messageType == MessageTypes.Toast) {
            Toast.makeText(context, message, Toast.LENGTH_LONG).show();
        }
    }

    public static void showWarningAlert(Context context, String message) {
        new AlertDialog.Builder(context)
                .setTitle(R.string.std_alert_warning_title)
                .setMessage(message)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setPositiveButton(R.string.std_ok, null)
                .show();
    }

    public static void showMessage(Context context, String title, String message) {
        // No icon and no listener, so this dialog can also be closed with Back.
        showMessage(context, title, message, 0, null);
    }

    /**
     * A message dialog with a single OK button; iconResId 0 shows no icon.
     */
    public static void showMessage(Context context, String title, String message, int iconResId, DialogInterface.OnClickListener okListener) {
        // With a listener the dialog cannot be cancelled, so OK, which runs the listener, is the
        // only way to close it.
        AlertDialog.Builder builder = new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setCancelable(okListener == null)
                .setPositiveButton(R.string.std_ok, okListener);
        if (iconResId != 0)
            builder.setIcon(iconResId);
        builder.show();
    }

    /**
     * A null message shows the standard loading text. A loading dialog already open is replaced.
     */
    public static void showLoading(Context context, String message) {
        // Without this, a second call would leave the earlier dialog on screen with no reference
        // left to dismiss it.
        hideLoading();
        loadingDialog = new ProgressDialog(context);
        loadingDialog.setMessage(message != null ? message : context.getString(R.string.std_loading));
        // Back cannot close it; only hideLoading does.
        loadingDialog.setCancelable(false);
        loadingDialog.show();
    }

    public static void hideLoading() {
        if (loadingDialog != null) {
            loadingDialog.dismiss();
            // Cleared so later calls do nothing until showLoading runs again.
            loadingDialog = null;
        }
    }

    public static void focusAndKeyboard(Activity activity, View view) {
        view.requestFocus();
        // The soft input mode is set on the window, so it stays in effect for that window after
        // this call.
        activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null)
            imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
    }

    public static void focusAndKeyboard(Activity activity, int viewId) {
        focusAndKeyboard(activity, activity.findViewById(viewId));
    }

    public static void forceCloseKeyboard(Activity activity) {
        View view = activity.getCurrentFocus();
        // With no focused view, the decor view still gives a window token that
        // hideSoftInputFromWindow can use.
        if (view == null)
            view = activity.getWindow().getDecorView();
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null)
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }
}
