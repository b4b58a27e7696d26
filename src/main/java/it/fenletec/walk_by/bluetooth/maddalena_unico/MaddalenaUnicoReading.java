/*
 * Rebuilds length-prefixed messages from a stream of hex chunks. Chunks are appended to
 * totalMessage, and nothing is parsed until the start marker has been seen and stripped. After
 * that the buffer is split on the separator 1668. Each piece whose length matches its leading
 * length byte goes to decryptMessage, and an incomplete piece is kept for later chunks to
 * complete.
 */
package it.fenletec.walk_by.bluetooth.maddalena_unico;

import android.bluetooth.BluetoothDevice;
import android.util.Log;

import it.fenletec.walk_by.bluetooth.BTCallback;
import it.fenletec.walk_by.bluetooth.BTReading;
import it.fenletec.walk_by.bluetooth.BTService;
import it.fenletec.wmbus.HexUtils;
import it.fenletec.wmbus.config.RadioModel;

public class MaddalenaUnicoReading extends BTReading {

    private static final String START_STREAMING = "";
    private boolean isStreamingStarted = false;
    private String totalMessage = "";

    public MaddalenaUnicoReading(BTCallback callback, RadioModel radioModel) {
        super(radioModel, callback);
    }

    @Override
    public void hexArrived(String hex) {
        Log.i("DATA", hex);
        totalMessage += hex;
        // The flag is tested again after the call because checkStartStream may set it, which lets
        // the chunk that completes the marker be parsed at once.
        if (!isStreamingStarted) totalMessage = checkStartStream(totalMessage);
        if (!isStreamingStarted) return;

        try {
            // The separator text is removed by the split, so each piece starts with its own length
            // byte.
            String[] split = totalMessage.split("1668");
            // Only an incomplete last message stays in the buffer for the next chunk.
            totalMessage = "";
            for (String message : split) {
                int messageLength = getMessageLength(message);
                if (message.length() == messageLength) {
                    decryptMessage(message);
                } else {
                    totalMessage = message;
                }
            }
        } catch (Exception e) {
            errorLog(e.getMessage());
            e.printStackTrace();
        }
    }


    /**
     * Gives the expected size in hex characters: the first byte is the payload length, plus one
     * for the length byte itself, times two digits per byte. For example, a piece starting 0A
     * gives (10 + 1) × 2 = 22; null or inputs under two characters give 0.
     */
    private int getMessageLength(String total) {
        int len = 0;

        if (total != null && total.length() >= 2) {
            byte[] totalBytes = HexUtils.hexToBytes(total);
            int lengthPayload = Integer.parseInt(HexUtils.bytesToHex(new byte[]{totalBytes[0]}), 16);
            len = lengthPayload + 1;
        }
        return len * 2;
    }

    private String checkStartStream(String s) {
        try {
            // More than 24 hex characters must be buffered before the marker is tested; shorter
            // buffers come back unchanged and wait for more data.
            if (s.length() > 24 && s.startsWith(START_STREAMING)) {
                Log.i("UNICO", "Stream started");
                s = s.replace(START_STREAMING, "");
                isStreamingStarted = true;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return s;
    }

    @Override
    protected BTService createBtService(BluetoothDevice device, RadioModel radioModel) {
        return new MaddalenaUnicoBTService(device, radioModel.name());
    }

    @Override
    protected String removeSuffix(String hexMessage) {
        return hexMessage;
    }

    @Override
    protected void resetCommunications() {
    }
}
