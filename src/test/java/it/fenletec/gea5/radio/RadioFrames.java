package it.fenletec.gea5.radio;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import it.fenletec.wmbus.HexUtils;

/**
 * Bytes for the radio tests: wireless M-Bus frames as a meter sends them (EN 13757-4 link layer
 * without block CRCs, EN 13757-3 short header, AES-128-CBC mode 5) and the MBW Blue replies that
 * MbwblueReading accepts. The reply prefix is blanked in the code (startsWith("")), so its first
 * two bytes here are 00 00; byte 2 is the length and byte 3 the command, like the commands the
 * app sends (01 FE LEN CMD ... CRC CRC).
 */
final class RadioFrames {

    static final int ACCESS_NUMBER = 0x5A;

    private RadioFrames() {
    }

    /** Volume in litres, 8-digit BCD (DIF 0C, VIF 13), then error flags (DIF 02, VIF FD 17). */
    static String records(String litres8Digits, int errorFlags) {
        return "0C13" + reverseHex(litres8Digits) + "02FD17" + String.format("%02X%02X", errorFlags & 0xFF, errorFlags >> 8);
    }

    /** A water meter frame, C=44 SND_NR, CI=7A; encrypted with keyHex, or plain when keyHex is null. */
    static byte[] meterFrame(String serial, String manufacturer, int status, String keyHex, String recordsHex) throws Exception {
        byte[] header = HexUtils.hexToBytes("44" + manufacturerField(manufacturer) + reverseHex(serial) + "0107");
        byte[] plain = HexUtils.hexToBytes("2F2F" + recordsHex);
        int blocks = (plain.length + 15) / 16;
        byte[] payload = new byte[blocks * 16];
        Arrays.fill(payload, (byte) 0x2F);
        System.arraycopy(plain, 0, payload, 0, plain.length);
        String configuration = "0000";
        if (keyHex != null) {
            configuration = String.format("%02X05", blocks << 4);
            byte[] iv = new byte[16];
            System.arraycopy(header, 1, iv, 0, 8);
            Arrays.fill(iv, 8, 16, (byte) ACCESS_NUMBER);
            Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(HexUtils.hexToBytes(keyHex), "AES"), new IvParameterSpec(iv));
            payload = cipher.doFinal(payload);
        }
        ByteArrayOutputStream frame = new ByteArrayOutputStream();
        frame.write(0);
        frame.write(header);
        frame.write(HexUtils.hexToBytes(String.format("7A%02X%02X", ACCESS_NUMBER, status) + configuration));
        frame.write(payload);
        byte[] bytes = frame.toByteArray();
        bytes[0] = (byte) (bytes.length - 1);
        return bytes;
    }

    /** Reply to the device info command: version "1.234", device type 0x50 (not gen3). */
    static byte[] mbwDeviceInfoReply() {
        return HexUtils.hexToBytes("00000B09" + "31323334" + "50" + "0000");
    }

    /** Reply to the receiver mode command: 7 bytes. */
    static byte[] mbwReceiverModeReply() {
        return HexUtils.hexToBytes("00000715000000");
    }

    /** Reply to a data request (not gen3): 255 bytes, command 10, the frame, then FF. */
    static byte[] mbwDataReply(byte[] frame) {
        byte[] reply = new byte[255];
        Arrays.fill(reply, (byte) 0xFF);
        reply[0] = 0;
        reply[1] = 0;
        reply[3] = 0x10;
        System.arraycopy(frame, 0, reply, 4, frame.length);
        return reply;
    }

    private static String manufacturerField(String letters) {
        int m = ((letters.charAt(0) - 64) << 10) | ((letters.charAt(1) - 64) << 5) | (letters.charAt(2) - 64);
        return String.format("%02X%02X", m & 0xFF, m >> 8);
    }

    private static String reverseHex(String digits) {
        StringBuilder sb = new StringBuilder();
        for (int i = digits.length() - 2; i >= 0; i -= 2) {
            sb.append(digits, i, i + 2);
        }
        return sb.toString();
    }
}
