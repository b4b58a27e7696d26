package it.fenletec.gea5.survey;

import android.content.Context;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import it.fenletec.gea5.common.AppContext;
import it.fenletec.gea5.db.CommonsDAO;
import it.fenletec.gea5.db.entities.Dispositivo;
import it.fenletec.gea5.db.entities.Letturista;
import it.fenletec.gea5.rest.RestClient;
import it.fenletec.server.CompanyServer;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * An activated device (security password "4321"), its letturista number 12, and the company
 * server stand-in on a copy of stubs/server-data.
 */
final class AdminTestSupport {

    static final String SECURITY_PASSWORD = "4321";

    private AdminTestSupport() {
    }

    static CompanyServer startServer(File data) throws IOException {
        Path from = new File("stubs/server-data").toPath();
        try (Stream<Path> files = Files.walk(from)) {
            for (Path file : (Iterable<Path>) files::iterator)
                Files.copy(file, data.toPath().resolve(from.relativize(file).toString()), StandardCopyOption.REPLACE_EXISTING);
        }
        return CompanyServer.start(data, 0);
    }

    /** The device, stored and in AppContext; logged in to restServer when one is given. */
    static void activatedDevice(Context context, String restServer) {
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "admin-test-device");
        AppContext.DeviceUUID = "admin-test-device";
        Dispositivo dispositivo = new Dispositivo();
        dispositivo.dispositivo_id = 1;
        dispositivo.uid = AppContext.DeviceUUID;
        dispositivo.attivo = 1;
        dispositivo.pin_sblocco = SECURITY_PASSWORD;
        dispositivo.rest_server = restServer;
        dispositivo.oauth2_flag = 1;
        dispositivo.oauth2_client_id = "gea5-mobile";
        dispositivo.oauth2_client_secret = "demo-secret";
        CommonsDAO.createOrUpdateDispositivo(dispositivo);
        AppContext.Dispositivo = CommonsDAO.getDispositivoById(AppContext.DeviceUUID);
        if (restServer != null)
            assertTrue(RestClient.authenticate(context, "mario.rossi", "lettore2024"));

        Letturista letturista = new Letturista();
        letturista.dispositivo_id = 1;
        letturista.letturista_id = 7;
        letturista.letturista_numero = 12;
        letturista.app_version_code = 376;
        CommonsDAO.saveOrUpdateLetturista(letturista);
        AppContext.Letturista = CommonsDAO.getLetturista();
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

    /** Runs the UI thread until condition holds (20 s at most). */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            shadowOf(getMainLooper()).idle();
            if (condition.getAsBoolean())
                return;
            Thread.sleep(20);
        }
        throw new AssertionError("timed out");
    }
}
