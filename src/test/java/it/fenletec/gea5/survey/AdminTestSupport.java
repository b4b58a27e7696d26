package it.fenletec.gea5.survey;

import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import it.fenletec.gea5.TestDevice;
import it.fenletec.gea5.db.entities.Dispositivo;

/** An activated device (security password "4321") with its letturista number 12. */
final class AdminTestSupport {

    static final String SECURITY_PASSWORD = "4321";

    private AdminTestSupport() {
    }

    /** The device, stored and in AppContext; logged in to restServer when one is given. */
    static void activatedDevice(String restServer) {
        Dispositivo dispositivo = TestDevice.dispositivo(1, restServer);
        dispositivo.pin_sblocco = SECURITY_PASSWORD;
        TestDevice.activateOnServer(dispositivo);
    }

    /** The first EditText in view's tree (dialogs build theirs in code). */
    static EditText findEditText(View view) {
        if (view instanceof EditText)
            return (EditText) view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                EditText found = findEditText(((ViewGroup) view).getChildAt(i));
                if (found != null)
                    return found;
            }
        return null;
    }
}
