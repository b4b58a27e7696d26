package it.fenletec.gea5;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import org.junit.rules.TemporaryFolder;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import it.fenletec.gea5.common.AppContext;
import it.fenletec.gea5.common.UtilityHelper;
import it.fenletec.gea5.db.CommonsDAO;
import it.fenletec.gea5.db.entities.Appalto;
import it.fenletec.gea5.db.entities.Dispositivo;
import it.fenletec.gea5.db.entities.Ente;
import it.fenletec.gea5.db.entities.Lettura;
import it.fenletec.gea5.db.entities.LetturaRilevazione;
import it.fenletec.gea5.db.entities.Letturista;
import it.fenletec.gea5.rest.RestClient;
import it.fenletec.server.CompanyServer;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The device the tests run on, as the tests set it up: the permissions the user grants, its id,
 * an activated device, rows stored through the entities' own save(), the company server stand-in,
 * and its main looper.
 */
public final class TestDevice {

    public static final String UID = "test-device-uid";
    /** The sample reader of stubs/server-data. */
    public static final String USERNAME = "mario.rossi";
    public static final String PASSWORD = "lettore2024";

    private TestDevice() {
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** What MainMenuActivity asks the user for (Android 13 and later). */
    public static void grantPermissions() {
        shadowOf(app()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.RECORD_AUDIO, Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_ADVERTISE,
                Manifest.permission.POST_NOTIFICATIONS);
    }

    /** The device's id, as Android reports it and AppContext reads it. */
    public static void deviceId(String uid) {
        Settings.Secure.putString(app().getContentResolver(), Settings.Secure.ANDROID_ID, uid);
        AppContext.DeviceUUID = uid;
    }

    /** An active device with this id, not stored yet. */
    public static Dispositivo dispositivo(int id, String restServer) {
        Dispositivo d = new Dispositivo();
        d.dispositivo_id = id;
        d.uid = UID;
        d.attivo = 1;
        d.rest_server = restServer;
        return d;
    }

    public static Letturista letturista(int id, int numero, String pin) {
        Letturista l = new Letturista();
        l.letturista_id = id;
        l.letturista_numero = numero;
        l.pin_sblocco = pin;
        return l;
    }

    /** Stores what a successful activation stores: the device, its reader and the activation flag. */
    public static void activate(Dispositivo d, Letturista l) {
        deviceId(d.uid);
        d.save();
        l.dispositivo_id = d.dispositivo_id;
        l.save();
        UtilityHelper.saveToPreferences(app(), "pref_first_activation", true);
    }

    /**
     * Activates d, with the server's sample reader, on the company server stand-in at d.rest_server,
     * puts both in AppContext and logs in when there is a server.
     */
    public static void activateOnServer(Dispositivo d) {
        d.oauth2_flag = 1;
        d.oauth2_client_id = "gea5-mobile";
        d.oauth2_client_secret = "demo-secret";
        Letturista l = letturista(7, 12, "1234");
        l.app_version_code = 376;
        activate(d, l);
        AppContext.Dispositivo = CommonsDAO.getDispositivoById(d.uid);
        AppContext.Letturista = CommonsDAO.getLetturista();
        if (d.rest_server != null)
            assertTrue(RestClient.authenticate(app(), USERNAME, PASSWORD));
    }

    public static Ente ente(int id, String descrizione) {
        Ente ente = new Ente();
        ente.ente_id = id;
        ente.ente_descrizione = descrizione;
        ente.save();
        return ente;
    }

    public static Appalto appalto(int id, int enteId, String fornitura) {
        Appalto appalto = new Appalto();
        appalto.appalto_id = id;
        appalto.ente_id = enteId;
        appalto.fornitura = fornitura;
        appalto.periodicita = "M";
        appalto.pattern_in = "";
        appalto.pattern_out = "";
        appalto.save();
        return appalto;
    }

    public static Lettura lettura(int id, String stato, int sequenza, int enteId, int appaltoId) {
        Lettura lettura = new Lettura();
        lettura.lettura_id = id;
        lettura.stato = stato;
        lettura.sequenza = sequenza;
        lettura.ente_id = enteId;
        lettura.appalto_id = appaltoId;
        lettura.matricola = "M" + id;
        lettura.save();
        return lettura;
    }

    /** A reading's measurement ("L") holding valore. */
    public static LetturaRilevazione rilevazione(int id, int letturaId, String valore) {
        LetturaRilevazione r = new LetturaRilevazione();
        r.rilevazione_id = id;
        r.let_lettura_id = letturaId;
        r.tipo_rilevazione = "L";
        r.lettura = valore;
        r.save();
        return r;
    }

    /** The company server stand-in on a copy of stubs/server-data in a folder of its own, stopped after the test. */
    public static class Server extends TemporaryFolder {
        public File data;
        private CompanyServer server;

        @Override
        protected void before() throws Throwable {
            super.before();
            data = newFolder("server");
            Path from = new File("stubs/server-data").toPath();
            try (Stream<Path> files = Files.walk(from)) {
                for (Path file : (Iterable<Path>) files::iterator)
                    Files.copy(file, data.toPath().resolve(from.relativize(file).toString()), StandardCopyOption.REPLACE_EXISTING);
            }
            server = CompanyServer.start(data, 0);
        }

        @Override
        protected void after() {
            server.stop();
            super.after();
        }

        public String url() {
            return server.getUrl();
        }

        public void stop() {
            server.stop();
        }
    }

    /** Runs the main looper until it is idle. */
    public static void idle() {
        shadowOf(getMainLooper()).idle();
    }

    /** Runs the main looper until condition holds (20 s at most; other threads work meanwhile). */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            idle();
            if (condition.getAsBoolean())
                return;
            Thread.sleep(20);
        }
        throw new AssertionError("timed out");
    }

    /** Hands a result back to the activity for the last activity it started, which is returned. */
    public static Intent result(Activity activity, int resultCode, Intent data) {
        Intent started = shadowOf(activity).getNextStartedActivity();
        shadowOf(activity).receiveResult(started, resultCode, data);
        idle();
        return started;
    }

    /** Presses the view of root that shows this text, as a user would: it must be on screen. */
    public static void press(View root, String text) {
        ArrayList<View> views = new ArrayList<>();
        root.findViewsWithText(views, text, View.FIND_VIEWS_WITH_TEXT);
        assertTrue(text, !views.isEmpty() && views.get(0).isShown());
        views.get(0).performClick();
    }

    public static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    public static String text(Activity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }
}
