package it.fenletec.gea5.rest;

import android.Manifest;
import android.app.Dialog;
import android.content.DialogInterface;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.activeandroid.query.Select;

import it.fenletec.gea5.R;
import it.fenletec.gea5.activities.main.MainMenuActivity;
import it.fenletec.gea5.db.entities.Ente;
import it.fenletec.gea5.db.entities.Lettura;
import it.fenletec.gea5.db.entities.Letturista;
import it.fenletec.gea5.db.entities.Messaggio;
import it.fenletec.gea5.rest.tasks.BaseTask;
import it.fenletec.gea5.rest.tasks.status.FailedStatus;
import it.fenletec.server.CompanyServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.Date;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The main menu's Sync against the company server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class RestSyncTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private CompanyServer server;
    private File data;
    private MainMenuActivity activity;

    @Before
    public void setUp() throws Exception {
        data = folder.newFolder("server");
        server = RestTestSupport.startServer(data);
        RestTestSupport.writeCompanyCode(folder.newFolder("firestore"), server.getUrl());
        RestTestSupport.activatedDevice(RuntimeEnvironment.getApplication(), server.getUrl());
        RestTestSupport.appalto();
        RestTestSupport.lettura(101, "LET", "E", "1234");
        Ente local = new Ente();
        local.ente_id = 9;
        local.ente_descrizione = "Ente locale";
        local.save();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_ADVERTISE, Manifest.permission.POST_NOTIFICATIONS);
        activity = Robolectric.buildActivity(MainMenuActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Chooses "Yes, all" in the main menu's Sync prompt. */
    private void sync() {
        activity.mainBtnSyncClick(null);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    private DialogFragment progressDialog() {
        return (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("tasksProgressDialog");
    }

    private static String message(Dialog dialog) {
        TextView message = dialog.findViewById(android.R.id.message);
        return message == null ? "" : message.getText().toString();
    }

    @Test
    public void syncUploadsReadingsAndDownloadsServerData() throws Exception {
        RestTestSupport.runTasks(activity, this::sync);

        // Uploaded: the server's store holds the reading with its value, and it is sent here.
        assertEquals("1234", RestTestSupport.storedValue(data, 101));
        assertEquals("SPE", RestTestSupport.stato(101));
        // Downloaded: the server's tables replace the local ones.
        List<Ente> enti = new Select().from(Ente.class).execute();
        assertEquals(1, enti.size());
        assertEquals("Acquedotto Demo", enti.get(0).ente_descrizione);
        assertEquals("ASS", RestTestSupport.stato(102));
        assertEquals(3, new Select().from(Lettura.class).execute().size());
        assertEquals("Mario Rossi", ((Letturista) new Select().from(Letturista.class).executeSingle()).letturista_nome);
        // The version report of the sync reached the log service.
        assertTrue(Files.readString(new File(data, "log.json").toPath()).contains("TRASMISSIONE_COMPLETA"));
    }

    @Test
    public void stoppedServerShowsTheErrorAndLeavesDataAlone() throws Exception {
        server.stop();
        sync();
        RestTestSupport.waitFor(() -> ShadowDialog.getLatestDialog() != null
                && message(ShadowDialog.getLatestDialog()).startsWith("Server non raggiungibile"));

        assertNull(progressDialog());
        assertEquals("LET", RestTestSupport.stato(101));
        assertEquals("Ente locale", ((Ente) new Select().from(Ente.class).executeSingle()).ente_descrizione);
    }

    @Test
    public void failingTaskStopsTheSyncWithItsErrorAndLeavesItsTable() throws Exception {
        // The server cannot read its messages: MessaggiTask fails, the tasks after it do not run.
        Files.writeString(new File(data, "messaggi.json").toPath(), "not json");
        Messaggio local = new Messaggio();
        local.id = 5;
        local.titolo = "Locale";
        local.contenuto = "Messaggio locale";
        local.data_ora = new Date();
        local.save();
        sync();
        RestTestSupport.waitFor(() -> progressDialog() != null);
        RestTestSupport.waitFor(() -> ((AlertDialog) progressDialog().getDialog())
                .getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());

        ListView list = progressDialog().getDialog().findViewById(R.id.tasksListView);
        BaseTask failed = null;
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            BaseTask task = (BaseTask) list.getAdapter().getItem(i);
            if (task.getStatus() instanceof FailedStatus) failed = task;
        }
        assertEquals("messaggi", failed.getName());
        assertTrue(failed.getStatus().getMessage().contains("400"));
        assertEquals("Locale", ((Messaggio) new Select().from(Messaggio.class).executeSingle()).titolo);
        // The tasks before it ran (uploads, enti), LettureTask after it did not.
        assertEquals("SPE", RestTestSupport.stato(101));
        assertEquals("Acquedotto Demo", ((Ente) new Select().from(Ente.class).executeSingle()).ente_descrizione);
        assertNull(Lettura.load(Lettura.class, 102));
    }
}
