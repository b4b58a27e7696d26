/*
 * Tests the main menu's walk_by button against the simulated Bluetooth receiver that
 * RadioTestSupport sets up. Pressing the button connects, sends three set-up commands and shows
 * the connection state on the button. Losing the receiver then shows a disconnection dialog. The
 * second test also collects exceptions thrown on any thread, including the Bluetooth reader
 * thread, and the third checks a receiver that reports no name. The button text is awaited with
 * waitFor rather than read at once.
 */
package it.fenletec.gea5.radio;

import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import it.fenletec.gea5.R;
import it.fenletec.gea5.TestDevice;
import it.fenletec.gea5.application.GeaApplication;
import it.fenletec.walk_by.WalkBySdk;
import it.fenletec.walk_by.bluetooth.BTService;

import static it.fenletec.gea5.TestDevice.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 1: connect the receiver from the main menu's walk_by button, and disconnect it. */
@RunWith(RobolectricTestRunner.class)
public class RadioConnectTest extends RadioTestSupport {

    @Test
    public void walkByButtonConnectsTheReceiverSendsTheSetUpAndShowsTheDisconnection() throws Exception {
        // device info, receiver mode, data request; the last two bytes are the CRC-16/XMODEM
        assertEquals(Arrays.asList("01FE0609B568", "01FE071500EE50", "01FE06103670"), connectThroughWalkByButton());

        Button button = activity.findViewById(R.id.walk_by);
        // The button label is the walk_by string formatted with the connection state.
        waitFor(() -> button.getText().toString().equals(activity.getString(R.string.walk_by, "CONNESSO")));
        assertTrue(WalkBySdk.Bluetooth().bluetoothConnected());
        // The application keeps the connected device, and it is the same receiver object that the
        // support class set up.
        assertSame(receiver, ((GeaApplication) app).bluetoothDevice);

        receiverGoesAway();
        waitFor(() -> button.getText().toString().equals(activity.getString(R.string.walk_by, "DISCONNESSO")));
        // The disconnection is announced in an AlertDialog with this message.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Dispositivo Bluetooth disconnesso", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
    }

    @Test
    public void walkByButtonDisconnectsTheReceiverShowingItOnceWithNothingThrown() throws Exception {
        List<Throwable> thrown = new CopyOnWriteArrayList<>();
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        // Exceptions on other threads don't propagate to the test thread, so a default handler
        // records them for the check at the end.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> thrown.add(e));
        try {
            connectThroughWalkByButton();
            // A second press through the button leaves it reading DISCONNESSO.
            pickReceiverThroughWalkByButton();
            assertEquals(activity.getString(R.string.walk_by, "DISCONNESSO"), ((Button) activity.findViewById(R.id.walk_by)).getText().toString());
            // the reader, whose socket was closed, ends when the receiver goes away
            receiverGoesAway();
            for (Thread thread : Thread.getAllStackTraces().keySet()) {
                if (thread instanceof BTService.ConnectedThread) {
                    // Each reader thread is joined for up to 10 seconds, so it ends, and any
                    // exception it throws is recorded, before the asserts run.
                    thread.join(10000);
                }
            }
            TestDevice.idle();
        } finally {
            // The handler is restored in finally so later tests keep the previous handler even
            // when an assertion fails.
            Thread.setDefaultUncaughtExceptionHandler(handler);
        }
        assertEquals(Collections.emptyList(), thrown);
        // Only one AlertDialog is shown over the whole test, even though the receiver goes away
        // after the button has disconnected it.
        assertEquals(1, ShadowDialog.getShownDialogs().stream().filter(dialog -> dialog instanceof AlertDialog).count());
    }

    @Test
    public void walkByButtonConnectsAReceiverThatGivesNoName() throws Exception {
        // A receiver whose name is null must still connect.
        shadowOf(receiver).setName(null);

        connectThroughWalkByButton();

        assertTrue(WalkBySdk.Bluetooth().bluetoothConnected());
    }
}
