/*
 * Tests drive AdminActivity and MaintenanceActivity against the local TestDevice.Server. setUp
 * makes the device activated and bound to the server's URL. Buttons are pressed by their text, and
 * the work they start runs inside RestTestSupport.runTasks. Results are read from the server's
 * data folder and from the local database.
 */
package it.fenletec.gea5.rest;

import android.view.View;

import androidx.appcompat.app.AlertDialog;

import com.activeandroid.query.Select;

import it.fenletec.gea5.R;
import it.fenletec.gea5.TestDevice;
import it.fenletec.gea5.activities.admin.AdminActivity;
import it.fenletec.gea5.activities.maintenance.MaintenanceActivity;
import it.fenletec.gea5.common.AppContext;
import it.fenletec.gea5.db.entities.Ente;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.net.InetAddress;
import java.net.ServerSocket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The server actions of the admin and maintenance screens.
 */
@RunWith(RobolectricTestRunner.class)
public class RestAdminTest {

    @Rule
    public TestDevice.Server server = new TestDevice.Server();

    @Before
    public void setUp() throws Exception {
        RestTestSupport.activatedDevice(server.url());
    }

    @Test
    public void restoreSendsLocalWorkThenReloadsServerData() throws Exception {
        // Reading 101 is done with value 1234; reading 150 is assigned and has no value.
        RestTestSupport.lettura(101, "LET", "E", "1234");
        RestTestSupport.lettura(150, "ASS", "", "");
        // A local ente 9 that the server does not send.
        TestDevice.ente(9, null);
        AdminActivity activity = Robolectric.buildActivity(AdminActivity.class).setup().get();

        TestDevice.press(activity.getWindow().getDecorView(), activity.getString(R.string.main_menu_refresh));
        // The refresh first asks for confirmation in an AlertDialog.
        TestDevice.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        View prompt = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        // The negative button is shown, so the prompt offers a choice.
        assertTrue(prompt.findViewById(android.R.id.button2).isShown());
        RestTestSupport.runTasks(activity, () -> TestDevice.press(prompt, activity.getString(R.string.std_yes)));

        // The done reading was sent, cleared, and restored from the server with its value.
        assertEquals("1234", RestTestSupport.storedValue(server.data, 101));
        // After the reload, 101 comes back as SPE, 150 is gone and 102 arrives from the server as
        // ASS.
        assertEquals("SPE", RestTestSupport.stato(101));
        assertNull(RestTestSupport.stato(150));
        assertEquals("ASS", RestTestSupport.stato(102));
        // The first Ente row after the reload is the server's ente 1.
        assertEquals(1, ((Ente) new Select().from(Ente.class).executeSingle()).ente_id);
    }

    /** A server that takes the connection but never answers: the check gives up and says so. */
    @Test
    public void silentServerEndsTheCheckWithTheWarning() throws Exception {
        // The socket is never accepted, so connections wait in its backlog of 1 and get no answer;
        // try-with-resources closes it after the wait.
        try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            // Points the device at the silent socket instead of the rule's server.
            AppContext.Dispositivo.rest_server = "http://127.0.0.1:" + silent.getLocalPort() + "/";
            AdminActivity activity = Robolectric.buildActivity(AdminActivity.class).setup().get();
            TestDevice.press(activity.getWindow().getDecorView(), activity.getString(R.string.main_menu_refresh));

            // Polls until the latest dialog's message starts with the unreachable-server warning.
            TestDevice.waitFor(() -> String.valueOf(TestDevice.text(ShadowDialog.getLatestDialog().getWindow().getDecorView(),
                    android.R.id.message)).startsWith("Server non raggiungibile"));
        }
    }

    @Test
    public void maintenanceResendsTheReadingsAlreadySent() throws Exception {
        // Reading 105 is already sent (SPE) with value 77.
        RestTestSupport.lettura(105, "SPE", "E", "77");
        MaintenanceActivity activity = Robolectric.buildActivity(MaintenanceActivity.class).setup().get();

        RestTestSupport.runTasks(activity, () -> activity.findViewById(R.id.maintenance_layout_send_old_readings).performClick());

        // The server holds 77 for reading 105 again after the resend.
        assertEquals("77", RestTestSupport.storedValue(server.data, 105));
    }
}
