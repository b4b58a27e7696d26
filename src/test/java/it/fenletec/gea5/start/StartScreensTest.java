package it.fenletec.gea5.start;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Date;

import it.fenletec.gea5.R;
import it.fenletec.gea5.TestDevice;
import it.fenletec.gea5.activities.activation.ActivationActivity;
import it.fenletec.gea5.activities.information.InformationActivity;
import it.fenletec.gea5.activities.lockpin.LockPinActivity;
import it.fenletec.gea5.activities.message.MessagesActivity;
import it.fenletec.gea5.common.AppContext;
import it.fenletec.gea5.db.entities.Messaggio;

import static it.fenletec.gea5.TestDevice.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The screens of the start that need no server: activation form, lock, information, messages. */
@RunWith(RobolectricTestRunner.class)
public class StartScreensTest {

    @Before
    public void setUp() {
        AppContext.Dispositivo = null;
        AppContext.Letturista = null;
    }

    /** The activation form shows the device id and refuses empty fields without calling out. */
    @Test
    public void activationShowsUidAndRequiresEveryField() {
        TestDevice.deviceId(TestDevice.UID);
        AppContext.loadAppContext(TestDevice.app());
        ActivationActivity a = Robolectric.buildActivity(ActivationActivity.class).setup().get();

        assertEquals(TestDevice.UID, text(a, R.id.activationTxtUID));
        assertEquals("???", text(a, R.id.activationTxtDispositivoId));
        ((EditText) a.findViewById(R.id.activation_code_edittext)).setText("ACME");
        StartTestSupport.click(a, R.string.activate_check_activation);

        assertNull(((EditText) a.findViewById(R.id.activation_code_edittext)).getError());
        assertNotNull(((EditText) a.findViewById(R.id.username_edittext)).getError());
        assertNotNull(((EditText) a.findViewById(R.id.password_edittext)).getError());
        assertNull(org.robolectric.shadows.ShadowDialog.getLatestDialog());
    }

    /** A wrong PIN says so and keeps the lock; the stored PIN unlocks. */
    @Test
    public void lockPinChecksTheStoredPin() {
        StartTestSupport.storeActivatedDevice();
        LockPinActivity lock = Robolectric.buildActivity(LockPinActivity.class).setup().get();
        EditText pin = lock.findViewById(R.id.lockPinTxtPin);

        pin.setText("0000");
        StartTestSupport.click(lock, R.string.std_ok);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(lock.getString(R.string.lock_pin_invalid_warning_title), shadowOf(dialog).getMessage().toString());
        assertFalse(lock.isFinishing());

        pin.setText(StartTestSupport.PIN);
        StartTestSupport.click(lock, R.string.std_ok);
        assertTrue(lock.isFinishing());
    }

    /** With no reader stored, no PIN unlocks, not even the empty one. */
    @Test
    public void lockPinWithNoReaderStaysLocked() {
        LockPinActivity lock = Robolectric.buildActivity(LockPinActivity.class).setup().get();
        StartTestSupport.click(lock, R.string.std_ok);
        assertFalse(lock.isFinishing());
    }

    /** A CLOSE_APP result closes the lock; other results leave it open. */
    @Test
    public void lockPinClosesOnCloseApp() {
        LockPinActivity lock = Robolectric.buildActivity(LockPinActivity.class).setup().get();
        lock.onActivityResult(1, 0, new Intent("OTHER"));
        assertFalse(lock.isFinishing());
        lock.onActivityResult(1, 0, new Intent("CLOSE_APP"));
        assertTrue(lock.isFinishing());
    }

    @Test
    public void informationShowsDeviceReaderAndServers() {
        StartTestSupport.storeActivatedDevice();
        AppContext.loadAppContext(TestDevice.app());
        InformationActivity a = Robolectric.buildActivity(InformationActivity.class).setup().get();

        assertEquals(TestDevice.UID, text(a, R.id.infoDeviceIdLabel));
        assertEquals("http://127.0.0.1:18080/", text(a, R.id.infoServerLabel));
        // The servers are shown without their passwords.
        assertEquals("ftp://127.0.0.1:2121/", text(a, R.id.infoFtpServerLabel));
        assertEquals("gea", text(a, R.id.infoUsernameLabel));
        assertEquals("ftp://127.0.0.1:2122/", text(a, R.id.infoCrashReportServer));
        assertEquals("crash", text(a, R.id.infoCrashReportUsernameLabel));
        assertEquals("http://127.0.0.1:18080/update.json", text(a, R.id.infoUpdateServer));
        assertEquals("7", text(a, R.id.infoDispositivoId));
        assertEquals("42", text(a, R.id.infoTerminale));
        assertEquals("Mario Rossi", text(a, R.id.infoLetturista));
    }

    @Test
    public void messagesListsStoredMessagesNewestFirst() {
        message(1, "Vecchio", "primo", 1000L);
        message(2, "Nuovo", "secondo", 2000L);
        MessagesActivity a = Robolectric.buildActivity(MessagesActivity.class).setup().get();

        ListView list = a.findViewById(R.id.messageList);
        assertEquals(2, list.getAdapter().getCount());
        android.view.View row = list.getAdapter().getView(0, null, list);
        assertEquals("Nuovo", text(row, R.id.messageTitle));
        assertEquals("secondo", text(row, R.id.messageBody));
    }

    private static void message(int id, String title, String body, long time) {
        Messaggio m = new Messaggio();
        m.id = id;
        m.titolo = title;
        m.contenuto = body;
        m.data_ora = new Date(time);
        m.save();
    }
}
