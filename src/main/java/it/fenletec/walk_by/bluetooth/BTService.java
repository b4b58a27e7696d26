/*
 * Runs one RFCOMM serial link to a device on two threads. connect() starts a connect thread that
 * opens a Serial Port Profile socket and blocks until it connects. On success it hands the socket
 * to connected(), which starts a reader thread that forwards each read as hex to the callback's
 * hexArrived, then calls the subclass's initCommunication. stop() tears down both threads and
 * disposes the subclass's compositeDisposable. The callback must be registered before connect(),
 * since both threads report through it.
 */
package it.fenletec.walk_by.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.util.Log;

import io.reactivex.rxjava3.disposables.CompositeDisposable;

import it.fenletec.wmbus.HexUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

public abstract class BTService {
    protected CompositeDisposable compositeDisposable;
    protected ConnectThread connectThread;
    protected BTCallback btCallback;
    protected BluetoothDevice device;
    protected String TAG;

    protected ConnectedThread connectedThread;

    public BTService(BluetoothDevice device, String tag) {
        this.device = device;
        this.TAG = tag;
    }

    protected abstract void initCommunication();

    /**
     * Runs on the connect thread. connectedThread is set before initCommunication(), so anything
     * the subclass writes there reaches the socket.
     */
    public final synchronized void connected(BluetoothSocket socket) {
        cancelConnectThread();
        connectedThread = new ConnectedThread(socket);
        connectedThread.start();
        //notify connected
        btCallback.deviceConnected(device);
        initCommunication();
    }

    public final synchronized void connect() {
        connectThread = new ConnectThread(device);
        connectThread.start();
    }

    /**
     * False until connected() has created the reader. After that it reflects the socket's own
     * connection state.
     */
    public final boolean isConnected() {
        if (connectedThread != null) {
            return connectedThread.isConnected();
        } else {
            return false;
        }
    }

    private final class ConnectThread extends Thread {
        private final BluetoothSocket mmSocket;

        public ConnectThread(BluetoothDevice device) {
            BluetoothSocket tmp = null;
            try {
                // Serial Port Profile UUID
                tmp = device.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805f9b34fb"));
            } catch (IOException e) {
                Log.e(TAG, "Create RFcomm socket failed", e);
            }
            mmSocket = tmp;
        }

        public void run() {
            if (mmSocket == null) {
                // The socket could not be created: reported as a failed connection.
                connectionFailed();
                return;
            }
            try {
                // This is a blocking call and will only return on a
                // successful connection or an exception
                mmSocket.connect();
            } catch (IOException e) {
                // Close the socket
                Log.w(TAG, "Socket closed or timeout occurred", e);
                try {
                    mmSocket.close();
                } catch (IOException e2) {
                    Log.e(TAG, "Unable to close() socket during connection failure", e2);
                }
                connectionFailed();
                return;
            }
            // Start the connected thread
            synchronized (BTService.this) {
                // Cleared before connected(), so its cancelConnectThread() finds nothing and does
                // not close the socket that has just connected.
                connectThread = null;
            }
            connected(mmSocket);
        }

        /**
         * Closing the socket from another thread makes a blocked connect() in run() throw, which
         * ends the attempt. The null check covers a socket that could not be created, which
         * reaches here through connectionFailed().
         */
        public void cancel() {
            try {
                if (mmSocket != null)
                    mmSocket.close();
            } catch (IOException e) {
                Log.e(TAG, "Close() socket failed", e);
            }
        }
    }

    public class ConnectedThread extends Thread {
        private final BluetoothSocket mmSocket;
        private final InputStream mmInStream;
        private final OutputStream mmOutStream;

        public ConnectedThread(BluetoothSocket socket) {
            mmSocket = socket;
            InputStream tmpIn = null;
            OutputStream tmpOut = null;

            // Get the BluetoothSocket input and output streams
            try {
                tmpIn = socket.getInputStream();
                tmpOut = socket.getOutputStream();
            } catch (IOException e) {
                Log.e(TAG, "Temp sockets not created", e);
            }

            mmInStream = tmpIn;
            mmOutStream = tmpOut;
        }

        public void run() {
            Log.i(TAG, "Begin connectedThread ");
            // Each read fills at most 1024 bytes. A fresh buffer is allocated after each chunk.
            byte[] buffer = new byte[1024];
            int bytes;

            // Keep listening to the InputStream while connected
            while (true) {
                try {
                    bytes = mmInStream.read(buffer);
                    // bytesToHex encodes the whole buffer at two characters per byte, so only the
                    // first bytes*2 characters are forwarded. For example, a 5-byte read sends 10
                    // characters and drops the rest of the 2048-character string.
                    String hex = HexUtils.bytesToHex(buffer);
                    btCallback.hexArrived(hex.substring(0, bytes * 2));
                    buffer = new byte[1024];
                } catch (IOException e) {
                    Log.w(TAG, "Connection Lost", e);
                    connectionLost();
                    break;
                }
            }
        }

        private void connectionLost() {
            // A connection that stop() closed was reported there, and its callback may be gone.
            synchronized (BTService.this) {
                if (connectedThread != this)
                    return;
            }
            // Reported before cleanup. Afterwards compositeDisposable is disposed and the socket
            // is closed.
            btCallback.deviceDisconnected(device, "Connection Lost");
            cancelConnectedThread();
        }

        /**
         * Write failures are reported through errorLog and are not rethrown.
         */
        public void write(byte[] buffer) {
            try {
                mmOutStream.write(buffer);
            } catch (IOException e) {
                Log.w(TAG, "Exception during write", e);
                btCallback.errorLog("Exception during write");
            }
        }

        public void cancel() {
            try {
                mmSocket.close();
            } catch (IOException e) {
                btCallback.errorLog("close() of connect socket failed");
                Log.e(TAG, "close() of connect socket failed", e);
            }
        }

        public boolean isConnected() {
            return mmSocket.isConnected();
        }
    }

    private final void cancelConnectThread() {
        // Cancel the thread that completed the connection
        if (connectThread != null) {
            connectThread.cancel();
            connectThread = null;
        }
    }

    /**
     * Subscriptions the subclass added to compositeDisposable are disposed before the reader's
     * socket is closed.
     */
    private final void cancelConnectedThread() {
        if (compositeDisposable != null) {
            compositeDisposable.dispose();
        }
        // Cancel the thread that manages a connection
        if (connectedThread != null) {
            connectedThread.cancel();
            connectedThread = null;
        }
    }

    /**
     * Reached from the connect thread when the socket could not be created or connect() threw.
     */
    protected final void connectionFailed() {
        // Report the failure to the callback
        btCallback.connectionError(device, "Unable to connect");
        cancelConnectThread();
    }

    public final synchronized void stop() {
        //cancel every thread
        cancelConnectThread();
        cancelConnectedThread();
        // Fires after both threads are cancelled. The reader thread, whose socket closes, reports
        // nothing more.
        btCallback.deviceDisconnected(device, "stop");
    }

    /**
     * Uses a single read of connectedThread. Before a connection it is null, the resulting
     * exception is caught and printed, and nothing is sent.
     */
    public final void write(byte[] out) {
        ConnectedThread r = connectedThread;

        try {
            r.write(out);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Must be called before connect(). connected(), connectionFailed() and the reader all call
     * btCallback without a null check.
     */
    public final void registerBTCallback(BTCallback btCallback) {
        this.btCallback = btCallback;
    }

    public final void unregisterBTCallback() {
        this.btCallback = null;
    }

}
