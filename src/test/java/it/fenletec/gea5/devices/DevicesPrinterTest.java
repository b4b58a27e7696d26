/*
 * Robolectric tests of the two printing screens, which pair a fake Bluetooth printer, drive
 * PrinterActivity or PrinterActivity2 by clicks, and compare the bytes that reached the printer's
 * socket with the expected receipt or label. setUp stores one reading, makes it the current one in
 * the static ReadingContext and sets the device name the screens must find among the bonded
 * devices. pairPrinter then starts a background reader that copies everything written to the
 * socket into the shared printed buffer. printedUntil polls that buffer until an expected ending
 * arrives. The buffer is locked on its own monitor because the reader thread and the test thread
 * use it at the same time.
 */
package it.fenletec.gea5.devices;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.graphics.Bitmap;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;

import it.fenletec.gea5.R;
import it.fenletec.gea5.TestDevice;
import it.fenletec.gea5.activities.reading.printer.PrinterActivity;
import it.fenletec.gea5.activities.reading.printer.PrinterActivity2;
import it.fenletec.gea5.common.AppContext;
import it.fenletec.gea5.common.BarcodeHelper;
import it.fenletec.gea5.common.reading.ReadingContext;
import it.fenletec.gea5.config.reading.ReadingConfigViewPrinter;
import it.fenletec.gea5.db.ReadingsDAO;
import it.fenletec.gea5.db.entities.Dispositivo;
import it.fenletec.gea5.db.entities.GeaSystem;
import it.fenletec.gea5.db.entities.Lettura;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.UUID;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Issue "Printing": receipts sent to the paired Bluetooth printer. */
@RunWith(RobolectricTestRunner.class)
public class DevicesPrinterTest {

    /**
     * Used to create the socket the test reads from and, in the back-press test, to fetch a socket
     * for the same device again; the assertions rely on the screen connecting through the socket
     * for this device and UUID.
     */
    private static final UUID PRINTER = UUID.fromString("8ce255c0-200a-11e0-ac64-0800200c9a66");

