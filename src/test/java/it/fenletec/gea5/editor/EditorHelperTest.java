/*
 * Unit tests of ReadingHelper's static checks and of ReadingConfig.parse, calling them directly on
 * entities built in memory. The checks cover the format of a typed value, the expected range and
 * its consumption verdict, the action taken on an anomaly, whether a segnalazione fits, field
 * properties and photo file names. rilevazione builds the meter row the checks compare against,
 * holding the previous value, the optional limits and the maximum number of digits.
 */
package it.fenletec.gea5.editor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Date;

import it.fenletec.gea5.R;
import it.fenletec.gea5.common.reading.ReadingFieldProperties;
import it.fenletec.gea5.common.reading.ReadingHelper;
import it.fenletec.gea5.config.reading.ReadingConfig;
import it.fenletec.gea5.config.reading.ReadingConfigViewAct;
import it.fenletec.gea5.config.reading.ReadingConfigViewCensimento;
import it.fenletec.gea5.config.reading.ReadingConfigViewPrinter;
import it.fenletec.gea5.db.entities.Appalto;
import it.fenletec.gea5.db.entities.Lettura;
import it.fenletec.gea5.db.entities.LetturaExtra;
import it.fenletec.gea5.db.entities.LetturaRilevazione;
import it.fenletec.gea5.db.entities.Segnalazione;
import it.fenletec.gea5.db.entities.SottoSegnalazione;

import static it.fenletec.gea5.common.reading.ReadingHelper.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** ReadingHelper's rules and the reading configuration the editor is built from. */
@RunWith(RobolectricTestRunner.class)
public class EditorHelperTest {
    /**
     * Milliseconds in one day, used to date the previous reading a set number of days back.
     */
    private static final long DAY = 24L * 60 * 60 * 1000;

    /**
     * Null limits mean the row sets no minimum or maximum of its own.
     */
    private static LetturaRilevazione rilevazione(String previous, String min, String max, int length) {
        LetturaRilevazione r = new LetturaRilevazione();
        r.lettura_precedente_ente = previous;
        r.limite_minimo = min;
        r.limite_massimo = max;
        r.lunghezza_max = length;
        return r;
    }

    @Test
    public void valueMustBeANumberWithinTheDigitsAndDecimalsOnlyWhenAsked() {
        Appalto appalto = new Appalto();
        LetturaRilevazione r = rilevazione(null, null, null, 5);
        // With lunghezza_max 5, five digits pass and six are refused; a letter or a comma is not
        // numeric until the appalto asks for decimals.
        assertEquals(0, checkValueFormat("12345", r, appalto));
        assertEquals(R.string.alert_digits_message, checkValueFormat("123456", r, appalto));
        assertEquals(R.string.reading_warning_field_numeric, checkValueFormat("12a", r, appalto));
        assertEquals(R.string.reading_warning_field_numeric, checkValueFormat("12,5", r, appalto));
        appalto.flag_richiesti_decimali = 1;
        assertEquals(0, checkValueFormat("12,5", r, appalto));
    }

    @Test
    public void expectedRangeComesFromTheLimitsOrFromTheDailyConsumption() {
        Lettura lettura = new Lettura();
        Date now = new Date();
        // An explicit minimum of 100 and no maximum give the range [100, +∞]; the previous value
        // 90 is not used as the lower bound.
        assertArrayEquals(new double[]{100, Double.POSITIVE_INFINITY}, getExpectedRange(lettura, rilevazione("90", "100", null, 0), null, now), 0);
        // Without limits or consumption data there is no expected range at all.
        assertNull(getExpectedRange(lettura, rilevazione("100", null, null, 0), null, now));

        lettura.consumo_gg = 2;
        // The previous reading is dated ten days and one second back, formatted as a date only.
        lettura.data_lettura_precedente_ente = new java.text.SimpleDateFormat("yyyy-MM-dd").format(new Date(now.getTime() - 10 * DAY - 1000));
        Appalto appalto = new Appalto();
        appalto.perc_min = 50;
        appalto.perc_max = 50;
        LetturaRilevazione r = rilevazione("100", null, null, 0);
        double[] range = getExpectedRange(lettura, r, appalto, now);
        // 2 a day over 10 or 11 days is 20 or 22 on top of the previous 100; ±50% gives 110 to 111
        // at the bottom and 130 to 133 at the top (100 + 22 × 1.5 = 133).
        assertTrue(range[0] >= 110 && range[0] <= 111 && range[1] >= 130 && range[1] <= 133);

        // 120 lies in the range; 105 is under 110, 150 is over 133, 90 is under the previous 100,
        // and exactly 100 counts as no consumption.
        assertEquals(CONSUMPTION_OK, checkConsumption(120, lettura, r, appalto, now));
        assertEquals(CONSUMPTION_LOW, checkConsumption(105, lettura, r, appalto, now));
        assertEquals(CONSUMPTION_HIGH, checkConsumption(150, lettura, r, appalto, now));
        assertEquals(CONSUMPTION_BELOW_PREVIOUS, checkConsumption(90, lettura, r, appalto, now));
        assertEquals(CONSUMPTION_NULL, checkConsumption(100, lettura, r, appalto, now));
    }

