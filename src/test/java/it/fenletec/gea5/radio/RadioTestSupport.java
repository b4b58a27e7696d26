package it.fenletec.gea5.radio;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.widget.ListView;

import androidx.fragment.app.DialogFragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.slf4j.event.EventRecodingLogger;
import org.slf4j.event.SubstituteLoggingEvent;
import org.slf4j.helpers.SubstituteLogger;

import java.io.ByteArrayOutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import it.fenletec.gea5.R;
import it.fenletec.gea5.TestDevice;
import it.fenletec.gea5.activities.main.MainMenuActivity;
import it.fenletec.gea5.application.GeaApplication;
import it.fenletec.gea5.db.entities.Lettura;
import it.fenletec.walk_by.WalkBySdk;
import it.fenletec.wmbus.HexUtils;

import static it.fenletec.gea5.TestDevice.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * The receiver is Robolectric's Bluetooth: a bonded device whose RFCOMM socket's input stream is
 * fed the bytes of {@link RadioFrames} from one writer thread (the pipe's writer must stay alive
 * while the app reads; when it ends, the app's reader loses the connection as with a real device).
 * A stored reading (serial {@link #SERIAL}, key {@link #KEY}) gives MainMenuActivity its key.
 */
abstract class RadioTestSupport {

    static final String SERIAL = "12345678";
    static final String KEY = "000102030405060708090A0B0C0D0E0F";
    static final String MANUFACTURER = "ABC";

    Application app;
    MainMenuActivity activity;
    BluetoothDevice receiver;
    final List<Intent> broadcasts = new ArrayList<>();
    final Queue<SubstituteLoggingEvent> log = new ConcurrentLinkedQueue<>();
    private final ExecutorService receiverThread = Executors.newSingleThreadExecutor();
    private PipedOutputStream toApp;
    private PipedInputStream fromApp;

    @Before
    public void startMainMenuWithAReceiverAround() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // The SDK is a process-wide singleton, and Robolectric makes a new Application for each test
        // in the same process: the app sets the SDK up again, as it does at its start.
        java.lang.reflect.Field sdk = WalkBySdk.class.getDeclaredField("singleton");
        sdk.setAccessible(true);
        sdk.set(null, null);
        app.onCreate();

        TestDevice.grantPermissions();
        GeaApplication.log = new EventRecodingLogger(new SubstituteLogger("radio", log, false), log);

        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        receiver = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
        shadowOf(receiver).setName("Walk-by receiver");
        shadowOf(receiver).setBondState(BluetoothDevice.BOND_BONDED);
        shadowOf(adapter).setBondedDevices(Collections.singleton(receiver));
        BluetoothSocket socket = receiver.createRfcommSocketToServiceRecord(UUID.randomUUID());
        ShadowBluetoothSocket shadowSocket = Shadow.extract(socket);
        toApp = shadowSocket.getInputStreamFeeder();
        fromApp = shadowSocket.getOutputStreamSink();

        // an activated device, as a successful activation leaves it
        TestDevice.activate(TestDevice.dispositivo(1, "http://127.0.0.1:18080/"), TestDevice.letturista(3, 42, "1234"));

        TestDevice.appalto(5, 3, "ACQUA");
        Lettura lettura = TestDevice.lettura(7, "ASS", 0, 3, 5);
        lettura.matricola_radio = SERIAL;
        lettura.chiave_decriptazione = KEY;
        lettura.save();
        TestDevice.rilevazione(1, 7, null);

        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, new IntentFilter("it.fenletec.gea5.BROADCAST_LETTURA_UPDATED"));

        activity = Robolectric.buildActivity(MainMenuActivity.class).setup().get();
        TestDevice.idle();
    }

    /** The receiver leaves: its writer thread ends and the app's reader loses the connection. */
    @After
    public void receiverGoesAway() throws Exception {
        receiverThread.shutdown();
        receiverThread.awaitTermination(5, TimeUnit.SECONDS);
        if (WalkBySdk.isWalkByBluetoothInitialized()) {
            waitFor(() -> {
                dropDataRequests();
                return !WalkBySdk.Bluetooth().bluetoothConnected();
            });
        }
    }

    /**
     * Taps the walk_by button, picks the receiver in the DiscoveringDialog and answers the set-up
     * commands as the receiver does; returns what the app sent, as hex.
     */
    List<String> connectThroughWalkByButton() throws Exception {
        pickReceiverThroughWalkByButton();
        List<String> sent = new ArrayList<>();
        sent.add(readFromApp(6));
        sendToApp(RadioFrames.mbwDeviceInfoReply());
        sent.add(readFromApp(7));
        sendToApp(RadioFrames.mbwReceiverModeReply());
        sent.add(readFromApp(6));
        return sent;
    }

    /** Taps the walk_by button and picks the receiver in the DiscoveringDialog (connects or disconnects it). */
    void pickReceiverThroughWalkByButton() {
        activity.findViewById(R.id.walk_by).performClick();
        TestDevice.idle();
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("discoveringDialog");
        ListView devices = dialog.requireView().findViewById(R.id.bluet_device_list);
        assertEquals(1, devices.getCount());
        devices.performItemClick(null, 0, 0);
        TestDevice.idle();
    }

    /** Sends one MBW Blue data reply carrying the frame, then waits for the app to handle it. */
    void receiveFrame(byte[] frame, BooleanSupplier handled) throws Exception {
        sendToApp(RadioFrames.mbwDataReply(frame));
        waitFor(() -> {
            dropDataRequests();
            return handled.getAsBoolean();
        });
    }

    /** The app asks for data every 100 ms; the pipe holds 1 KB, so its requests are read off. */
    private void dropDataRequests() {
        try {
            while (fromApp.available() > 0) {
                fromApp.read();
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    void sendToApp(byte[] bytes) throws Exception {
        receiverThread.submit(() -> {
            toApp.write(bytes);
            toApp.flush();
            return null;
        }).get();
    }

    /** Waits for count bytes written by the app (data requests repeated meanwhile are dropped). */
    private String readFromApp(int count) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        waitFor(() -> {
            try {
                while (bytes.size() < count && fromApp.available() > 0) {
                    bytes.write(fromApp.read());
                }
            } catch (Exception e) {
                throw new AssertionError(e);
            }
            return bytes.size() == count;
        });
        return HexUtils.bytesToHex(bytes.toByteArray());
    }

    boolean logged(String text) {
        for (SubstituteLoggingEvent event : log) {
            StringBuilder line = new StringBuilder(String.valueOf(event.getMessage()));
            if (event.getArgumentArray() != null) {
                for (Object argument : event.getArgumentArray()) {
                    line.append(' ').append(argument);
                }
            }
            if (line.toString().contains(text)) {
                return true;
            }
        }
        return false;
    }
}