    private Application app;
    /**
     * Holds everything the printer received, in arrival order; the reader thread appends and the
     * test thread reads, both under a lock on this object.
     */
    private final ByteArrayOutputStream printed = new ByteArrayOutputStream();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Granted before any screen is built, so the screens' Bluetooth calls do not meet a
        // failing permission check.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // The fields set below are the ones the receipt and label templates print; the reading is
        // saved so that ReadingsDAO can load it back two steps later.
        Lettura lettura = DevicesTestSupport.lettura(42, "LET");
        lettura.pdr = "00881234567890";
        lettura.matricola = "MTR4242";
        lettura.utente = "Rossi Mario";
        lettura.indirizzo = "Via Roma 1";
        lettura.localita = "Pisa";
        lettura.save();
        // ReadingContext is static and outlives a single test, so it is cleared before the current
        // reading is set.
        ReadingContext.clear();
        // The list holds the reading as loaded from the database, and index 0 makes it the current
        // reading for both screens.
        ReadingContext.letture = Collections.singletonList(ReadingsDAO.getLetturaById(42));
        ReadingContext.currentLetturaIdx = 0;
        // Only a bonded device with this name counts as the printer:
        // withoutAPairedPrinterNothingIsSent pairs "OTHER" and expects no bytes.
        AppContext.UserSettings.deviceName = "PRN-42";
    }

    /** Pairs a printer with that name and drains what its RFCOMM socket receives into printed. */
    private void pairPrinter(String name) throws Exception {
        BluetoothDevice device = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
        shadowOf(device).setName(name);
        // Replaces the whole bonded set, so after each call exactly one bonded device exists.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Collections.singleton(device));
        BluetoothSocket socket = device.createRfcommSocketToServiceRecord(PRINTER);
        // The sink is the read end of whatever the app writes to this socket's output stream.
        InputStream sink = ((ShadowBluetoothSocket) Shadow.extract(socket)).getOutputStreamSink();
        Thread reader = new Thread(() -> {
            byte[] buffer = new byte[4096];
            try {
                // read blocks until data arrives; the loop ends when read returns -1 at end of
                // stream (or 0).
                for (int n; (n = sink.read(buffer)) > 0; )
                    synchronized (printed) {
                        printed.write(buffer, 0, n);
                    }
            } catch (Exception e) {
                // the socket closed
            }
        });
        // A daemon thread, so a reader still blocked on the sink when the test ends does not keep
        // the JVM alive.
        reader.setDaemon(true);
        reader.start();
    }

    /** What the printer received, once it ends with the given text. */
    private String printedUntil(String end) throws InterruptedException {
        // Bytes arrive on the reader thread at their own pace, so reading the buffer straight away
        // could return a partial receipt.
        TestDevice.waitFor(() -> printed().endsWith(end));
        return printed();
    }

    private String printed() {
        synchronized (printed) {
            // ISO-8859-1 maps each byte to exactly one char, so the binary PNG bytes inside a
            // receipt compare byte for byte; UTF-8 would replace invalid sequences.
            return new String(printed.toByteArray(), StandardCharsets.ISO_8859_1);
        }
    }

    private ActivityController<PrinterActivity> receiptController() {
        ReadingConfigViewPrinter config = new ReadingConfigViewPrinter();
        // The expected text at 127 and 135 has a single space after PDR and after MATR, while this
        // template has two after PDR.
        config.PrintContent = "PDR  {pdr} MATR {matricola}\n{barcode:pdr}\nFINE";
        Intent intent = new Intent(app, PrinterActivity.class)
                .putExtra("print_config", config).putExtra("title", "Ricevuta");
        // setup runs create, start and resume, so the screen has already composed its text when it
        // is returned.
        return Robolectric.buildActivity(PrinterActivity.class, intent).setup();
    }

    private PrinterActivity receiptScreen() {
        return receiptController().get();
    }

    @Test
    public void receiptOfTheReadingWithItsBarcodeGoesToThePairedPrinter() throws Exception {
        pairPrinter("PRN-42");
        PrinterActivity activity = receiptScreen();
        // The on-screen log shows a text marker where the barcode goes, while the printer receives
        // the image itself.
        assertTrue(((TextView) activity.findViewById(R.id.printerTxtLog)).getText().toString()
                .startsWith("PDR 00881234567890 MATR MTR4242\n<BARCODE>"));

        activity.findViewById(R.id.printerBtnPrint).performClick();

        // the CODE 39 barcode of the pdr travels as a PNG image between the text lines, byte for byte
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // Rebuilds the barcode with the same value, format, third argument and PNG quality 100, so
        // the expected bytes match only if the screen encodes it the same way.
        new BarcodeHelper("00881234567890", BarcodeFormat.CODE_39, 2).encodeAsBitmap().compress(Bitmap.CompressFormat.PNG, 100, png);
        assertEquals("PDR 00881234567890 MATR MTR4242\n" + new String(png.toByteArray(), StandardCharsets.ISO_8859_1) + "\nFINE",
                printedUntil("\nFINE"));
        activity.findViewById(R.id.printerBtnCancel).performClick(); // stops the screen's reader of the printer
    }

    @Test
    public void leavingWithBackAfterTwoPrintsClosesThePrinterConnection() throws Exception {
        pairPrinter("PRN-42");
        ActivityController<PrinterActivity> controller = receiptController();
        // Two prints on one controller; waiting for the first "\nFINE" is enough to know the
        // connection was opened and used.
        controller.get().findViewById(R.id.printerBtnPrint).performClick();
        controller.get().findViewById(R.id.printerBtnPrint).performClick();
        printedUntil("\nFINE");
        // A socket fetched again for the bonded device and the same UUID; it must still be
        // connected after two prints.
        BluetoothSocket socket = BluetoothAdapter.getDefaultAdapter().getBondedDevices().iterator().next().createRfcommSocketToServiceRecord(PRINTER);
        assertTrue(socket.isConnected());
        controller.get().onBackPressed();
        // onBackPressed alone does not run the rest of the lifecycle here, so pause, stop and
        // destroy are driven explicitly before the connection is checked.
        controller.pause().stop().destroy();
        assertFalse(socket.isConnected());
    }

    @Test
    public void withoutAPairedPrinterNothingIsSent() throws Exception {
        pairPrinter("OTHER");
        PrinterActivity activity = receiptScreen();

        activity.findViewById(R.id.printerBtnPrint).performClick();

        // With no expected ending to wait for, a fixed pause is used; anything sent later than 200
        // ms would go unnoticed.
        Thread.sleep(200);
        assertEquals(0, printed.size());
    }

    @Test
    public void printerActivity2PrintsItsLabelThroughPrinterHelper() throws Exception {
        pairPrinter("PRN-42");
        // The stored system_id picks which label PrinterActivity2 composes: 2 here gives the
        // "Contr." label, 3 in the next test gives a different one.
        GeaSystem system = new GeaSystem();
        system.system_id = 2;
        system.save();
        PrinterActivity2 activity = Robolectric.buildActivity(PrinterActivity2.class).setup().get();

        activity.findViewById(R.id.printer_button_print).performClick();

        assertEquals("Contr. 00881234567890\n******************\nRossi Mario\nVia Roma 1\nPisa\nMatricola. MTR4242\n",
                printedUntil("MTR4242\n"));
        // The status text may be set after the last byte is written, so it is waited for
        // separately from the printed bytes.
        TestDevice.waitFor(() -> app.getString(R.string.bt_printer_data_sent)
                .equals(((TextView) activity.findViewById(R.id.status_value)).getText().toString()));
        assertTrue(activity.findViewById(R.id.printer_button_save).isEnabled());
    }

    /** System 3: a reading with no detections has its label; one whose label fails can still be left. */
    @Test
    public void printerActivity2ShowsTheSystem3LabelAndLeavesWhenALabelFails() {
        GeaSystem system = new GeaSystem();
        system.system_id = 3;
        system.save();
        // All of these are set before the screen is built, since the screen composes the label
        // text during setup.
        AppContext.Dispositivo = new Dispositivo();
        AppContext.Dispositivo.azienda_desc = "ACQUA SPA";
        ReadingContext.getCurrentLettura().data_lettura = "2024-05-06";
        PrinterActivity2 activity = Robolectric.buildActivity(PrinterActivity2.class).setup().get();
        assertTrue(TestDevice.text(activity, R.id.printer_text).contains("Ind.: Via Roma 1\n"));

        // With this segnalazione set on the current reading, the label is expected to come out
        // empty.
        ReadingContext.getCurrentLettura().segn1 = "99";
        // A fresh screen is built because the label is composed at setup and the first screen does
        // not see the change.
        activity = Robolectric.buildActivity(PrinterActivity2.class).setup().get();
        assertEquals("", TestDevice.text(activity, R.id.printer_text));
        activity.findViewById(R.id.printer_button_cancel).performClick();
        // Cancel must still close the screen even though no label could be made.
        assertTrue(activity.isFinishing());
    }
}
