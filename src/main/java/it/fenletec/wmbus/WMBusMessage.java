package it.fenletec.wmbus;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.openmuc.jmbus.SecondaryAddress;
import org.openmuc.jmbus.VariableDataStructure;

import it.fenletec.wmbus.callback.DecryptionLogCallback;
import it.fenletec.wmbus.config.RadioModel;

/**
 * A wireless M-Bus frame (EN 13757-4 link layer without block CRCs):
 * L C M M A A A A V T CI ..., where L counts the bytes after itself.
 * The link layer and the application layer (EN 13757-3: CI field, short/long header, AES-128-CBC
 * with the IV from M-field, address and access number, DIF/VIF data records) are decoded by jMBus;
 * this class adds what the receivers' code needs around it: locating the frame in a receiver
 * buffer, keys by radio serial, and the decryption error report.
 */
public class WMBusMessage {

    /** L, C, M(2), A(6) and the CI field. */
    private static final int MIN_FRAME_LENGTH = 11;

    private final byte[] buffer;
    private final Integer rssi;
    private final int controlField;
    private final SecondaryAddress secondaryAddress;
    private final VariableDataResponse variableDataResponse;

    private WMBusMessage(byte[] buffer, Integer rssi, int controlField, SecondaryAddress secondaryAddress,
                         VariableDataResponse variableDataResponse) {
        this.buffer = buffer;
        this.rssi = rssi;
        this.controlField = controlField;
        this.secondaryAddress = secondaryAddress;
        this.variableDataResponse = variableDataResponse;
    }

    /**
     * Returns the link-layer frame held in a receiver buffer: the buffer itself when it is exactly
     * one frame, else the first L+1 bytes that start with a plausible frame header (L fits in the
     * buffer, C is a frame a meter sends, the M-field is three letters). A buffer with no such
     * header is returned as it is.
     */
    public static byte[] getMessageClean(byte[] data) {
        if (data.length >= MIN_FRAME_LENGTH && (data[0] & 0xFF) + 1 == data.length) {
            return data;
        }
        for (int i = 0; i + MIN_FRAME_LENGTH <= data.length; i++) {
            int length = data[i] & 0xFF;
            if (length + 1 >= MIN_FRAME_LENGTH && i + length + 1 <= data.length
                    && isMeterControlField(data[i + 1] & 0xFF)
                    && isManufacturerField((data[i + 2] & 0xFF) | ((data[i + 3] & 0xFF) << 8))) {
                return Arrays.copyOfRange(data, i, i + length + 1);
            }
        }
        return data;
    }

    /** SND_NR, SND_IR, ACC_NR, ACC_DMD, RSP_UD (EN 13757-4 C-field). */
    private static boolean isMeterControlField(int c) {
        return c == 0x44 || c == 0x46 || c == 0x47 || c == 0x48 || c == 0x08;
    }

    /** Three letters A-Z of 5 bits each, top bit clear (EN 13757-3 manufacturer code). */
    private static boolean isManufacturerField(int m) {
        if ((m & 0x8000) != 0) {
            return false;
        }
        for (int shift = 0; shift <= 10; shift += 5) {
            int letter = (m >> shift) & 0x1F;
            if (letter < 1 || letter > 26) {
                return false;
            }
        }
        return true;
    }

    /**
     * Decodes the link layer; the application layer is decoded by getVariableDataResponse().decode().
     * keyMap holds the AES keys by radio serial (the 8-digit device id) and may be null. The frames
     * of every receiver model reach this method already cut to the link-layer frame.
     */
    public static WMBusMessage decode(byte[] buffer, Integer rssi, Map<String, byte[]> keyMap, RadioModel radioModel,
                                      DecryptionLogCallback decryptionLogCallback) throws DecodingException {
        if (buffer.length < MIN_FRAME_LENGTH) {
            throw new DecodingException("Frame too short: " + buffer.length + " bytes");
        }
        int length = buffer[0] & 0xFF;
        if (length > buffer.length - 1) {
            throw new DecodingException("Frame too short: " + buffer.length + " bytes, length field " + length);
        }
        if (length + 1 < MIN_FRAME_LENGTH) {
            throw new DecodingException("Length field too small: " + length);
        }
        int controlField = buffer[1] & 0xFF;
        SecondaryAddress secondaryAddress = SecondaryAddress.newFromWMBusHeader(buffer, 2);

        byte[] key = keyMap == null ? null : keyMap.get(secondaryAddress.getDeviceId().toString());
        Map<SecondaryAddress, byte[]> keys = new HashMap<>();
        if (key != null) {
            keys.put(secondaryAddress, key);
        }
        VariableDataStructure vds = new VariableDataStructure(buffer, 10, length - 9, secondaryAddress, keys);
        return new WMBusMessage(buffer, rssi, controlField, secondaryAddress,
                new VariableDataResponse(vds, key != null, decryptionLogCallback));
    }

    public SecondaryAddress getSecondaryAddress() {
        return secondaryAddress;
    }

    public VariableDataResponse getVariableDataResponse() {
        return variableDataResponse;
    }

    @Override
    public String toString() {
        return "control field: " + String.format("0x%02X", controlField)
                + ", secondary address: {" + secondaryAddress + "}"
                + (rssi == null ? "" : ", rssi: " + rssi)
                + ", frame: " + HexUtils.bytesToHex(buffer)
                + "\n" + variableDataResponse;
    }
}
