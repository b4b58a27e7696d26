package it.fenletec.gea5.rest;

import android.content.Context;
import android.provider.Settings;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.google.firebase.firestore.FirebaseFirestore;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import it.fenletec.gea5.common.AppContext;
import it.fenletec.gea5.common.UtilityHelper;
import it.fenletec.gea5.db.CommonsDAO;
import it.fenletec.gea5.db.entities.Appalto;
import it.fenletec.gea5.db.entities.Dispositivo;
import it.fenletec.gea5.db.entities.Lettura;
import it.fenletec.gea5.db.entities.LetturaRilevazione;
import it.fenletec.gea5.db.entities.Letturista;
import it.fenletec.gea5.rest.tasks.BaseTask;
import it.fenletec.gea5.rest.tasks.status.CompletedStatus;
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
 * Shared set-up of the Rest tests: the company server stand-in on a copy of the sample data,
 * the Firestore stand-in on a folder of their own, an activated device, local readings.
 */
final class RestTestSupport {

    static final String COMPANY_CODE = "DEMO";
    static final String USERNAME = "mario.rossi";
    static final String PASSWORD = "lettore2024";

    private RestTestSupport() {
    }

    /** The server on a free port, serving a copy of stubs/server-data. */
    static CompanyServer startServer(File data) throws IOException {
        copy(new File("stubs/server-data").toPath(), data.toPath());
        return CompanyServer.start(data, 0);
    }

    /** The sample company code document, pointing at restServer, in firestore/. */
    static void writeCompanyCode(File firestore, String restServer) throws IOException {
        JsonObject document = JsonParser.parseString(Files.readString(
                new File("stubs/firestore/companyCodes/" + COMPANY_CODE + ".json").toPath())).getAsJsonObject();
        document.addProperty("rest_server", restServer);
        File folder = new File(firestore, "companyCodes");
        folder.mkdirs();
        Files.writeString(new File(folder, COMPANY_CODE + ".json").toPath(), document.toString());
        System.setProperty(FirebaseFirestore.DIR_PROPERTY, firestore.getAbsolutePath());
    }

    /** This device's id, as AppContext.loadAppContext reads it. */
    static void deviceId(Context context) {
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "rest-test-device");
        AppContext.DeviceUUID = "rest-test-device";
    }

    /** A device already activated on restServer, with the sample letturista and a token. */
    static void activatedDevice(Context context, String restServer) {
        deviceId(context);
        Dispositivo dispositivo = new Dispositivo();
        dispositivo.dispositivo_id = 1;
        dispositivo.uid = AppContext.DeviceUUID;
        dispositivo.attivo = 1;
        dispositivo.rest_server = restServer;
        dispositivo.update_server = restServer + "update/update.json";
        dispositivo.oauth2_flag = 1;
        dispositivo.oauth2_client_id = "gea5-mobile";
        dispositivo.oauth2_client_secret = "demo-secret";
        CommonsDAO.createOrUpdateDispositivo(dispositivo);
        AppContext.Dispositivo = CommonsDAO.getDispositivoById(AppContext.DeviceUUID);
        assertTrue(RestClient.authenticate(context, USERNAME, PASSWORD));
        Letturista letturista = new Letturista();
        letturista.dispositivo_id = 1;
        letturista.letturista_id = 7;
        letturista.letturista_numero = 12;
        letturista.app_version_code = 376;
        letturista.pin_sblocco = "1234";
        CommonsDAO.clearTable(Letturista.class);
        CommonsDAO.createOrUpdate(letturista);
        AppContext.loadAppContext(context);
        UtilityHelper.saveToPreferences(context, "PREF_KEY_COMPANY_CODE", COMPANY_CODE);
        UtilityHelper.saveToPreferences(context, "pref_first_activation", true);
    }

    static void appalto() {
        Appalto appalto = new Appalto();
        appalto.appalto_id = 1;
        appalto.ente_id = 1;
        appalto.fornitura = "ACQUA";
        appalto.periodicita = "M";
        appalto.pattern_in = "";
        appalto.pattern_out = "";
        appalto.save();
    }

    /** A local reading with one rilevazione. */
    static Lettura lettura(int id, String stato, String eseguita, String valore) {
        Lettura lettura = new Lettura();
        lettura.lettura_id = id;
        lettura.appalto_id = 1;
        lettura.ente_id = 1;
        lettura.matricola = "M" + id;
        lettura.stato = stato;
        lettura.lettura_eseguita = eseguita;
        lettura.save();
        LetturaRilevazione rilevazione = new LetturaRilevazione();
        rilevazione.rilevazione_id = id * 10;
        rilevazione.let_lettura_id = id;
        rilevazione.tipo_rilevazione = "L";
        rilevazione.lettura = valore;
        rilevazione.save();
        return lettura;
    }

    static String stato(int letturaId) {
        Lettura lettura = Lettura.load(Lettura.class, letturaId);
        return lettura == null ? null : lettura.stato;
    }

    /** The server's stored item of entity with "id" id, or null. */
    static JsonObject stored(File data, String entity, int id) throws IOException {
        File file = new File(data, entity + ".json");
        if (!file.isFile()) return null;
        JsonArray list = JsonParser.parseString(Files.readString(file.toPath())).getAsJsonArray();
        for (JsonElement item : list) {
            if (item.getAsJsonObject().has("id") && item.getAsJsonObject().get("id").getAsInt() == id) {
                return item.getAsJsonObject();
            }
        }
        return null;
    }

    /** The value of the first rilevazione of a stored reading. */
    static String storedValue(File data, int id) throws IOException {
        return stored(data, "letture", id).getAsJsonArray("Rilevazioni").get(0).getAsJsonObject().get("lettura").getAsString();
    }

    /** Runs the UI thread until condition holds (20 s at most). */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            shadowOf(getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            Thread.sleep(20);
        }
        throw new AssertionError("timed out");
    }

    /** Runs start, then the UI thread until the tasks' dialog it opens has closed. */
    static void runTasks(FragmentActivity activity, Runnable start) throws InterruptedException {
        boolean[] closed = {false};
        activity.getSupportFragmentManager().registerFragmentLifecycleCallbacks(new FragmentManager.FragmentLifecycleCallbacks() {
            @Override
            public void onFragmentDestroyed(FragmentManager manager, Fragment fragment) {
                closed[0] |= "tasksProgressDialog".equals(fragment.getTag());
            }
        }, false);
        start.run();
        waitFor(() -> closed[0]);
    }

    /** Runs task to its end. */
    static CompletedStatus run(BaseTask task) throws InterruptedException {
        CompletedStatus[] end = new CompletedStatus[1];
        task.setStatusChangedListener((t, s) -> {
            if (s instanceof CompletedStatus) end[0] = (CompletedStatus) s;
        });
        task.doWork();
        waitFor(() -> end[0] != null);
        return end[0];
    }

    private static void copy(Path from, Path to) throws IOException {
        try (Stream<Path> files = Files.walk(from)) {
            for (Path file : (Iterable<Path>) files::iterator) {
                Files.copy(file, to.resolve(from.relativize(file).toString()), StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }
}
