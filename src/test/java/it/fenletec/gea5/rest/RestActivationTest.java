/*
 * Tests drive ActivationActivity against the local TestDevice.Server. setUp writes a company code
 * pointing at the server's URL and sets the device id. activate fills the code, username and
 * password and clicks the Attiva button. Each test then polls for a visible outcome: the stored
 * letturista, the activity finishing, an alert or a toast. After that it checks the encrypted
 * first-activation flag, the local letturista and the server's dispositivi.json. Some tests edit
 * the server's JSON files first to shape its answers.
 */
package it.fenletec.gea5.rest;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.EditText;

import it.fenletec.gea5.R;
import it.fenletec.gea5.TestDevice;
import it.fenletec.gea5.activities.activation.ActivationActivity;
import it.fenletec.gea5.common.AppContext;
import it.fenletec.gea5.db.CommonsDAO;
import it.fenletec.gea5.utils.SharedPreferencesStorage;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Activation of the device on the company server, from the activation screen.
 */
@RunWith(RobolectricTestRunner.class)
public class RestActivationTest {

    /**
     * The rule supplies url(), the data folder and newFolder, which every test here relies on.
     */
    @Rule
    public TestDevice.Server server = new TestDevice.Server();

    @Before
    public void setUp() throws Exception {
        // The company code is written in a "firestore" folder and points the app at this test's
        // server.
        RestTestSupport.writeCompanyCode(server.newFolder("firestore"), server.url());
        TestDevice.deviceId(TestDevice.UID);
    }

    private ActivationActivity activate(String password) {
        ActivationActivity activity = Robolectric.buildActivity(ActivationActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.activation_code_edittext)).setText(RestTestSupport.COMPANY_CODE);
        ((EditText) activity.findViewById(R.id.username_edittext)).setText(TestDevice.USERNAME);
        ((EditText) activity.findViewById(R.id.password_edittext)).setText(password);
        // The button "Attiva" comes after the title "Attivazione" that also holds its text.
        ArrayList<View> shown = new ArrayList<>();
        // FIND_VIEWS_WITH_TEXT matches any view whose text contains the string, ignoring case,
        // which is why the title matches as well.
        activity.getWindow().getDecorView().findViewsWithText(shown, activity.getString(R.string.activate_check_activation), View.FIND_VIEWS_WITH_TEXT);
        shown.get(shown.size() - 1).performClick();
        return activity;
    }

    private static boolean firstActivation(Context context) {
        // Reads the flag from the encrypted preferences named after the package plus
        // "_preferences_crypt"; it is false when the flag is absent.
        return new SharedPreferencesStorage(context, context.getPackageName() + "_preferences_crypt")
                .get("pref_first_activation", false);
    }

    @Test
    public void sampleCodeAndCredentialsActivateTheDevice() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        File letturista = new File(server.data, "letturista.json");
        // 3331234567 is above the int maximum of 2147483647, so the assert on it shows that the
        // phone survives as a long.
        Files.writeString(letturista.toPath(), Files.readString(letturista.toPath())
                .replace("\"letturista_telefono\": 0", "\"letturista_telefono\": 3331234567"));
        activate(TestDevice.PASSWORD);
        // Polls until a letturista row exists, the sign that the activation has been stored.
        TestDevice.waitFor(() -> CommonsDAO.getLetturista() != null);

        assertTrue(firstActivation(context));
        // Id 7 and PIN 1234 are the values in the server's letturista.json.
        assertEquals(7, CommonsDAO.getLetturista().letturista_id);
        assertEquals(3331234567L, CommonsDAO.getLetturista().letturista_telefono);
        assertEquals("1234", AppContext.Letturista.pin_sblocco);
        // The device record keeps the server URL taken from the company code.
        assertEquals(server.url(), CommonsDAO.getDispositivoById(AppContext.DeviceUUID).rest_server);
        // The server has recorded this device as activated.
        assertTrue(Files.readString(new File(server.data, "dispositivi.json").toPath()).contains(AppContext.DeviceUUID));
    }

    /** A reader without an unlock PIN: the activation ends with its result. */
    @Test
    public void readerWithoutPinEndsTheActivation() throws Exception {
        File letturista = new File(server.data, "letturista.json");
        // Blanks the PIN 1234 in the server's letturista.json.
        Files.writeString(letturista.toPath(), Files.readString(letturista.toPath()).replace("\"1234\"", "\"\""));
        ActivationActivity activity = activate(TestDevice.PASSWORD);
        // With no PIN to set, the activity finishes; the result is read once it is finishing.
        TestDevice.waitFor(activity::isFinishing);

        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertTrue(firstActivation(RuntimeEnvironment.getApplication()));
    }

    /** A server that takes the login but answers the activation with no data list. */
    @Test
    public void answerWithoutDataDoesNotActivate() throws Exception {
        // Bound to loopback on port 0, so the system picks a free port.
        HttpServer other = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        other.createContext("/", exchange -> {
            // Every path gets status 200 with only an access token, so the login passes and the
            // activation answer has no data.
            byte[] body = "{\"access_token\":\"t\"}".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        other.start();
        try {
            // The new company code points the app at this second server instead of the rule's
            // server.
            RestTestSupport.writeCompanyCode(server.newFolder("other"), "http://127.0.0.1:" + other.getAddress().getPort() + "/");
            ActivationActivity activity = activate(TestDevice.PASSWORD);
            // Polls until the latest alert shows the activate_send_code_failed text.
            TestDevice.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                    && activity.getString(R.string.activate_send_code_failed).equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));

            assertFalse(firstActivation(RuntimeEnvironment.getApplication()));
            assertNull(CommonsDAO.getLetturista());
        } finally {
            // Stops the server at once, even when an assert fails.
            other.stop(0);
        }
    }

    @Test
    public void wrongCredentialsDoNotActivate() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The server rejects this password, so nothing is stored.
        activate("wrong");
        // The app shows the rejection as a toast with this text.
        TestDevice.waitFor(() -> "Username o password errati.".equals(ShadowToast.getTextOfLatestToast()));

        assertFalse(firstActivation(context));
        assertNull(CommonsDAO.getLetturista());
        // The server writes dispositivi.json only on activation, so its absence shows the device
        // was never recorded.
        assertFalse(new File(server.data, "dispositivi.json").exists());
    }
}
