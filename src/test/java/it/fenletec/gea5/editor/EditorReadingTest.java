package it.fenletec.gea5.editor;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.Spinner;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import it.fenletec.gea5.R;
import it.fenletec.gea5.TestDevice;
import it.fenletec.gea5.activities.reading.ReadingActivity;
import it.fenletec.gea5.activities.reading.ReadingSummaryActivity;
import it.fenletec.gea5.activities.reading.content.ReadingContentFragment;
import it.fenletec.gea5.common.reading.ReadingContext;
import it.fenletec.gea5.db.ReadingsDAO;
import it.fenletec.gea5.db.entities.Appalto;
import it.fenletec.gea5.db.entities.Lettura;

import static it.fenletec.gea5.TestDevice.result;
import static it.fenletec.gea5.editor.EditorTestSupport.NO;
import static it.fenletec.gea5.editor.EditorTestSupport.clickDialog;
import static it.fenletec.gea5.editor.EditorTestSupport.dialogMessage;
import static it.fenletec.gea5.editor.EditorTestSupport.select;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 1: entering a reading in ReadingActivity's page and storing it. */
@RunWith(RobolectricTestRunner.class)
public class EditorReadingTest {
    private Appalto appalto;

    @Before
    public void setUp() {
        appalto = EditorTestSupport.data();
    }

    private ReadingContentFragment page() {
        return ReadingContext.currentContentFragment;
    }

    private void type(String value) {
        ((EditText) page().requireView().findViewById(R.id.contentReadValue)).setText(value);
    }

    private void save(ReadingActivity activity) {
        activity.findViewById(R.id.readingContentBtnSave).performClick();
        TestDevice.idle();
    }

    @Test
    public void typedValueIsConfirmedInTheSummaryAndStoredAsDone() {
        ReadingActivity activity = EditorTestSupport.readingActivity(1);
        assertEquals(2, page().lettura.lettura_id);
        type("150");
        save(activity);

        Intent summary = result(activity, Activity.RESULT_OK, null);
        assertEquals(ReadingSummaryActivity.class.getName(), summary.getComponent().getClassName());
        Lettura stored = ReadingsDAO.getLetturaById(2);
        assertEquals("LET", stored.stato);
        assertEquals("E", stored.lettura_eseguita);
        assertEquals(7, stored.terminale);
        assertEquals("150", stored.Rilevazioni.get(0).lettura);
        assertEquals(0, stored.Rilevazioni.get(0).oltre_al_max);
        assertTrue(page().requireView().findViewById(R.id.readingMainLockScreenContainer).isShown());
    }

    @Test
    public void anomalyWithoutValueIsStoredAsNotRead() {
        ReadingActivity activity = EditorTestSupport.readingActivity(0);
        Spinner segnalazione = page().requireView().findViewById(R.id.contentReadSegnalazione);
        select(segnalazione, "20");
        save(activity);
        assertEquals(activity.getString(R.string.reading_error_anomaly_null_segn), dialogMessage());
        assertNull(shadowOf(activity).getNextStartedActivity());

        select(segnalazione, "10");
        save(activity);
        result(activity, Activity.RESULT_OK, null);
        Lettura stored = ReadingsDAO.getLetturaById(1);
        assertEquals("LET", stored.stato);
        assertEquals("N", stored.lettura_eseguita);
        assertEquals("10", stored.segn1);
        assertEquals("", stored.Rilevazioni.get(0).lettura);
    }

    @Test
    public void valueAboveTheLimitsNeedsASegnalazioneAndIsMarkedOverTheMax() {
        appalto.obbligo_segn_su_consumo_anomalo = 1;
        appalto.save();
        ReadingActivity activity = EditorTestSupport.readingActivity(0);
        type("500");
        save(activity);
        assertTrue(dialogMessage().contains(activity.getString(R.string.reading_error_anomaly_segn)));
        assertNull(shadowOf(activity).getNextStartedActivity());

        select(page().requireView().findViewById(R.id.contentReadSegnalazione), "20");
        save(activity);
        result(activity, Activity.RESULT_OK, null);
        Lettura stored = ReadingsDAO.getLetturaById(1);
        assertEquals("LET", stored.stato);
        assertEquals("20", stored.segn1);
        assertEquals("500", stored.Rilevazioni.get(0).lettura);
        assertEquals(1, stored.Rilevazioni.get(0).oltre_al_max);
    }

    @Test
    public void leavingThePageWithChangesAsksAndDroppingThemLetsTheReaderSwipeOn() {
        ReadingActivity activity = EditorTestSupport.readingActivity(0);
        assertTrue(activity.onSwipeOutLeft());
        type("150");
        assertFalse(activity.onSwipeOutLeft());
        assertEquals(activity.getString(activity.getResources().getIdentifier("editor_unsaved_data", "string", activity.getPackageName())), dialogMessage());

        clickDialog(NO);
        assertEquals("", ((EditText) page().requireView().findViewById(R.id.contentReadValue)).getText().toString());
        assertTrue(activity.onSwipeOutLeft());
        assertEquals("CAR", ReadingsDAO.getLetturaById(1).stato);

        activity.viewPager.setCurrentItem(1);
        TestDevice.idle();
        assertEquals(2, page().lettura.lettura_id);
        assertEquals(1, ReadingContext.currentLetturaIdx);
    }
}
