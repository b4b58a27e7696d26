/*
 * Stores four letture in different states on an activated device and checks each counter the
 * statistics screen shows once it is set up. Values are compared as the displayed strings, so the
 * expected text includes formatting such as the percent sign.
 */
package it.fenletec.gea5.survey;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import it.fenletec.gea5.R;
import it.fenletec.gea5.TestDevice;
import it.fenletec.gea5.activities.statistics.StatisticsActivity;
import it.fenletec.gea5.db.entities.Lettura;

import static it.fenletec.gea5.TestDevice.text;
import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class AdminStatisticsTest {

    /**
     * Builds a lettura with the fixed arguments 0, 1, 1 and overrides the three fields these
     * counts depend on before saving it.
     */
    private static void lettura(int id, String stato, String eseguita, String accNuova, String matricolaRadio) {
        Lettura lettura = TestDevice.lettura(id, stato, 0, 1, 1);
        lettura.lettura_eseguita = eseguita;
        lettura.acc_nuova = accNuova;
        lettura.matricola_radio = matricolaRadio;
        lettura.save();
    }

    @Test
    public void statisticsShowTheCountsOfTheStoredData() {
        AdminTestSupport.activatedDevice(null);
        lettura(1, "LET", "E", "A", null);     // read, accessible
        lettura(2, "LET", "N", null, null);    // done without a reading
        lettura(3, "ASS", null, null, "R3");   // to do, walk-by meter
        lettura(4, "SPE", "E", null, null);    // already sent: not counted

        StatisticsActivity activity = Robolectric.buildActivity(StatisticsActivity.class).setup().get();

        // Total is 3 because the SPE row is left out. Manual 2 and walk-by 1 agree with row 3
        // being the only one with a matricola_radio.
        assertEquals("3", text(activity, R.id.statisticTotalValueTxt));
        assertEquals("2", text(activity, R.id.statisticTotalManualValueTxt));
        assertEquals("1", text(activity, R.id.statisticTotalWalkByValueTxt));
        // Untreated 1 is the ASS row. Treated 2 are the two LET rows: one read (E) and one without
        // a reading (N).
        assertEquals("1", text(activity, R.id.statisticNonTrattatiValueTxt));
        assertEquals("2", text(activity, R.id.statisticTrattatiValueTxt));
        assertEquals("1", text(activity, R.id.statisticLettureValueTxt));
        assertEquals("1", text(activity, R.id.statisticNonLettureValueTxt));
        // Yield 33% is 1 reading out of 3 counted, about 33.3, shown as a whole percent.
        assertEquals("33%", text(activity, R.id.statisticRendimentoValueTxt));
        assertEquals("1", text(activity, R.id.statisticAccessibilityLettiValueTxt));
        // No sniffed frames are stored in this test, so today's sniffer count is 0.
        assertEquals("0", text(activity, R.id.statisticSnifferTodayValueTxt));
        // the live sniffer counts: RadioReadingTest.frameOfAnUnknownSerialChangesNothingButIsSniffed
    }
}
