/*
 * Connects the app to a Bluetooth meter reader and passes decoded meter data to listeners. The
 * constructor picks one of three radio models, builds the Bluetooth library wrapper and a
 * model-specific BTReading, and passes this object to that reading as its callback. For the Arrow
 * Collect model it also installs its own device callback. That callback unstuffs each received
 * frame, decodes it as a wireless M-Bus message with the keys from setEncryptionKeys, and hands it
 * to messageSaving, which pulls out a volume reading and a map of record values. Readings, sniffer
 * frames, connection, adapter and discovery events go to the constructor's callback and to
 * optional listeners kept in register/unregister slots, and each slot is null-checked before use.
 */
package it.fenletec.walk_by.bluetooth;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.disposables.CompositeDisposable;

import it.fenletec.walk_by.bluetooth.entity.WalkByModel;
import it.fenletec.walk_by.bluetooth.maddalena_arrow.MaddalenaArrowCollectReading;
import it.fenletec.walk_by.bluetooth.maddalena_unico.MaddalenaUnicoReading;
import it.fenletec.walk_by.bluetooth.mbwblue.MbwblueReading;
import it.fenletec.walk_by.bluetooth.utils.DelimiterReader;
import it.fenletec.wmbus.DataRecord;
import it.fenletec.wmbus.DecodingException;
import it.fenletec.wmbus.HexUtils;
import it.fenletec.wmbus.WMBusMessage;
import it.fenletec.wmbus.callback.DecryptionLogCallback;
import it.fenletec.wmbus.config.RadioModel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import me.aflak.bluetooth.Bluetooth;
import me.aflak.bluetooth.interfaces.BluetoothCallback;
import me.aflak.bluetooth.interfaces.DeviceCallback;
import me.aflak.bluetooth.interfaces.DiscoveryCallback;

public class WalkByBluetooth implements DecryptionLogCallback, BTCallback {

    protected RadioModel radioModel;
    protected Context context;
    private final WalkByBluetoothCallBack btCallback;
    private Bluetooth bluetooth;
    private BTReading btReading;
    /**
     * Only set to zero when an Arrow device connects.
     */
    private long dataNotify, dataRead;
    /**
     * Device ID to key bytes. Stays null until setEncryptionKeys runs and becomes null again after
     * deleteEncryptionKeys, and it is passed as-is to WMBusMessage.decode.
     */
    private Map<String, byte[]> encryptionKey = null;
    private WalkByBluetoothCallBack fragment3LettureCallBack = null;
    private WalkByBluetoothConnectionCallBack btConnectionCallBack = null;
    private WalkByBluetoothConnectionCallBack uiConnectionCallBack = null;
    private WalkByBluetoothDiscoveringCallBack discoveringCallBack = null;
    private SnifferCallback statisticsActivityCallback = null;

    /**
     * Stays null unless the model is Arrow Collect. In that case it is cleared each time a device
     * connects.
     */
    private SharedPreferences sharedPreferences = null;
    private static final String PREFERENCES = "PREFERENCES_WALKBY";
    /**
     * Replaced on each Arrow connection, because a CompositeDisposable that was disposed on
     * disconnect disposes anything added to it afterwards.
     */
    private CompositeDisposable compositeDisposable = new CompositeDisposable();

    /**
     * For any model other than the three listed, bluetooth and btReading stay null, so methods
     * that use them need one of those models.
     */
    public WalkByBluetooth(Context context, RadioModel model, WalkByBluetoothCallBack btCallback) {
        this.context = context;
        this.radioModel = model;
        this.btCallback = btCallback;

        //Init Bluetooth Lib
        if (model.equals(RadioModel.MADDALENA_ARROW_COLLECT) ||
            model.equals(RadioModel.MADDALENA_UNICO) ||
            model.equals(RadioModel.MBWBLUE)) {

            // Must run before startArrowCollect, which sets a callback on the bluetooth object
            // created here.
            initLib();

            switch (model) {
                case MADDALENA_ARROW_COLLECT:
                    btReading = new MaddalenaArrowCollectReading(this, RadioModel.MADDALENA_ARROW_COLLECT);
                    startArrowCollect();
                    break;

                case MADDALENA_UNICO:
                    btReading = new MaddalenaUnicoReading(this, RadioModel.MADDALENA_UNICO);
                    break;

                case MBWBLUE:
                    btReading = new MbwblueReading(this, RadioModel.MBWBLUE);
                    break;
            }
        }
    }

