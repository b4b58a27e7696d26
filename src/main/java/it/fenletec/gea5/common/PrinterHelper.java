package it.fenletec.gea5.common;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import it.fenletec.gea5.R;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.UUID;

/**
 * Talks to the paired Bluetooth printer named in the user settings: opens its RFCOMM socket on the
 * first print, sends the statements and passes every newline-terminated line the printer sends
 * back to the listener, on the main thread.
 */
public class PrinterHelper {

    private static final UUID PRINTER_UUID = UUID.fromString("8ce255c0-200a-11e0-ac64-0800200c9a66");

    private final Context context;
    private final PrinterListener listener;
    private final Handler handler = new Handler(Looper.getMainLooper());

    private BluetoothSocket socket;
    private OutputStream outputStream;
    private InputStream inputStream;
    private Thread workerThread;
    private volatile boolean stopWorker;

    public PrinterHelper(Context context, PrinterListener listener) {
        this.context = context;
        this.listener = listener;
    }

    /**
     * Sends each statement on its own line. A printer that is not paired
     * or not reachable is reported to the listener and nothing is sent.
     */
    public void print(List<String> statements) {
        try {
            if (outputStream == null && !openPrinter())
                return;
            for (String statement : statements) {
                outputStream.write((statement + "\n").getBytes());
            }
            outputStream.flush();
            notifyText(context.getString(R.string.bt_printer_data_sent));
        } catch (IOException e) {
            closeQuietly();
            notifyText(context.getString(R.string.no_connect_message_paired_devices));
        }
    }

    public void closePrinter() throws IOException {
        stopWorker = true;
        try {
            if (outputStream != null)
                outputStream.close();
            if (inputStream != null)
                inputStream.close();
            if (socket != null)
                socket.close();
        } finally {
            outputStream = null;
            inputStream = null;
            socket = null;
        }
    }

    private boolean openPrinter() throws IOException {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null) {
            notifyText(context.getString(R.string.no_bt_adapter_available));
            return false;
        }
        BluetoothDevice printer = null;
        if (adapter.isEnabled()) {
            for (BluetoothDevice device : adapter.getBondedDevices()) {
                if (device.getName() != null && device.getName().equals(AppContext.UserSettings.deviceName)) {
                    printer = device;
                    break;
                }
            }
        }
        if (printer == null) {
            notifyText(context.getString(R.string.no_connect_message_paired_devices));
            return false;
        }
        socket = printer.createRfcommSocketToServiceRecord(PRINTER_UUID);
        socket.connect();
        outputStream = socket.getOutputStream();
        inputStream = socket.getInputStream();
        beginListenForData();
        return true;
    }

    private void beginListenForData() {
        final InputStream in = inputStream;
        stopWorker = false;
        workerThread = new Thread(new Runnable() {
            public void run() {
                byte[] readBuffer = new byte[1024];
                int readBufferPosition = 0;
                while (!Thread.currentThread().isInterrupted() && !stopWorker) {
                    try {
                        int b = in.read();
                        if (b < 0)
                            break;
                        if (b == '\n') {
                            notifyText(new String(readBuffer, 0, readBufferPosition, "US-ASCII"));
                            readBufferPosition = 0;
                        } else if (readBufferPosition < readBuffer.length) {
                            readBuffer[readBufferPosition++] = (byte) b;
                        }
                    } catch (IOException ex) {
                        stopWorker = true;
                    }
                }
            }
        });
        workerThread.setDaemon(true);
        workerThread.start();
    }

    private void closeQuietly() {
        try {
            closePrinter();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void notifyText(final String text) {
        if (listener == null)
            return;
        handler.post(new Runnable() {
            public void run() {
                listener.receivedText(text);
            }
        });
    }

    public interface PrinterListener {
        void receivedText(String text);
    }
}
