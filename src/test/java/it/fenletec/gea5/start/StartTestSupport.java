package it.fenletec.gea5.start;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import it.fenletec.gea5.TestDevice;
import it.fenletec.gea5.common.AppContext;
import it.fenletec.gea5.db.entities.Dispositivo;
import it.fenletec.gea5.db.entities.Letturista;

/** An activated device of the start tests, whose servers are on this machine; clicks by text. */
final class StartTestSupport {

    static final String PIN = "4711";

    private StartTestSupport() {
    }

    /**
     * Stores what a successful activation stores: the device row (active, servers on this
     * machine), the reader with the unlock PIN and the activation flag.
     */
    static void storeActivatedDevice() {
        Dispositivo d = TestDevice.dispositivo(7, "http://127.0.0.1:18080/");
        d.ftp_server = "ftp://gea:secret@127.0.0.1:2121/";
        d.crash_report_server = "ftp://crash:crash-pass@127.0.0.1:2122/";
        d.update_server = "http://127.0.0.1:18080/update.json";
        Letturista l = TestDevice.letturista(3, 42, PIN);
        l.letturista_nome = "Mario Rossi";
        TestDevice.activate(d, l);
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
