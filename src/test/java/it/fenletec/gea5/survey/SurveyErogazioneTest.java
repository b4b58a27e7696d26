/*
 * Covers the delivery-point screen. Opened with a punto_presa_id, it adds a delivery point under
 * that presa. Opened with a punto_erogazione_id, it edits an existing one. For a presa whose
 * supply has no layout, it toasts and finishes during onCreate. setUp loads the shared survey data
 * and keeps its configuration so a test can change the supply.
 */
package it.fenletec.gea5.survey;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import it.fenletec.gea5.R;
import it.fenletec.gea5.activities.puntiprese.PuntoErogazioneActivity;
import it.fenletec.gea5.db.PreseDAO;
import it.fenletec.gea5.db.entities.ConfigurazioneCensimentoPrese;
import it.fenletec.gea5.db.entities.PuntoErogazione;
import it.fenletec.gea5.db.entities.PuntoPresa;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SurveyErogazioneTest {

    /**
     * The configuration returned by SurveyTestSupport.data(), kept so
     * supplyWithoutLayoutClosesTheScreen can change its fornitura.
     */
    private ConfigurazioneCensimentoPrese config;

    @Before
    public void setUp() {
        config = SurveyTestSupport.data();
    }

    /**
     * Sets the component on the caller's intent, runs the activity through setup, and idles the
     * main looper so posted work finishes before the checks.
     */
    private PuntoErogazioneActivity open(Intent intent) {
        intent.setClass(RuntimeEnvironment.getApplication(), PuntoErogazioneActivity.class);
        PuntoErogazioneActivity activity = Robolectric.buildActivity(PuntoErogazioneActivity.class, intent).setup().get();
        shadowOf(getMainLooper()).idle();
        return activity;
    }

    @Test
    public void deliveryPointIsAddedAndEdited() {
        PuntoErogazioneActivity add = open(new Intent().putExtra("punto_presa_id", "PP200"));
        ((EditText) add.findViewById(R.id.codiceErogazioneText)).setText("PE9");
        ((EditText) add.findViewById(R.id.noteText)).setText("cantina");
        // Saving a new delivery point asks whether to survey another one. The negative answer ends
        // the flow.
        add.onSaveButtonClicked(null);
        // asked whether to survey another one: no
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(getMainLooper()).idle();

        PuntoErogazione saved = PreseDAO.getPuntoErogazioneById("PE9");
        assertEquals("PP200", saved.punto_presa_id);
        assertEquals("cantina", saved.note);
        // Exactly one delivery point now sits under PP200: the one just added.
        assertEquals(1, PreseDAO.getPuntiErogazioneByPresaId("PP200", null, false).size());
        assertTrue(add.isFinishing());

        // Edit mode is chosen by the punto_erogazione_id extra and loads the saved note into the
        // field.
        PuntoErogazioneActivity edit = open(new Intent().putExtra("punto_erogazione_id", "PE9"));
        EditText note = edit.findViewById(R.id.noteText);
        assertEquals("cantina", note.getText().toString());
        note.setText("garage");
        edit.onSaveButtonClicked(null);

        assertEquals("garage", PreseDAO.getPuntoErogazioneById("PE9").note);
        // Saving an edit finishes with RESULT_OK for the caller.
        assertEquals(Activity.RESULT_OK, shadowOf(edit).getResultCode());
        assertTrue(edit.isFinishing());
    }

    /** A presa whose supply has no layout here: the screen says so and closes. */
    @Test
    public void supplyWithoutLayoutClosesTheScreen() {
        // The configuration and the presa are both saved with supply "E", a supply the screen has
        // no layout for.
        config.fornitura = "E";
        config.save();
        PuntoPresa presa = SurveyTestSupport.presa("PP900");
        presa.fornitura = "E";
        presa.save();

        // Created only: Android neither starts nor resumes an activity that finished in onCreate.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PuntoErogazioneActivity.class).putExtra("punto_presa_id", "PP900");
        PuntoErogazioneActivity activity = Robolectric.buildActivity(PuntoErogazioneActivity.class, intent).create().get();
        // The exact toast text is asserted, so changing that message breaks this check.
        assertEquals("Impossibile trovare la fornitura richiesta.", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }
}