    @Test
    public void anomalyAsksForASegnalazioneThenRetriesThenConfirmation() {
        Appalto appalto = new Appalto();
        Lettura lettura = new Lettura();
        // With every appalto flag at zero, any anomaly is simply accepted.
        assertEquals(ANOMALY_ACCEPT, getAnomalyAction(CONSUMPTION_HIGH, appalto, lettura, false));
        assertEquals(ANOMALY_ACCEPT, getAnomalyAction(CONSUMPTION_NULL, appalto, lettura, false));

        appalto.obbligo_segn_su_consumo_alto = 1;
        appalto.num_retry_lettura_anomala = 1;
        appalto.flag_avvisa_consumo_anomalo = 1;
        // A high consumption calls for a segnalazione, while a low one, with one retry allowed and
        // none used yet, calls for a retry.
        assertEquals(ANOMALY_REQUIRE_SEGNALAZIONE, getAnomalyAction(CONSUMPTION_HIGH, appalto, lettura, false));
        assertEquals(ANOMALY_RETRY, getAnomalyAction(CONSUMPTION_LOW, appalto, lettura, false));
        lettura.retry_lettura_anomala = 1;
        // With the one retry used and the fourth argument true, the high reading asks for
        // confirmation.
        assertEquals(ANOMALY_CONFIRM, getAnomalyAction(CONSUMPTION_HIGH, appalto, lettura, true));

        appalto.obbligo_segn_su_consumo_nullo = 1;
        assertEquals(ANOMALY_REQUIRE_SEGNALAZIONE, getAnomalyAction(CONSUMPTION_NULL, appalto, lettura, false));
        // With the fourth argument true, a null consumption is accepted even though a segnalazione
        // is mandatory for it.
        assertEquals(ANOMALY_ACCEPT, getAnomalyAction(CONSUMPTION_NULL, appalto, lettura, true));
    }

    @Test
    public void segnalazioneMustMatchWhetherThereIsAValue() {
        Segnalazione notRead = new Segnalazione();
        notRead.flag_non_lettura = 1;
        Segnalazione read = new Segnalazione();
        read.flag_lettura = 1;
        // The first argument tells whether a value was entered: a value needs no segnalazione, and
        // no value needs one flagged as a non-reading.
        assertEquals(0, checkSegnalazione(true, null, false, null, null));
        assertEquals(R.string.reading_error_no_segn, checkSegnalazione(false, null, false, null, null));
        assertEquals(R.string.reading_error_anomaly_null_segn, checkSegnalazione(false, read, false, null, null));
        assertEquals(R.string.reading_warning_flags, checkSegnalazione(true, notRead, false, null, null));
        assertEquals(0, checkSegnalazione(false, notRead, false, null, null));

        // With the third argument true, a sub-segnalazione is asked for unless one is given or it
        // is optional; with flag_nota an empty note is refused and any text passes.
        assertEquals(R.string.lettura_segnalazione_sotto, checkSegnalazione(true, read, true, null, null));
        assertEquals(0, checkSegnalazione(true, read, true, new SottoSegnalazione(), null));
        read.flag_sottosegnalazione_opzionale = 1;
        read.flag_nota = 1;
        assertEquals(R.string.lettura_nota_nuova, checkSegnalazione(true, read, true, null, ""));
        assertEquals(0, checkSegnalazione(true, read, true, null, "cane"));
    }

    @Test
    public void fieldPropertiesAndPhotoNames() {
        // Properties are looked up by field name alone here, with a null first argument.
        ReadingFieldProperties marca = getFieldProperties(null, "marca_nuova");
        assertEquals("marca", marca.CataloghiCategoria);
        assertTrue(getFieldProperties(null, "locazione_nuova").IsLocazione);
        assertEquals("P", getFieldProperties(null, "acc_nuova").ComboItems.get(2).Code);
        assertNull(getFieldProperties(null, "matricola_nuova").ComboItems);

        LetturaExtra extra = new LetturaExtra();
        extra.ente_id = 3;
        extra.sequenza = 12;
        extra.matricola = "A-12";
        String name = getPhotoFileNameExtra(extra, 2);
        // Ente 3, sequence padded to six digits, the matricola with its hyphen dropped, eight
        // digits, then photo slot 2.
        assertTrue(name, name.matches("3_000012_A12_\\d{8}_2\\.jpg"));
    }

    @Test
    public void configXmlGivesTheViewsInOrder() throws Exception {
        // The unknown element is skipped, so three views remain in document order, with their
        // attributes parsed into typed fields.
        ReadingConfig config = ReadingConfig.parse("<ReadingConfig>"
                + "<Censimento Label=\"Marca\" FieldName=\"marca_nuova\" IsRequired=\"true\"/>"
                + "<Unknown Label=\"x\"/>"
                + "<Act Label=\"Locazione\" FieldName=\"locazione\" FieldOrder=\"2\"/>"
                + "<Printer Label=\"Stampa\" PrintContent=\"{pdr}\"/>"
                + "</ReadingConfig>");
        assertEquals(3, config.views.size());
        ReadingConfigViewCensimento censimento = (ReadingConfigViewCensimento) config.views.get(0);
        assertEquals("marca_nuova", censimento.FieldName);
        assertTrue(censimento.IsRequired);
        assertEquals(2, ((ReadingConfigViewAct) config.views.get(1)).FieldOrder);
        assertEquals("{pdr}", ((ReadingConfigViewPrinter) config.views.get(2)).PrintContent);
    }
}
