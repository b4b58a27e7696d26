package it.fenletec.gea5.start;

import android.Manifest;
import android.app.Application;
import android.provider.Settings;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import it.fenletec.gea5.common.AppContext;
import it.fenletec.gea5.common.UtilityHelper;
import it.fenletec.gea5.db.entities.Dispositivo;
import it.fenletec.gea5.db.entities.Letturista;

import static org.robolectric.Shadows.shadowOf;

/**
 * Data of the start tests: the permissions a user grants and an activated device (the state
 * that a successful activation leaves behind), whose servers are on this machine.
 */
final class StartTestSupport {

    static final String UID = "start-test-uid";
    static final String PIN = "4711";

    private StartTestSupport() {
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static void grantPermissions() {
        shadowOf(app()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.RECORD_AUDIO, Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_ADVERTISE,
                Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /** The device's id, as Android reports it. */
    static void setDeviceId() {
        Settings.Secure.putString(app().getContentResolver(), Settings.Secure.ANDROID_ID, UID);
    }

    /**
     * Stores what a successful activation stores: the device row (active, servers on this
     * machine), the reader with the unlock PIN and the activation flag.
     */
    static void storeActivatedDevice() {
        setDeviceId();
        Dispositivo d = new Dispositivo();
        d.dispositivo_id = 7;
        d.uid = UID;
        d.attivo = 1;
        d.rest_server = "http://127.0.0.1:18080/";
        d.ftp_server = "ftp://gea:secret@127.0.0.1:2121/";
        d.crash_report_server = "ftp://crash@127.0.0.1:2122/";
        d.update_server = "http://127.0.0.1:18080/update.json";
        d.save();
        Letturista l = new Letturista();
        l.dispositivo_id = 7;
        l.letturista_id = 3;
        l.letturista_numero = 42;
        l.letturista_nome = "Mario Rossi";
        l.pin_sblocco = PIN;
        l.save();
        UtilityHelper.saveToPreferences(app(), "pref_first_activation", true);
        AppContext.Dispositivo = null;
        AppContext.Letturista = null;
    }

    /** Clicks the view showing the given text, as the user does. */
    static void click(android.app.Activity activity, int textRes) {
        View view = find(activity.getWindow().getDecorView(), activity.getString(textRes));
        if (view == null)
            throw new AssertionError("no view shows " + activity.getString(textRes));
        view.performClick();
    }

    private static View find(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText()))
            return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null)
                    return found;
            }
        }
        return null;
    }
}
