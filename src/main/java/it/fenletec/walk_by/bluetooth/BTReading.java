/*
 * Sits between a BTService and the application's BTCallback. It registers itself as the service's
 * callback, forwards lifecycle and error events unchanged, and turns received hex frames into
 * decoded wM-Bus messages. Subclasses supply the concrete BTService, strip their frame suffix,
 * reset their own state before each connect, and implement hexArrived. The protected
 * decryptMessage is left for them to call with a received frame. Every decode uses whatever key
 * map setEncryptionKeys last stored.
 */
package it.fenletec.walk_by.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.util.Log;

import it.fenletec.wmbus.DecodingException;
import it.fenletec.wmbus.HexUtils;
import it.fenletec.wmbus.WMBusMessage;
import it.fenletec.wmbus.callback.DecryptionLogCallback;
import it.fenletec.wmbus.config.RadioModel;

import java.util.HashMap;
import java.util.Map;

public abstract class BTReading implements BTCallback, DecryptionLogCallback {
    private final RadioModel radioModel;
    protected BTCallback btCallback;
    protected BTService btService;
    protected Map<String, byte[]> keys = new HashMap<>();
    /**
     * Cleaned hex of the last frame accepted for decoding. It starts empty, so any first non-empty
     * frame passes the repeat check.
     */
    String oldMessage = "";

    public BTReading(RadioModel radioModel, BTCallback btCallback) {
        this.radioModel = radioModel;
        this.btCallback = btCallback;
    }

    protected abstract BTService createBtService(BluetoothDevice device, RadioModel radioModel);

    protected abstract String removeSuffix(String hexMessage);

    protected abstract void resetCommunications();

    /**
     * Subclass state is reset first. This object is registered as the service's callback before
     * connect() starts the connect thread, because that thread reports success or failure through
     * the callback.
     */
    public final void connect(BluetoothDevice device) {
        resetCommunications();
        btService = createBtService(device, radioModel);
        btService.registerBTCallback(this);
        btService.connect();
    }

    /**
     * Must follow connect(), since btService is null before it. stop() sends its
     * deviceDisconnected through this object before the callback is unregistered, so the
     * application still hears it.
     */
    public final void disconnect() {
        btService.stop();
        btService.unregisterBTCallback();
    }

    /**
     * False before the first connect().
     */
    public final boolean isConnected() {
        if (btService != null) {
            return btService.isConnected();
        } else {
            return false;
        }

    }

    /**
     * The suffix is removed first, so both the prefix filter and the cleaning see the bare frame.
     * Frames starting with the fixed prefix below are dropped without logging.
     */
    protected final void decryptMessage(String hexMessage) {
        String withoutSuffix = removeSuffix(hexMessage);
        if (withoutSuffix.startsWith("00FFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFF"))
            return;
        final byte[] cleanBytes = WMBusMessage.getMessageClean(HexUtils.hexToBytes(withoutSuffix));
        final String messageClean = HexUtils.bytesToHex(cleanBytes);
        // Skip repeated transmissions of the same message
        if (messageClean.equals(oldMessage)) {
            return;
        }
        // Stored before decoding, so a frame that fails to decode is also skipped when it repeats.
        oldMessage = messageClean;
        Log.i("DATA", hexMessage);

        try {
            byte[] messageBytes = HexUtils.hexToBytes(messageClean);
            final WMBusMessage message = WMBusMessage.decode(messageBytes, null, keys, radioModel, this);
            message.getVariableDataResponse().decode();
            messageSaving(message, messageClean);
        } catch (DecodingException e) {
            errorLog(e.getMessage());
            e.printStackTrace();
            // The retry decodes only the header, without the variable data block. A frame with a
            // readable header but a failing data block still reaches sniffer with its device id
            // and manufacturer. If the header fails as well, both are reported as ERROR.
            try {
                byte[] messageBytes = HexUtils.hexToBytes(messageClean);
                final WMBusMessage message = WMBusMessage.decode(messageBytes, null, keys, radioModel, this);
                sniffer(messageClean, message.getSecondaryAddress().getDeviceId().toString(), message.getSecondaryAddress().getManufacturerId());
            } catch (DecodingException ex) {
                sniffer(messageClean, "ERROR", "ERROR");
                ex.printStackTrace();
            }
        }
    }

    /**
     * Not final, unlike the other forwarders, so subclasses may intercept frames that did not
     * fully decode.
     */
    @Override
    public void sniffer(String hexMessage, String deviceId, String manufacturer) {
        btCallback.sniffer(hexMessage, deviceId, manufacturer);
    }

    public final void setEncryptionKeys(Map<String, byte[]> keys) {
        this.keys = keys;
    }

    public final void deleteEncryptionKeys() {
        this.keys = null;
    }

    @Override
    public final void onDecryptionError(String error) {
        btCallback.errorLog(error);
    }

    @Override
    public final void errorLog(String msg) {
        btCallback.errorLog(msg);
    }

    @Override
    public final void connectionError(BluetoothDevice device, String msg) {
        btCallback.connectionError(device, msg);
    }

    @Override
    public final void deviceConnected(BluetoothDevice device) {
        btCallback.deviceConnected(device);
    }

    @Override
    public final void deviceDisconnected(BluetoothDevice device, String msg) {
        btCallback.deviceDisconnected(device, msg);
    }

    @Override
    public final void messageSaving(WMBusMessage message, String buffer) {
        btCallback.messageSaving(message, buffer);
    }

    @Override
    public final void notifyError(int error) {
        btCallback.notifyError(error);
    }
}
