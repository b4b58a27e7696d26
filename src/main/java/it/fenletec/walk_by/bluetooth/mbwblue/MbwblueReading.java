/*
 * Runs the reading side of the start-up handshake as a state machine over received hex messages.
 * First comes the 11-byte firmware info reply, which sets fwVersion, devType and gen3 and asks the
 * service for receiver mode. Next comes a 7-byte acknowledgement, which starts polling. After that
 * each message is checked as a data frame and passed to decryptMessage. A message that fails
 * either of the first two checks is logged as an error.
 */
package it.fenletec.walk_by.bluetooth.mbwblue;

import android.bluetooth.BluetoothDevice;
import android.util.Log;

import it.fenletec.walk_by.bluetooth.BTCallback;
import it.fenletec.walk_by.bluetooth.BTReading;
import it.fenletec.walk_by.bluetooth.BTService;
import it.fenletec.wmbus.HexUtils;
import it.fenletec.wmbus.config.RadioModel;

public class MbwblueReading extends BTReading {

    private boolean fwInfoReceived = false;
    public String fwVersion;
    public String devType;
    private boolean receiverModeSent = false;
    public boolean gen3;


    public MbwblueReading(BTCallback callback, RadioModel radioModel) {
        super(radioModel, callback);
    }

    @Override
    public void hexArrived(String hex) {
        if (!fwInfoReceived) {
            if (!checkFWInfoReceived(hex)) errorLog("Unexpected or corrupted message");
            return;
        }
        if (!receiverModeSent) {
            if (!checkReceiverModeReceived(hex)) errorLog("Unexpected or corrupted message");
            return;
        }
        receiveData(hex);
    }

    private void receiveData(String hex) {
        try {
            // Data frames must be 296 bytes (592 hex characters) with 40 00 at byte 3 for gen3, or
            // 255 bytes (510) with 10 at byte 3 and byte 4 not FF otherwise. Other frames are
            // dropped silently.
            if (gen3) {
                if (hex.length() != 592 || !hex.startsWith("") || !hex.startsWith("4000", 6))
                    return;
            } else {
                if (hex.length() != 510 || !hex.startsWith("") || !hex.startsWith("10", 6) || hex.startsWith("FF", 8))
                    return;
            }
            decryptMessage(hex);
        } catch (Exception e) {
            errorLog(e.getMessage());
            e.printStackTrace();
        }
    }

    private boolean checkFWInfoReceived(String hex) {

        try {
            if (hex.length() != 22 || !hex.startsWith("")) return false;
            byte[] fwInfo = HexUtils.hexToBytes(hex);
            // Bytes 4 to 7 are read as characters with a dot after the first, so bytes '1', '2',
            // '0', '3' give "1.203".
            char[] fwChars = {(char) fwInfo[4], '.', (char) fwInfo[5], (char) fwInfo[6], (char) fwInfo[7]};
            fwVersion = String.valueOf(fwChars);
            // Codes 0x50, 0x51, 0x54 and 0x55 leave gen3 false, while 0x58 and 0x59 set it true.
            // Any other code leaves devType and gen3 as they were.
            switch (fwInfo[8]) {
                case 0x50:
                    devType = "";
                    gen3 = false;
                    break;
                case 0x51:
                    devType = "";
                    gen3 = false;
                    break;
                case 0x54:
                    devType = "";
                    gen3 = false;
                    break;
                case 0x55:
                    devType = "";
                    gen3 = false;
                    break;
                case 0x58:
                    devType = "";
                    gen3 = true;
                    break;
                case 0x59:
                    devType = "";
                    gen3 = true;
                    break;
                default:
                    break;
            }
            ((MbwblueBTService) btService).setupGen3(gen3);
            Log.i("", "Device Type: " + devType + "; Gen 3: " + (gen3 ? "yes" : "") + "; FW version: " + fwVersion + ";");
            fwInfoReceived = true;
            ((MbwblueBTService) btService).sendReceiverMode();

        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }

        return true;
    }

    private boolean checkReceiverModeReceived(String hex) {
        // Any 7-byte reply counts as the acknowledgement; its content is not checked.
        if (hex.length() != 14) return false;
        receiverModeSent = true;
        ((MbwblueBTService) btService).beginDataRead();
        return true;
    }

    @Override
    protected String removeSuffix(String hexMessage) {
        return hexMessage.replace("", "");
    }

    @Override
    protected void resetCommunications() {
        // Clearing both flags makes the next message be handled as firmware info again. gen3,
        // fwVersion and devType keep their last values until that reply replaces them.
        this.fwInfoReceived = false;
        this.receiverModeSent = false;
    }

    @Override
    protected BTService createBtService(BluetoothDevice device, RadioModel radioModel) {
        return new MbwblueBTService(device, radioModel.name());
    }
}
