/*
 * Builds wireless M-Bus frames with RadioFrames and decodes them through WMBusMessage for the
 * MBWBLUE receiver model. It checks the link-layer address, payload decryption with the key stored
 * for the meter serial and the scaled data records. It also checks the failures for a wrong key, a
 * missing key and a truncated frame. WMBusMessage.decode reads the header at once, and the payload
 * is decoded only by getVariableDataResponse().decode(), where key problems surface. Decryption
 * errors reach a per-test list through a callback.
 */
package it.fenletec.gea5.radio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import it.fenletec.wmbus.DataRecord;
import it.fenletec.wmbus.DecodingException;
import it.fenletec.wmbus.HexUtils;
import it.fenletec.wmbus.WMBusMessage;
import it.fenletec.wmbus.config.RadioModel;

/** The decoder rules the walk-by jobs rest on. */
public class RadioDecoderTest {

    /**
     * Used to encrypt frames and, unless a test supplies another key, to decrypt them.
     */
    private static final String KEY = "000102030405060708090A0B0C0D0E0F";

    /**
     * JUnit creates a new instance for each test, so this list starts empty every time.
     */
    private final List<String> decryptionErrors = new ArrayList<>();

    /**
     * Decodes with at most one key, stored under serial 12345678. A null keyHex leaves the key map
     * empty.
     */
    private WMBusMessage decode(byte[] frame, String keyHex) throws DecodingException {
        Map<String, byte[]> keys = new HashMap<>();
        if (keyHex != null) {
            keys.put("12345678", HexUtils.hexToBytes(keyHex));
        }
        // Each decryption error message is added to decryptionErrors.
        return WMBusMessage.decode(frame, null, keys, RadioModel.MBWBLUE, decryptionErrors::add);
    }

    @Test
    public void linkLayerFieldsGiveManufacturerSerialVersionAndStatus() throws Exception {
        // Unencrypted frame for serial 00345678 with status 0x04. The status is read from the
        // variable data response, so the payload is decoded first.
        WMBusMessage message = decode(RadioFrames.meterFrame("00345678", "ABC", 0x04, null, RadioFrames.records("00000001", 0)), null);
        message.getVariableDataResponse().decode();

        assertEquals("ABC", message.getSecondaryAddress().getManufacturerId());
        assertEquals("00345678", message.getSecondaryAddress().getDeviceId().toString());
        assertEquals(1, message.getSecondaryAddress().getVersion());
        assertEquals(0x04, message.getVariableDataResponse().getStatus());
    }

    @Test
    public void payloadIsDecryptedWithTheKeyOfTheSerial() throws Exception {
        // Encrypted with KEY and decrypted with the key stored for serial 12345678, which is this
        // frame's device id.
        WMBusMessage message = decode(RadioFrames.meterFrame("12345678", "ABC", 0, KEY, RadioFrames.records("12345678", 4)), KEY);
        message.getVariableDataResponse().decode();

        DataRecord volume = message.getVariableDataResponse().getDataRecords().get(0);
        assertEquals(DataRecord.Description.VOLUME, volume.getDescription());
        // The raw volume 12345678 reads as 12345.678, with three decimal places.
        assertEquals(12345.678, volume.getScaledDataValue(), 1e-9);
        assertTrue(decryptionErrors.isEmpty());
    }

    @Test
    public void dataRecordsGiveScaledVolumeAndDecimalErrorFlags() throws Exception {
        WMBusMessage message = decode(RadioFrames.meterFrame("12345678", "ABC", 0, null, RadioFrames.records("00012345", 0x0104)), null);
        message.getVariableDataResponse().decode();
        List<DataRecord> records = message.getVariableDataResponse().getDataRecords();

        // The raw value 00012345 scales to 12.345, and the flags 0x0104 come back as the decimal
        // 260 (1 × 256 + 4).
        assertEquals("12.345", records.get(0).getScaledDataValue().toString());
        assertEquals(DataRecord.Description.ERROR_FLAGS, records.get(1).getDescription());
        assertEquals("260", records.get(1).getDataValue().toString());
    }

    @Test
    public void wrongKeyReportsTheDecryptionError() throws Exception {
        // The frame is encrypted with KEY but decrypted with a key that differs in its first byte.
        WMBusMessage message = decode(RadioFrames.meterFrame("12345678", "ABC", 0, KEY, RadioFrames.records("12345678", 0)),
                "FF0102030405060708090A0B0C0D0E0F");
        try {
            message.getVariableDataResponse().decode();
            fail();
        } catch (DecodingException expected) {
            // Payload decoding throws and reports exactly one decryption error, which names the
            // serial.
            assertEquals(1, decryptionErrors.size());
            assertTrue(decryptionErrors.get(0), decryptionErrors.get(0).contains("12345678"));
        }
    }

    @Test
    public void withoutKeyTheHeaderStillDecodesButNotThePayload() throws Exception {
        WMBusMessage message = decode(RadioFrames.meterFrame("12345678", "ABC", 0, KEY, RadioFrames.records("12345678", 0)), null);
        // Without a key, the header, including the device id, still decodes.
        assertEquals("12345678", message.getSecondaryAddress().getDeviceId().toString());
        try {
            message.getVariableDataResponse().decode();
            fail();
        } catch (DecodingException expected) {
            // A missing key makes payload decoding throw but is not reported as a decryption
            // error.
            assertTrue(decryptionErrors.isEmpty());
        }
    }

    @Test
    public void frameShorterThanItsLengthFieldIsRejected() throws Exception {
        byte[] frame = RadioFrames.meterFrame("12345678", "ABC", 0, KEY, RadioFrames.records("12345678", 0));
        try {
            // Dropping the last byte leaves the frame shorter than its length field says, and 5
            // bytes are too short as well. Both fail in decode itself, before any payload work.
            decode(Arrays.copyOf(frame, frame.length - 1), KEY);
            fail();
        } catch (DecodingException expected) {
            assertTrue(expected.getMessage().startsWith("Frame too short"));
        }
        try {
            decode(Arrays.copyOf(frame, 5), KEY);
            fail();
        } catch (DecodingException expected) {
            assertTrue(expected.getMessage().startsWith("Frame too short"));
        }
    }

    @Test
    public void cleanMessageIsTheFrameInsideTheReceiverReply() throws Exception {
        byte[] frame = RadioFrames.meterFrame("12345678", "ABC", 0, KEY, RadioFrames.records("12345678", 0));

        // getMessageClean takes the meter frame out of the receiver's data reply, and a bare frame
        // comes back unchanged.
        assertArrayEquals(frame, WMBusMessage.getMessageClean(RadioFrames.mbwDataReply(frame)));
        assertArrayEquals(frame, WMBusMessage.getMessageClean(frame));
    }
}
