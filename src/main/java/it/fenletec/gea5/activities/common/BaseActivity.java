package it.fenletec.gea5.activities.common;

import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import it.fenletec.gea5.common.UIHelper;

/**
 * Base of the app's screens: exception reporting, message and loading dialogs, and short
 * helpers to read and write text views by id.
 */
public class BaseActivity extends AppCompatActivity {

    /**
     * True only for the launcher screen, which sets it before super.onCreate.
     */
    protected boolean isFirstActivity = false;

    /**
     * Logs the exception without showing anything to the user.
     */
    protected void logException(Exception ex) {
        logException(ex, UIHelper.MessageTypes.None);
    }

    protected void logException(Exception ex, UIHelper.MessageTypes messageType) {
        UIHelper.logException(this, ex, messageType);
    }

    public void showMessage(String title, String message) {
        UIHelper.showMessage(this, title, message);
    }

    public void showMessage(String title, String message, int iconResId, DialogInterface.OnClickListener okListener) {
        UIHelper.showMessage(this, title, message, iconResId, okListener);
    }

    public void showLoading() {
        UIHelper.showLoading(this, null);
    }

    public void showLoading(String message) {
        UIHelper.showLoading(this, message);
    }

    public void hideLoading() {
        UIHelper.hideLoading();
    }

    public void textViewSetString(int viewId, String text) {
        ((TextView) findViewById(viewId)).setText(text);
    }

    /**
     * A null text empties the field.
     */
    public void editTextSetString(int viewId, String text) {
        ((EditText) findViewById(viewId)).setText(text == null ? "" : text);
    }

    public String editTextGetAsString(int viewId) {
        return ((EditText) findViewById(viewId)).getText().toString();
    }
}
