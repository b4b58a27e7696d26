/*
 * Reading side for this device: it builds the matching MaddalenaArrowCollectBTService and, in
 * removeSuffix, turns escaped byte pairs in received hex back into plain bytes. Chunks passed to
 * hexArrived and sniffer are not processed in this class.
 */
package it.fenletec.walk_by.bluetooth.maddalena_arrow;

import android.bluetooth.BluetoothDevice;
import android.util.Log;

import it.fenletec.walk_by.bluetooth.BTCallback;
import it.fenletec.walk_by.bluetooth.BTReading;
import it.fenletec.walk_by.bluetooth.BTService;
import it.fenletec.wmbus.HexUtils;
import it.fenletec.wmbus.config.RadioModel;

public class MaddalenaArrowCollectReading extends BTReading {

    private boolean communicationStarted = false;
    private static final String START_COMMUNICATION = "";

    public MaddalenaArrowCollectReading(BTCallback callback, RadioModel radioModel) {
        super(radioModel, callback);
    }

    @Override
    public void hexArrived(String hex) {
    }

    @Override
    protected String removeSuffix(String hexMessage) {
        // Rewriting the hex as space-separated pairs makes the patterns below match only on byte
        // boundaries: bytes 31 08 2F give "31082F", which contains "1082", but the spaced "31 08
        // 2F" does not contain "10 82".
        hexMessage = HexUtils.bytesToHexWithSpaces(HexUtils.hexToBytes(hexMessage));

        // An escape byte 0x10 is followed by the real byte with bit 0x80 set, so 10 82 becomes 02,
        // 10 83 becomes 03 and 10 90 becomes 10. The spaces are then dropped to give plain hex
        // again.
        return hexMessage.replaceAll("10 82", "02")
                .replaceAll("10 83", "03")
                .replaceAll("10 90", "10")
                .replace(" ", "")
                .replaceAll("", "");
    }

    private boolean isEmptyData(String hex) {
        if (hex.contains("")) {
            return true;
        }
        return false;
    }

    private boolean checkCommunicationStarted(String hex) {
        if (hex.contains(START_COMMUNICATION)) {
            Log.i("ARROW", "Communication started");
            communicationStarted = true;
            ((MaddalenaArrowCollectBTService) btService).beginDataRead();
            return true;
        }
        return false;
    }

    @Override
    protected void resetCommunications() {
        communicationStarted = false;
    }

    @Override
    protected BTService createBtService(BluetoothDevice device, RadioModel radioModel) {
        return new MaddalenaArrowCollectBTService(device, radioModel.name());
    }

    @Override
    public void sniffer(String hexMessage, String deviceId, String manufacturer) {
    }
}
