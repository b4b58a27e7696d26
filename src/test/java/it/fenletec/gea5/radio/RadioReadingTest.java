/*
 * Each test connects through the walk_by button, builds a meter frame with RadioFrames, sends it
 * as one MBW Blue data reply and polls a condition until the frame has been handled, then checks
 * the database, the broadcasts and the log. The stored reading is id 7 with serial SERIAL and key
 * KEY. A frame with that serial and key updates it and broadcasts. A frame with another serial
 * only adds a Sniffer row. A frame under another key only logs the decryption error. The condition
 * passed to receiveFrame is what keeps the asserts from running before the handling.
 */
package it.fenletec.gea5.radio;

import com.activeandroid.query.Select;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import it.fenletec.gea5.R;
import it.fenletec.gea5.activities.statistics.StatisticsActivity;
import it.fenletec.gea5.db.ReadingsDAO;
import it.fenletec.gea5.db.entities.Lettura;
import it.fenletec.gea5.db.entities.LetturaRilevazione;
import it.fenletec.gea5.db.entities.RadioDato;
import it.fenletec.gea5.db.entities.Sniffer;
import it.fenletec.wmbus.HexUtils;

import static it.fenletec.gea5.TestDevice.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Jobs 2-4: frames received through the connected MBW Blue receiver. */
@RunWith(RobolectricTestRunner.class)
public class RadioReadingTest extends RadioTestSupport {

    /**
     * Callers take get(0), which is the received frame only because each test sends a single
     * frame.
     */
    private static List<Sniffer> sniffed() {
        return new Select().from(Sniffer.class).execute();
    }

    @Test
    public void frameOfAStoredReadingSavesItsValueAndBroadcasts() throws Exception {
        // The set-up commands must be answered before any data reply, since
        // connectThroughWalkByButton reads and answers them in order.
        connectThroughWalkByButton();
        byte[] frame = RadioFrames.meterFrame(SERIAL, MANUFACTURER, 0, KEY, RadioFrames.records("12345678", 0));

        // Waits for the first intent on the lettura-updated action registered in RadioTestSupport.
        receiveFrame(frame, () -> !broadcasts.isEmpty());

        // The id extra is 7, the id of the reading created in the setup.
        assertEquals(7, broadcasts.get(0).getIntExtra("id", 0));
        Lettura lettura = ReadingsDAO.getLetturaByMatricolaRadio(SERIAL);
        assertEquals("LET", lettura.stato);
        assertEquals(1, lettura.telelettura);
        assertEquals("[LETTURA WALKBY]", lettura.nota);
        // The raw message is the whole frame in hex, including its leading length byte.
        assertEquals(HexUtils.bytesToHex(frame), lettura.raw_message);
        LetturaRilevazione rilevazione = lettura.Rilevazioni.get(0);
        // The 12345678 litres of the BCD record are shown as 12345,678, that is cubic metres with
        // three decimals and a comma.
        assertEquals("12345,678", rilevazione.lettura);
        assertEquals("E", lettura.lettura_eseguita);
        assertEquals(SERIAL, sniffed().get(0).matricola_radio);
    }

    @Test
    public void frameOfAnUnknownSerialChangesNothingButIsSniffed() throws Exception {
        connectThroughWalkByButton();
        byte[] frame = RadioFrames.meterFrame("87654321", MANUFACTURER, 0, KEY, RadioFrames.records("00000042", 0));
        // The statistics screen is opened before the frame arrives, so its counters must change
        // while it is shown.
        StatisticsActivity statistics = Robolectric.buildActivity(StatisticsActivity.class).setup().get();

        // the open statistics screen counts it live
        receiveFrame(frame, () -> text(statistics, R.id.statisticSnifferDeviceIdToSendValueTxt).equals("1"));
        assertEquals("1", text(statistics, R.id.statisticSnifferTodayValueTxt));
        assertEquals("1", text(statistics, R.id.statisticSnifferToSendValueTxt));
        assertEquals("1", text(statistics, R.id.statisticSnifferDeviceIdTodayValueTxt));

        Sniffer sniffer = sniffed().get(0);
        assertEquals("87654321", sniffer.matricola_radio);
        assertEquals(MANUFACTURER, sniffer.man);
        assertEquals("42", sniffer.numero_terminale);
        // The radio field joins the device name and its address in parentheses, both as set on the
        // shadow device.
        assertEquals("Walk-by receiver (00:11:22:33:44:55)", sniffer.radio);
        assertEquals(HexUtils.bytesToHex(frame), sniffer.raw_message);
        // The stored reading keeps state ASS, nothing is broadcast and no RadioDato rows are
        // written.
        assertEquals("ASS", ReadingsDAO.getLetturaByMatricolaRadio(SERIAL).stato);
        assertTrue(broadcasts.isEmpty());
        assertTrue(new Select().from(RadioDato.class).execute().isEmpty());
    }

    @Test
    public void frameWithAWrongKeyReportsTheDecryptionError() throws Exception {
        connectThroughWalkByButton();
        // The key differs from KEY only in its first byte, so decryption runs but gives wrong
        // plaintext.
        byte[] frame = RadioFrames.meterFrame(SERIAL, MANUFACTURER, 0, "FF0102030405060708090A0B0C0D0E0F",
                RadioFrames.records("12345678", 0));

        receiveFrame(frame, () -> logged("Decryption unsuccessful"));

        // logged joins the message and its arguments with spaces; the expected line is serial,
        // manufacturer and message separated by " - ".
        assertTrue(logged(SERIAL + " - " + MANUFACTURER + " - Decryption unsuccessful"));
        assertEquals("ASS", ReadingsDAO.getLetturaByMatricolaRadio(SERIAL).stato);
        assertTrue(broadcasts.isEmpty());
    }

    @Test
    public void diagnosticsOfTheFrameAreStoredAsRadioDato() throws Exception {
        connectThroughWalkByButton();
        // Status 0x04 goes into the short header's status byte; flags 0x0002 go into the DIF 02
        // VIF FD 17 record, low byte first, as 0200.
        byte[] frame = RadioFrames.meterFrame(SERIAL, MANUFACTURER, 0x04, KEY, RadioFrames.records("12345678", 0x0002));

        receiveFrame(frame, () -> ReadingsDAO.getRadioDatoWithMatricolaAndChiave(SERIAL, "STATUS") != null);

        Map<String, String> stored = new HashMap<>();
        // ERROR_APP rows are left out of the comparison; every other row must belong to reading 7,
        // ente 3 and the manufacturer.
        for (RadioDato dato : new Select().from(RadioDato.class).where("chiave != ?", "ERROR_APP").<RadioDato>execute()) {
            assertEquals(7, dato.lettura_id);
            assertEquals(3, dato.ente_id);
            assertEquals(MANUFACTURER, dato.fabbricante);
            stored.put(dato.chiave, dato.valore);
        }
        Map<String, String> expected = new HashMap<>();
        // Version 1 comes from the 01 after the serial in the header (version 01, device type 07).
        expected.put("DEVICE_VERSION", "1");
        expected.put("VOLUME", "12345678");
        // Flags 0x0002 and status 0x04 are stored as decimal text, "2" and "4".
        expected.put("ERROR_FLAGS", "2");
        expected.put("STATUS", "4");
        // Map equality fails on any extra key, so these four are the only keys besides ERROR_APP.
        assertEquals(expected, stored);
    }
}
