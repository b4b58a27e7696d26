package it.fenletec.wmbus;

/**
 * Upper-case hex without separators, as the receivers' code compares it ("4000", "FF", "1668").
 */
public class HexUtils {

    private HexUtils() {
    }

    public static String bytesToHex(byte[] bytes) {
        return org.openmuc.jmbus.HexUtils.bytesToHex(bytes);
    }

    public static byte[] hexToBytes(String hex) {
        return org.openmuc.jmbus.HexUtils.hexToBytes(hex);
    }

    /** "10 82 03": two digits per byte, one space between bytes. */
    public static String bytesToHexWithSpaces(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            if (sb.length() > 0) {
                sb.append(' ');
            }
            sb.append(bytesToHex(new byte[]{b}));
        }
        return sb.toString();
    }
}
