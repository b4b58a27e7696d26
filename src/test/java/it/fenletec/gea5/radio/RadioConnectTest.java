package it.fenletec.gea5.radio;

import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;

import it.fenletec.gea5.R;
import it.fenletec.gea5.application.GeaApplication;
import it.fenletec.walk_by.WalkBySdk;

import static it.fenletec.gea5.TestDevice.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/** Job 1: connect the receiver from the main menu's walk_by button. */
@RunWith(RobolectricTestRunner.class)
public class RadioConnectTest extends RadioTestSupport {

    @Test
    public void walkByButtonConnectsTheReceiverSendsTheSetUpAndShowsTheDisconnection() throws Exception {
        // device info, receiver mode, data request; the last two bytes are the CRC-16/XMODEM
        assertEquals(Arrays.asList("01FE0609B568", "01FE071500EE50", "01FE06103670"), connectThroughWalkByButton());

        Button button = activity.findViewById(R.id.walk_by);
        waitFor(() -> button.getText().toString().equals(activity.getString(R.string.walk_by, "CONNESSO")));
        assertTrue(WalkBySdk.Bluetooth().bluetoothConnected());
        assertSame(receiver, ((GeaApplication) app).bluetoothDevice);

        receiverGoesAway();
        waitFor(() -> button.getText().toString().equals(activity.getString(R.string.walk_by, "DISCONNESSO")));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Dispositivo Bluetooth disconnesso", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
    }
}
