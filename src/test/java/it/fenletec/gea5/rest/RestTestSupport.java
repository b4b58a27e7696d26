package it.fenletec.gea5.rest;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.google.firebase.firestore.FirebaseFirestore;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import it.fenletec.gea5.TestDevice;
import it.fenletec.gea5.common.AppContext;
import it.fenletec.gea5.common.UtilityHelper;
import it.fenletec.gea5.db.entities.Dispositivo;
import it.fenletec.gea5.db.entities.Lettura;
import it.fenletec.gea5.rest.tasks.BaseTask;
import it.fenletec.gea5.rest.tasks.status.CompletedStatus;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import static it.fenletec.gea5.TestDevice.waitFor;

/**
 * Shared set-up of the Rest tests: the Firestore stand-in on a folder of their own, an activated
 * device, local readings, and what the company server stand-in stored.
 */
final class RestTestSupport {

    static final String COMPANY_CODE = "DEMO";

    private RestTestSupport() {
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

    /** A device already activated on restServer, with the sample letturista and a token; appalto 1. */
    static void activatedDevice(String restServer) {
        Dispositivo dispositivo = TestDevice.dispositivo(1, restServer);
        dispositivo.update_server = restServer + "update/update.json";
        TestDevice.activateOnServer(dispositivo);
        AppContext.loadAppContext(TestDevice.app());
        UtilityHelper.saveToPreferences(TestDevice.app(), "PREF_KEY_COMPANY_CODE", COMPANY_CODE);
        TestDevice.appalto(1, 1, "ACQUA");
    }

    /** A local reading with one rilevazione. */
    static Lettura lettura(int id, String stato, String eseguita, String valore) {
        Lettura lettura = TestDevice.lettura(id, stato, 0, 1, 1);
        lettura.lettura_eseguita = eseguita;
        lettura.save();
        TestDevice.rilevazione(id * 10, id, valore);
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
}
