/*
 * Drives ReadingActivity under Robolectric over the fixture from EditorTestSupport.data and checks
 * what ends up in the stored Lettura. setUp rebuilds that fixture before every test. Each test
 * opens the screen at a list position and acts on the page held in
 * ReadingContext.currentContentFragment through type, save, drag and pressAction. It then reads
 * the reading back with ReadingsDAO.getLetturaById. Some tests first change the Appalto from
 * setUp, or the stored Configurazione, and save it before opening the screen, so the screen sees
 * the changed contract. Flows that go on to the summary or the printer are completed by feeding a
 * result back to the activity before the stored state is checked.
 */
package it.fenletec.gea5.editor;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.viewpager.widget.ViewPager;

import com.activeandroid.query.Select;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import it.fenletec.gea5.R;
import it.fenletec.gea5.TestDevice;
import it.fenletec.gea5.activities.reading.ReadingActivity;
import it.fenletec.gea5.activities.reading.ReadingSummaryActivity;
import it.fenletec.gea5.activities.reading.content.ReadingContentFragment;
import it.fenletec.gea5.activities.reading.printer.PrinterActivity2;
import it.fenletec.gea5.common.JavaHelper;
import it.fenletec.gea5.common.reading.ReadingContext;
import it.fenletec.gea5.db.ReadingsDAO;
import it.fenletec.gea5.db.entities.Appalto;
import it.fenletec.gea5.db.entities.Configurazione;
import it.fenletec.gea5.db.entities.GeaSystem;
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
    /**
     * Contract row written by the fixture; a test that changes a flag on it must save it before
     * readingActivity opens the screen, or the screen never sees the change.
     */
    private Appalto appalto;

    @Before
    public void setUp() {
        // Runs before every test, so the static ReadingContext and AppContext state is reset and
        // the fixture rows are written the same way each time.
        appalto = EditorTestSupport.data();
    }

    private ReadingContentFragment page() {
        // The page is read from the static ReadingContext on every call, so after a swipe this
        // returns the new page's fragment, not the one the test started on.
        return ReadingContext.currentContentFragment;
    }

    /**
     * Sets the value field's text directly, with no key events; the screen still treats it as an
     * unsaved change, as the swipe test shows.
     */
    private void type(String value) {
        ((EditText) page().requireView().findViewById(R.id.contentReadValue)).setText(value);
    }

    /** A finger drags the pager a third of its width to the left and lifts; the next frames settle the scroll. */
    private static void drag(ViewPager pager) {
        // Every event shares this down time, and each later event advances the event time by 10
        // ms, so the pager can measure a speed for the fling.
        long t = SystemClock.uptimeMillis();
        // Starts at 80% of the width; ten moves of a thirtieth of the width each end one third to
        // the left. On a 300 px pager, x goes 240, 230, ..., 140, and the up event also lands at
        // 140.
        float x = pager.getWidth() * 0.8f, y = pager.getHeight() / 2f;
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 10; i++)
            pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, MotionEvent.ACTION_MOVE, x - i * pager.getWidth() / 30f, y, 0));
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 110, MotionEvent.ACTION_UP, x - pager.getWidth() / 3f, y, 0));
        View root = pager.getRootView();
        // Drawing the root into an off-screen bitmap runs the draw pass, during which the pager's
        // scroll advances; the bitmap is only a target for the drawing.
        Canvas canvas = new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888));
        // Idling the looper before and after the two draws lets posted callbacks run, so the
        // scroll can settle on the next page before the test reads it.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        root.draw(canvas);
        root.draw(canvas);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }

    private void save(ReadingActivity activity) {
        // Clicks the save button and then lets queued work run, so any dialog or started activity
        // can be seen by the assertions that follow.
        activity.findViewById(R.id.readingContentBtnSave).performClick();
        TestDevice.idle();
    }

    @Test
    public void typedValueIsConfirmedInTheSummaryAndStoredAsDone() {
        // Position 1 in the list built by letture() is reading 2, so the page must show lettura_id
        // 2.
        ReadingActivity activity = EditorTestSupport.readingActivity(1);
        assertEquals(2, page().lettura.lettura_id);
        type("150");
        save(activity);

        // The Intent that result returns for RESULT_OK names ReadingSummaryActivity, which shows
        // that the save went on to the summary before the reading is checked.
        Intent summary = result(activity, Activity.RESULT_OK, null);
        assertEquals(ReadingSummaryActivity.class.getName(), summary.getComponent().getClassName());
        Lettura stored = ReadingsDAO.getLetturaById(2);
        // State LET with lettura_eseguita E is how a done reading with a value is stored;
        // terminale 7 matches the letturista_numero set by the fixture.
        assertEquals("LET", stored.stato);
        assertEquals("E", stored.lettura_eseguita);
        assertEquals(7, stored.terminale);
        assertEquals("150", stored.Rilevazioni.get(0).lettura);
        // 150 lies inside the fixture's limits of 100..200, so oltre_al_max stays 0.
        assertEquals(0, stored.Rilevazioni.get(0).oltre_al_max);
        assertTrue(page().requireView().findViewById(R.id.readingMainLockScreenContainer).isShown());
    }

    /** The keyboard's action key: the field's own action when it names one, else its imeOptions' one. */
    private static void pressAction(EditText field) {
        // onCreateInputConnection fills this EditorInfo. When it sets an actionLabel, the field's
        // own actionId is used; otherwise the action is taken from the action bits of imeOptions.
        EditorInfo info = new EditorInfo();
        InputConnection connection = field.onCreateInputConnection(info);
        connection.performEditorAction(info.actionLabel != null ? info.actionId : info.imeOptions & EditorInfo.IME_MASK_ACTION);
    }

    /** The action key switches the keyboard to letters, also after the field went back to digits by itself. */
    @Test
    public void actionKeySwitchesToLettersAfterTheFieldWentBackToDigits() {
        EditorTestSupport.readingActivity(0);
        EditText field = page().requireView().findViewById(R.id.contentReadValue);
        pressAction(field);
        // The first press of the action key switches the field from number input to text input.
        assertEquals(InputType.TYPE_CLASS_TEXT, field.getInputType());
        // After two seconds of delayed tasks and the end of composition, the field is expected
        // back at number input.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        field.onCreateInputConnection(new EditorInfo()).finishComposingText();
        assertEquals(InputType.TYPE_CLASS_NUMBER, field.getInputType());

        // A second press must switch to text again, even though the field went back to number
        // input without a key press.
        pressAction(field);
        assertEquals(InputType.TYPE_CLASS_TEXT, field.getInputType());
    }

    @Test
    public void backWithATypedValueStaysForTheSummaryThatStoresIt() {
        ReadingActivity activity = EditorTestSupport.readingActivity(0);
        type("150");
        // Back is sent as a down event and then an up event, as a real key press delivers it.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        // With a typed value, Back keeps the activity open; after result answers with RESULT_OK,
        // the value is found stored on reading 1.
        assertFalse(activity.isFinishing());

        result(activity, Activity.RESULT_OK, null);
        assertEquals("150", ReadingsDAO.getLetturaById(1).Rilevazioni.get(0).lettura);
    }

    @Test
    public void backLeavesAReadingWhoseSaveTheContractSkips() {
        // With offuscamento_campi_609 set and saved, Back finishes the activity and reading 1
        // keeps its loaded state CAR, so nothing was stored.
        appalto.offuscamento_campi_609 = 1;
        appalto.save();
        ReadingActivity activity = EditorTestSupport.readingActivity(0);
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(activity.isFinishing());
        assertEquals("CAR", ReadingsDAO.getLetturaById(1).stato);
    }

    @Test
    public void exitWithARefusedSaveStaysWhenTheContractRepeatsTheSignPhotos() {
        // With ribadisci_foto_609 set and segnalazione 20 chosen but no value typed, the menu
        // button shows reading_error_anomaly_null_segn and the activity keeps running.
        appalto.ribadisci_foto_609 = 1;
        appalto.save();
        ReadingActivity activity = EditorTestSupport.readingActivity(0);
        select(page().requireView().findViewById(R.id.contentReadSegnalazione), "20");
        activity.findViewById(R.id.readingBtnMenu).performClick();
        TestDevice.idle();
        assertEquals(activity.getString(R.string.reading_error_anomaly_null_segn), dialogMessage());
        assertFalse(activity.isFinishing());
    }

    /** The fixture's readings have no localita: the receipt prints an empty line for it. */
    @Test
    public void requiredPrintPrintsTheTypedValueAndThenTheReadingIsSaved() {
        // Inserts a Printer element with IsRequired before the closing ReadingConfig tag of the
        // fixture's configuration, so the stored config asks for a print.
        Configurazione config = new Select().from(Configurazione.class).executeSingle();
        config.config_xml = EditorTestSupport.CONFIG_XML.replace("</ReadingConfig>", "<Printer IsRequired=\"true\"/></ReadingConfig>");
        config.save();
        GeaSystem system = new GeaSystem();
        system.system_id = 2;
        system.save();
        ReadingActivity activity = EditorTestSupport.readingActivity(0);
        type("150");
        page().requireView().findViewById(R.id.contentReadPrintButton).performClick();
        // The print button starts PrinterActivity2 for a result; its intent is replayed into a
        // real PrinterActivity2 so the receipt text can be read.
        Intent print = shadowOf(activity).getNextStartedActivityForResult().intent;
        PrinterActivity2 printer = Robolectric.buildActivity(PrinterActivity2.class, print).setup().get();
        String receipt = TestDevice.text(printer, R.id.printer_text);
        // The receipt must show the fixture's address, then an empty line, then the serial M001,
        // then today's date followed by a space.
        assertTrue(receipt, receipt.contains("VIA ROMA\n\nMatricola. M001\n" + JavaHelper.getCurrentDateString() + " "));
        // The typed text 150 shows on the receipt as 150.0, while the stored value stays the text
        // 150.
        assertTrue(receipt.contains("Lettura 150.0"));

        // Print, then save, then confirm the save dialog with YES; the printer's result code is
        // then handed back to the reading screen as the answer to its print request.
        printer.findViewById(R.id.printer_button_print).performClick();
        printer.findViewById(R.id.printer_button_save).performClick();
        EditorTestSupport.clickDialog(EditorTestSupport.YES);
        shadowOf(activity).receiveResult(print, shadowOf(printer).getResultCode(), null);
        // The reading is saved and confirmed through the summary only after the print result has
        // arrived.
        save(activity);
        result(activity, Activity.RESULT_OK, null);
        assertEquals("LET", ReadingsDAO.getLetturaById(1).stato);
        assertEquals("150", ReadingsDAO.getLetturaById(1).Rilevazioni.get(0).lettura);
    }

    @Test
    public void anomalyWithoutValueIsStoredAsNotRead() {
        ReadingActivity activity = EditorTestSupport.readingActivity(0);
        Spinner segnalazione = page().requireView().findViewById(R.id.contentReadSegnalazione);
        // Segnalazione 20 has flag_lettura 1. Saving it with an empty value shows
        // reading_error_anomaly_null_segn and starts no other screen.
        select(segnalazione, "20");
        save(activity);
        assertEquals(activity.getString(R.string.reading_error_anomaly_null_segn), dialogMessage());
        assertNull(shadowOf(activity).getNextStartedActivity());

        // Segnalazione 10 has flag_non_lettura 1. Saving without a value is accepted and stored as
        // not read (N), with segn1 set to 10 and an empty value.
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
        // With obbligo_segn_su_consumo_anomalo set, 500 is above the fixture's maximum of 200. The
        // save is refused with reading_error_anomaly_segn while no segnalazione is chosen.
        appalto.obbligo_segn_su_consumo_anomalo = 1;
        appalto.save();
        ReadingActivity activity = EditorTestSupport.readingActivity(0);
        type("500");
        save(activity);
        assertTrue(dialogMessage().contains(activity.getString(R.string.reading_error_anomaly_segn)));
        assertNull(shadowOf(activity).getNextStartedActivity());

        // Choosing 20, which takes a value, lets the save through; the stored rilevazione has
        // oltre_al_max 1 because 500 exceeds 200.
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
        // onSwipeOutLeft returns true while the page has no changes. Once a value is typed, it
        // returns false and shows the editor_unsaved_data dialog.
        assertTrue(activity.onSwipeOutLeft());
        type("150");
        assertFalse(activity.onSwipeOutLeft());
        // The string resource is found by name at run time through getIdentifier.
        assertEquals(activity.getString(activity.getResources().getIdentifier("editor_unsaved_data", "string", activity.getPackageName())), dialogMessage());

        // Answering NO drops the typed value: the field is empty, the swipe is allowed again and
        // reading 1 stays CAR.
        clickDialog(NO);
        assertEquals("", ((EditText) page().requireView().findViewById(R.id.contentReadValue)).getText().toString());
        assertTrue(activity.onSwipeOutLeft());
        assertEquals("CAR", ReadingsDAO.getLetturaById(1).stato);

        // A real drag moves the pager to reading 2 at index 1. Saving there stores only reading 2
        // and leaves reading 1 untouched.
        drag(activity.viewPager);
        assertEquals(2, page().lettura.lettura_id);
        assertEquals(1, ReadingContext.currentLetturaIdx);
        type("150");
        save(activity);
        result(activity, Activity.RESULT_OK, null);
        assertEquals("150", ReadingsDAO.getLetturaById(2).Rilevazioni.get(0).lettura);
        assertEquals("CAR", ReadingsDAO.getLetturaById(1).stato);
    }
}