    /**
     * Arrow frames come through the bluetooth library rather than through btReading, so this
     * callback does their connection handling and frame decoding.
     */
    private void startArrowCollect() {
        sharedPreferences = this.context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);

        WalkByBluetooth walkByBluetooth = this;
        bluetooth.setDeviceCallback(new DeviceCallback() {
            @Override
            public void onDeviceConnected(BluetoothDevice device) {
                deviceConnected(device);
                // Resetting the counters and clearing the stored preferences makes each connection
                // start from an empty state.
                dataRead = 0;
                dataNotify = 0;
                sharedPreferences.edit().clear().apply();

                // Sends once as soon as the link is up, then the interval below repeats the same
                // send every two seconds on the main thread until the link drops.
                sendMessage(new byte[]{});
                compositeDisposable = new CompositeDisposable();
                compositeDisposable.add(
                    Observable.interval(2, TimeUnit.SECONDS).timeInterval()
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(aLong -> {
                            sendMessage(new byte[]{});
                            Log.i("WALKBY", "REQUEST INFO MADDALENA");
                        }));
            }

            @Override
            public void onDeviceDisconnected(BluetoothDevice device, String message) {
                deviceDisconnected(device, message);
                Log.e("BT_TEST", "Device disconnected: " + device.toString() + " Message: " + message);
                // Stops the periodic send. The next connection creates a fresh container.
                compositeDisposable.dispose();
            }

            @Override
            public void onMessage(byte[] message) {
                // Every incoming frame re-notifies listeners that a device is connected, with a
                // null device.
                deviceConnected(null);

                String messageHex = HexUtils.bytesToHex(message);
                // Unstuffing runs before the header removal and the decode, because both work on
                // the restored byte values.
                String frameUnstuffed = removeByteStuffing(messageHex);
                String frame = removeBeginFrameData(frameUnstuffed);

                Log.i("MESSAGE READ", frame);
                if (frame.contains("") || frame.contains("")) {
                    return;
                }

                try {
                    // The walkByBluetooth reference is this object, passed as the
                    // DecryptionLogCallback so decryption errors reach onDecryptionError.
                    WMBusMessage w = WMBusMessage.decode(HexUtils.hexToBytes(frame), null, encryptionKey, RadioModel.MADDALENA_ARROW_COLLECT, walkByBluetooth);
                    // The receive trace goes out through the error-log channel, so onErrorLog gets
                    // a line for every frame that decodes.
                    errorLog("RICEZIONE " + w.getSecondaryAddress().getManufacturerId() + w.getSecondaryAddress().getDeviceId() + " " +frame);

                    // A failure here happens after the header has been parsed. Decoding again in
                    // the catch block then recovers the real address for the sniffer.
                    w.getVariableDataResponse().decode();
                    messageSaving(w, frame);
                } catch (DecodingException e) {
                    e.printStackTrace();
                    Log.e("WALK-BY", e.getMessage());
                    try {
                        WMBusMessage w = WMBusMessage.decode(HexUtils.hexToBytes(frame), null, encryptionKey, RadioModel.MADDALENA_ARROW_COLLECT, walkByBluetooth);
                        sniffer(frame, w.getSecondaryAddress().getDeviceId().toString(), w.getSecondaryAddress().getManufacturerId());
                    } catch (DecodingException ex) {
                        // Reached only when even the header cannot be decoded, so the frame is
                        // still reported with "ERROR" as its ID and type.
                        sniffer(frame, "ERROR", "ERROR");
                        ex.printStackTrace();
                    }
                }
            }

            @Override
            public void onError(int i) {
                Log.e("MESSAGE ERROR", i + "");
                errorLog("error code: " + i);
            }

            @Override
            public void onConnectError(BluetoothDevice device, String message) {
                connectionError(device, message);
                Log.e("MESSAGE CONNECT ERROR", message);
            }
        });
    }

    /**
     * Works on hex text and handles three escapes, in this order: 1082 becomes 02, 1083 becomes 03
     * and 1090 becomes 10. For example, "AA1082BB" becomes "AA02BB". In Java's replacement syntax
     * "$102" is group 1 followed by "02", because only one group exists. The patterns contain only
     * digits, so the letter case of the hex text does not matter.
     */
    private String removeByteStuffing(String messageHex) {
        // \G and the pairs before the pattern keep each match on a byte boundary.
        messageHex = messageHex.replaceAll("\\G((?:..)*?)1082", "$102");
        messageHex = messageHex.replaceAll("\\G((?:..)*?)1083", "$103");
        // Running the 1090 pass last stops a 10 that it produces from being read as the start of
        // another escape. For example, "109082" becomes "1082" and stays that way.
        messageHex = messageHex.replaceAll("\\G((?:..)*?)1090", "$110");
        return messageHex;
    }

    private String removeBeginFrameData(String messageHex) {
        return messageHex.replaceAll("", "");
    }

    /**
     * Sums all unsigned bytes of header and payload and subtracts the sum from 256.
     *
     * @param header   header bytes
     * @param payload  payload bytes
     * @return integer that represents the CRC
     */
    private static int calculateCRC(byte[] header, byte[] payload) {
        // Each byte is masked with 0xFF so values above 0x7F add as 128 to 255 and not as
        // negatives. For example, header {0x10} and payload {0x20} sum to 48, so the result is
        // 208. The sum is not reduced modulo 256 first.
        int checksum = 0x00;
        for (byte byt : header) {
            int intByte = byt & 0xFF;
            checksum = checksum + intByte;
        }
        for (byte byt : payload) {
            int intByte = byt & 0xFF;
            checksum = checksum + intByte;
        }

        return 256 - checksum;
    }

    /**
     * Sends the bytes unchanged through the bluetooth library. Needs initLib to have run, so it
     * works only for the three supported models.
     */
    public void sendMessage(byte[] message) {
        int sectionSize = message.length;
        for (int index = 0; index < sectionSize; index++) {
            String hex = Integer.toHexString(0xFF & message[index]);
        }
        bluetooth.send(message);
    }

    void initLib() {
        bluetooth = new Bluetooth(this.context);
        // DelimiterReader decides where one incoming message ends, and each complete message
        // reaches onMessage.
        bluetooth.setReader(DelimiterReader.class);

        // Each adapter state change is forwarded to both connection listener slots, the bt slot
        // first, and an empty slot is skipped.
        bluetooth.setBluetoothCallback(new BluetoothCallback() {
            @Override
            public void onBluetoothTurningOn() {
                if (btConnectionCallBack != null) {
                    btConnectionCallBack.onBluetoothTurningOn();
                }
                if (uiConnectionCallBack != null) {
                    uiConnectionCallBack.onBluetoothTurningOn();
                }
            }

            @Override
            public void onBluetoothOn() {
                if (btConnectionCallBack != null) {
                    btConnectionCallBack.onBluetoothOn();
                }
                if (uiConnectionCallBack != null) {
                    uiConnectionCallBack.onBluetoothOn();
                }
            }

            @Override
            public void onBluetoothTurningOff() {
                if (btConnectionCallBack != null) {
                    btConnectionCallBack.onBluetoothTurningOff();
                }
                if (uiConnectionCallBack != null) {
                    uiConnectionCallBack.onBluetoothTurningOff();
                }
            }

            @Override
            public void onBluetoothOff() {
                if (btConnectionCallBack != null) {
                    btConnectionCallBack.onBluetoothOff();
                }
                if (uiConnectionCallBack != null) {
                    uiConnectionCallBack.onBluetoothOff();
                }
            }

            @Override
            public void onUserDeniedActivation() {
                if (btConnectionCallBack != null) {
                    btConnectionCallBack.onUserDeniedActivation();
                }
                if (uiConnectionCallBack != null) {
                    uiConnectionCallBack.onUserDeniedActivation();
                }
            }
        });

        bluetooth.setDiscoveryCallback(new DiscoveryCallback() {
            @Override
            public void onDiscoveryStarted() {
                if (discoveringCallBack != null) {
                    discoveringCallBack.onDiscoveryStarted();
                }
            }

            @Override
            public void onDiscoveryFinished() {
                if (discoveringCallBack != null) {
                    discoveringCallBack.onDiscoveryFinished();
                }
            }

            @Override
            public void onDeviceFound(BluetoothDevice device) {
                if (discoveringCallBack != null) {
                    discoveringCallBack.onDeviceFound(device);
                }
            }

            @Override
            public void onDevicePaired(BluetoothDevice device) {
                if (discoveringCallBack != null) {
                    discoveringCallBack.onDevicePaired(device);
                }
            }

            @Override
            public void onDeviceUnpaired(BluetoothDevice device) {
                if (discoveringCallBack != null) {
                    discoveringCallBack.onDeviceUnpaired(device);
                }
            }

            @Override
            public void onError(int code) {
                // Discovery errors go to the model-specific reading through notifyError rather
                // than to the discovery listener.
                notifyError(code);
            }
        });
    }

    /**
     * @param s string to convert
     * @return byte array
     */
    public byte[] hexStringToByteArray(String s) {
        // Turns each pair of hex digits into one byte, high digit first. For example, "0A1F" gives
        // {0x0A, 0x1F}. An odd-length string makes charAt(i + 1) throw, and a null string throws
        // as well. Both are caught, logged through onErrorLog, and give null.
        byte[] b;
        try {
            int len = s.length();
            b = new byte[len / 2];
            for (int i = 0; i < len; i += 2) {
                b[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4) + Character.digit(s.charAt(i + 1), 16));
            }
        } catch (Exception e) {
            notifyErrorLog(e.getMessage());
            e.printStackTrace();
            return null;
        }
        return b;
    }

    private void notifyErrorLog(String details) {
        btCallback.onErrorLog(details);
    }

    /**
     * Forwards to the constructor's callback only. No registered listener gets this.
     */
    private void notifyAdditionalInfoReceived(String dev_id, HashMap<String, String> info, String typeCode, String frame, int status) {
        btCallback.onAdditionalInfoReceived(dev_id, info, typeCode, frame, status);
    }

    public void registerBtConnectionCallback(WalkByBluetoothConnectionCallBack walkByBluetoothConnectionCallBack) {
        this.btConnectionCallBack = walkByBluetoothConnectionCallBack;
    }

    public void unregisterBtConnectionCallback() {
        this.btConnectionCallBack = null;
    }

    public void registerUiConnectionCallback(WalkByBluetoothConnectionCallBack walkByBluetoothConnectionCallBack) {
        this.uiConnectionCallBack = walkByBluetoothConnectionCallBack;
    }

    public void unregisterUiConnectionCallback() {
        this.uiConnectionCallBack = null;
    }

    public void registerFragment3LettureCallback(WalkByBluetoothCallBack walkByBluetoothCallBack) {
        this.fragment3LettureCallBack = walkByBluetoothCallBack;
    }

    public void unregisterFragment3LettureCallback() {
        this.fragment3LettureCallBack = null;
    }

    public void registerDiscoveringCallBack(WalkByBluetoothDiscoveringCallBack discoveringCallBack) {
        this.discoveringCallBack = discoveringCallBack;
    }

    public void unregisterDiscoveringCallback() {
        this.discoveringCallBack = null;
    }

    /**
     * When the adapter is off it only shows the system enable dialog and returns false, without
     * scanning. The caller has to call it again once Bluetooth is on.
     */
    public boolean enable(Activity activity) {
        if (!bluetooth.isEnabled()) {
            bluetooth.showEnableDialog(activity);
            return false;
        } else {
            startScanning();
            return true;
        }
    }

    public void start() {
        bluetooth.onStart();
    }

    public void stop() {
        bluetooth.onStop();
    }

    /**
     * Acts as a toggle: if a link is already up on the chosen path, it disconnects instead of
     * connecting. Devices whose name contains "Arrow" use the bluetooth library. All others,
     * including devices with no name, go through btReading.
     */
    public void connect(BluetoothDevice device) {
        if (device.getName() != null && device.getName().contains("Arrow")) {
            if (bluetooth.isConnected()) {
                bluetooth.disconnect();
            } else {
                bluetooth.connectToDevice(device);
            }
        } else {
            if (btReading.isConnected()) {
                btReading.disconnect();
            } else {
                btReading.connect(device);
            }
        }
    }

    public void startScanning() {
        bluetooth.startScanning();
    }

    public void pairDevice(BluetoothDevice device) {
        bluetooth.pair(device);
    }

    public void stopScanning() {
        bluetooth.stopScanning();
    }

    public List<BluetoothDevice> getPairedDevices() {
        return bluetooth.getPairedDevices();
    }

    public void disconnect() {
        try {
            // An Arrow device is connected through the bluetooth object, as in connect().
            if (bluetooth != null && bluetooth.isConnected())
                bluetooth.disconnect();
            else
                btReading.disconnect();
        } catch (Exception e) {
            // Any exception here, such as btReading being null, is reported as a log message and
            // not thrown.
            notifyErrorLog("Bluetooth or Socket NULL on device disconnect");
        }
    }

    /**
     * Replaces the whole key map. An odd-length ID is also stored with a leading zero, so "12345"
     * maps under both "12345" and "012345". A key that fails to convert is stored as null. The
     * finished map is used for Arrow decoding and is also given to btReading.
     */
    public void setEncryptionKeys(Map<String, String> deviceIDWithKey) {
        this.encryptionKey = new HashMap<>();
        for (Map.Entry<String, String> device : deviceIDWithKey.entrySet()) {
            String deviceID = device.getKey();
            String key = device.getValue();
            this.encryptionKey.put(deviceID, hexStringToByteArray(key));

            try {
                if (deviceID.length() % 2 != 0) {
                    deviceID = "0" + deviceID;
                    this.encryptionKey.put(deviceID, hexStringToByteArray(key));
                }

            } catch (Exception e) {
                e.printStackTrace();
                notifyErrorLog(e.getMessage());
            }
        }

        btReading.setEncryptionKeys(this.encryptionKey);
    }

    /**
     * After this, Arrow frames are decoded with a null key map.
     */
    public void deleteEncryptionKeys() {
        encryptionKey = null;
        btReading.deleteEncryptionKeys();
    }

    /**
     * Reports only btReading's connection state.
     */
    public boolean bluetoothConnected() {
        return btReading.isConnected();
    }

    public boolean bluetoothOn() {
        return bluetooth.isEnabled();
    }

    @Override
    public void hexArrived(String hexString) { }

    @Override
    public void onDecryptionError(String message) {
        notifyErrorLog(message);
    }

    /**
     * Called from the Arrow onMessage path after a successful decode, and open to outside callers
     * as part of BTCallback. The frame is always sent to the sniffer before the readings are
     * extracted.
     */
    @Override
    public void messageSaving(WMBusMessage w, String frame) {
        Log.i(radioModel.name(), w.toString());
        String devID = w.getSecondaryAddress().getDeviceId().toString();
        String typeCode = w.getSecondaryAddress().getManufacturerId();
        // Decoded frames reach the sniffer too, not only those that fail to decode.
        sniffer(frame, devID, typeCode);

        try {
            List<WalkByModel> lettureList = new ArrayList<>();
            HashMap<String, String> mapReadingInfo = new HashMap<>();

            mapReadingInfo.put("DEVICE_VERSION", String.valueOf(w.getSecondaryAddress().getVersion()));
            // Only the first VOLUME record becomes a reading, using its scaled value. Every record
            // also goes into the info map under its description name, so a later record with the
            // same description overwrites an earlier one. A null value is stored as the text
            // "NULL".
            for (DataRecord dataRecord : w.getVariableDataResponse().getDataRecords()) {
                if (dataRecord.getDescription() == DataRecord.Description.VOLUME) {
                    if (lettureList.isEmpty()) {
                        lettureList.add(new WalkByModel(typeCode, devID, dataRecord.getScaledDataValue().toString()));
                    }
                }

                if (dataRecord.getDataValue() != null) {
                    mapReadingInfo.put(dataRecord.getDescription().name(), dataRecord.getDataValue().toString());
                } else {
                    mapReadingInfo.put(dataRecord.getDescription().name(), "NULL");
                }
            }

            // Frames with no VOLUME record send neither readings nor extra info, and only reach
            // the sniffer.
            if (!lettureList.isEmpty()) {
                notifyOnMessageReceived(lettureList, frame);
                if (!mapReadingInfo.isEmpty()) {
                    notifyAdditionalInfoReceived(devID, mapReadingInfo, typeCode, frame, w.getVariableDataResponse().getStatus());
                }
            }
        } catch (Exception e) {
            // Any failure while reading the records is reported with the device ID, and nothing
            // more is sent for that frame.
            e.printStackTrace();
            notifyErrorLog("Device ID: " + devID + " Error: " + e.getMessage());
        }
    }

    @Override
    public void sniffer(String frame, String deviceID, String typeCode) {
        btCallback.sniffer(frame, deviceID, typeCode);
        if (statisticsActivityCallback != null) {
            statisticsActivityCallback.snifferNotify();
        }
    }

    /**
     * The constructor's callback always gets the readings. The Fragment3Letture listener gets them
     * too when one is registered.
     */
    private void notifyOnMessageReceived(List<WalkByModel> models, String frame) {
        btCallback.onMessageReceived(models, frame);
        if (fragment3LettureCallBack != null) {
            fragment3LettureCallBack.onMessageReceived(models, frame);
        }
    }

    @Override
    public void errorLog(String details) {
        notifyErrorLog(details);
    }

    @Override
    public void deviceDisconnected(BluetoothDevice device, String message) {
        if (btConnectionCallBack != null) {
            btConnectionCallBack.onDeviceDisconnected(device, message);
        }
        if (uiConnectionCallBack != null) {
            uiConnectionCallBack.onDeviceDisconnected(device, message);
        }
    }

    @Override
    public void deviceConnected(BluetoothDevice device) {
        if (btConnectionCallBack != null) {
            btConnectionCallBack.onDeviceConnected(device);
        }
        if (uiConnectionCallBack != null) {
            uiConnectionCallBack.onDeviceConnected(device);
        }
    }

    @Override
    public void connectionError(BluetoothDevice device, String message) {
        if (btConnectionCallBack != null) {
            btConnectionCallBack.onConnectionError(device, message);
        }
        if (uiConnectionCallBack != null) {
            uiConnectionCallBack.onConnectionError(device, message);
        }
    }

    @Override
    public void notifyError(int code) {
        btReading.notifyError(code);
    }

    /**
     * Only one statistics listener is kept, so registering a new one replaces the previous one.
     */
    public void registerCallbackStatisticsActivity(SnifferCallback snifferCallback) {
        this.statisticsActivityCallback = snifferCallback;
    }

    public void unregisterCallbackStatisticsActivity() {
        this.statisticsActivityCallback = null;
    }
}
