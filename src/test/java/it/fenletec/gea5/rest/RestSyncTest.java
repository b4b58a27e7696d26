package it.fenletec.gea5.rest;

import android.app.Dialog;
import android.content.DialogInterface;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;

import it.fenletec.gea5.R;
import it.fenletec.gea5.TestDevice;
import it.fenletec.gea5.activities.main.MainMenuActivity;
import it.fenletec.gea5.common.AppContext;
import it.fenletec.gea5.db.entities.Ente;
import it.fenletec.gea5.db.entities.Lettura;
import it.fenletec.gea5.db.entities.LetturaFoto;
import it.fenletec.gea5.db.entities.Letturista;
import it.fenletec.gea5.db.entities.Messaggio;
import it.fenletec.gea5.rest.tasks.BaseTask;
import it.fenletec.gea5.rest.tasks.status.FailedStatus;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.Date;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The main menu's Sync against the company server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class RestSyncTest {

    @Rule
    public TestDevice.Server server = new TestDevice.Server();

    private MainMenuActivity activity;

    @Before
    public void setUp() throws Exception {
        // The firestore folder is created inside the rule's temporary folder, so it goes away with
        // it, and the URL is only known once the rule has started the server.
        RestTestSupport.writeCompanyCode(server.newFolder("firestore"), server.url());
        RestTestSupport.activatedDevice(server.url());
        // Reading 101 starts as "LET" with value "1234": the tests expect "SPE" after a successful
        // upload and "LET" after a failed sync.
        RestTestSupport.lettura(101, "LET", "E", "1234");
        // This is the local ente that a download should replace; the stopped-server test checks
        // that it is still there.
        TestDevice.ente(9, "Ente locale");
        // Permissions are granted before the activity is set up, since MainMenuActivity asks for
        // them as it starts.
        TestDevice.grantPermissions();
        activity = Robolectric.buildActivity(MainMenuActivity.class).setup().get();
    }

    /** Presses Sync in the main menu and "Yes, all" in its prompt. */
    private void sync() {
        // Each press asserts that its view is shown before clicking, so a missing button or prompt
        // fails at once instead of in a later wait.
        TestDevice.press(activity.getWindow().getDecorView(), activity.getString(R.string.main_menu_sync));
        TestDevice.press(ShadowDialog.getLatestDialog().getWindow().getDecorView(), activity.getString(R.string.alert_sync_yes_all));
    }

    private DialogFragment progressDialog() {
        // This is null when the tasks' progress dialog is not showing, which the stopped-server
        // test asserts.
        return (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("tasksProgressDialog");
    }

    private static String message(Dialog dialog) {
        TextView message = dialog.findViewById(android.R.id.message);
        // A dialog with no message view gives "", so the wait condition simply fails and polls
        // again instead of throwing.
        return message == null ? "" : message.getText().toString();
    }

    @Test
    public void syncUploadsReadingsAndDownloadsServerData() throws Exception {
        File jpeg = new File(activity.getCacheDir(), "101_1.jpg");
        // The bytes open and close with the JPEG start and end markers; the server's copy is
        // compared byte for byte, so only the content matters.
        Files.write(jpeg.toPath(), new byte[]{(byte) 0xFF, (byte) 0xD8, 1, 2, (byte) 0x80, (byte) 0xFF, (byte) 0xD9});
        LetturaFoto photo = new LetturaFoto();
        photo.lettura_id = 101;
        photo.indice_foto = 1;
        photo.nome_file = jpeg.getName();
        photo.percorso_file = jpeg.getAbsolutePath();
        photo.save();
        // A copy reference without the contract's photo copying still sends the reading's own photo.
        Lettura reading = Lettura.load(Lettura.class, 101);
        reading.lettura_id_cartello_copy = 100;
        reading.save();
        RestTestSupport.runTasks(activity, this::sync);

        // Uploaded: the server's store holds the reading with its value and its photo, and it is sent here.
        assertEquals("1234", RestTestSupport.storedValue(server.data, 101));
        // The photo arrives under photos/ with its local file name.
        assertArrayEquals(Files.readAllBytes(jpeg.toPath()), Files.readAllBytes(new File(server.data, "photos/101_1.jpg").toPath()));
        assertEquals("SPE", RestTestSupport.stato(101));
        // Downloaded: the server's tables replace the local ones.
        List<Ente> enti = new Select().from(Ente.class).execute();
        assertEquals(1, enti.size());
        assertEquals("Acquedotto Demo", enti.get(0).ente_descrizione);
        // Reading 102 comes only from the server; 101 is still there as "SPE", so there are three
        // readings in all.
        assertEquals("ASS", RestTestSupport.stato(102));
        assertEquals(3, new Select().from(Lettura.class).execute().size());
        assertEquals("Mario Rossi", ((Letturista) new Select().from(Letturista.class).executeSingle()).letturista_nome);
        // The version report of the sync reached the log service.
        assertTrue(Files.readString(new File(server.data, "log.json").toPath()).contains("TRASMISSIONE_COMPLETA"));
    }

    /** No reader loaded (a sync stopped after clearing it): Sync runs and brings it back. */
    @Test
    public void syncWithNoReaderLoadedBringsItBack() throws Exception {
        // Both the table and AppContext.Letturista are cleared, so neither the database nor the
        // in-memory copy can supply the reader.
        new Delete().from(Letturista.class).execute();
        AppContext.Letturista = null;
        RestTestSupport.runTasks(activity, this::sync);

        assertEquals("Mario Rossi", ((Letturista) new Select().from(Letturista.class).executeSingle()).letturista_nome);
    }

    @Test
    public void stoppedServerShowsTheErrorAndLeavesDataAlone() throws Exception {
        // Stopping the server before pressing Sync makes the first request fail.
        server.stop();
        sync();
        // This runs the main looper, for 20 s at most, until the error dialog appears.
        TestDevice.waitFor(() -> ShadowDialog.getLatestDialog() != null
                && message(ShadowDialog.getLatestDialog()).startsWith("Server non raggiungibile"));

        // No progress dialog remains, and neither the state of reading 101 nor the local ente has
        // changed.
        assertNull(progressDialog());
        assertEquals("LET", RestTestSupport.stato(101));
        assertEquals("Ente locale", ((Ente) new Select().from(Ente.class).executeSingle()).ente_descrizione);
    }

    @Test
    public void failingTaskStopsTheSyncWithItsErrorAndLeavesItsTable() throws Exception {
        // The server cannot read its messages: MessaggiTask fails, the tasks after it do not run.
        Files.writeString(new File(server.data, "messaggi.json").toPath(), "not json");
        // Message 5 is one that a replacing download would delete; it must survive, because
        // MessaggiTask fails before the table is replaced.
        Messaggio local = new Messaggio();
        local.id = 5;
        local.titolo = "Locale";
        local.contenuto = "Messaggio locale";
        local.data_ora = new Date();
        local.save();
        sync();
        TestDevice.waitFor(() -> progressDialog() != null);
        // The test waits first for the dialog, then for its positive button to be enabled, and
        // takes that as the end of the run.
        TestDevice.waitFor(() -> ((AlertDialog) progressDialog().getDialog())
                .getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());

        ListView list = progressDialog().getDialog().findViewById(R.id.tasksListView);
        BaseTask failed = null;
        // The loop keeps the last task in list order whose status is FailedStatus.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            BaseTask task = (BaseTask) list.getAdapter().getItem(i);
            if (task.getStatus() instanceof FailedStatus) failed = task;
        }
        assertEquals("messaggi", failed.getName());
        // The failure message carries the status code 400 that the server answered with.
        assertTrue(failed.getStatus().getMessage().contains("400"));
        assertEquals("Locale", ((Messaggio) new Select().from(Messaggio.class).executeSingle()).titolo);
        // The tasks before it ran (uploads, enti), LettureTask after it did not.
        assertEquals("SPE", RestTestSupport.stato(101));
        assertEquals("Acquedotto Demo", ((Ente) new Select().from(Ente.class).executeSingle()).ente_descrizione);
        // Reading 102 exists only in the server's data, so its absence shows that LettureTask
        // never ran.
        assertNull(Lettura.load(Lettura.class, 102));
    }
}
