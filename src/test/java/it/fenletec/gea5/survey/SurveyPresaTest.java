/*
 * Covers the supply-point screen opened with the shared configuration. A new presa is saved with
 * its form answers and a photo, and saving then starts the delivery-point screen. A missing
 * required answer blocks the save and marks the field. Deleting an existing presa marks it deleted
 * and removes it from the list. The helpers read the form fragment's answer fields by position and
 * act as the camera by writing a photo file into the folder its intent names.
 */
package it.fenletec.gea5.survey;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.appcompat.app.AlertDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import it.fenletec.gea5.R;
import it.fenletec.gea5.activities.form.FormFragment;
import it.fenletec.gea5.activities.puntiprese.PuntoErogazioneActivity;
import it.fenletec.gea5.activities.puntiprese.PuntoPresaActivity;
import it.fenletec.gea5.common.AppContext;
import it.fenletec.gea5.db.AttivitaDAO;
import it.fenletec.gea5.db.PreseDAO;
import it.fenletec.gea5.db.entities.ConfigurazioneCensimentoPrese;
import it.fenletec.gea5.db.entities.PuntoPresa;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SurveyPresaTest {

    /**
     * The shared configuration, whose id every opened screen receives.
     */
    private ConfigurazioneCensimentoPrese config;

    @Before
    public void setUp() {
        config = SurveyTestSupport.data();
    }

    private PuntoPresaActivity open(Intent intent) {
        intent.setClass(org.robolectric.RuntimeEnvironment.getApplication(), PuntoPresaActivity.class);
        // The configuration id selects the form questions the screen shows.
        intent.putExtra(PuntoPresaActivity.PARAM_CONFIGURAZIONE, config.getId());
        PuntoPresaActivity activity = Robolectric.buildActivity(PuntoPresaActivity.class, intent).setup().get();
        shadowOf(getMainLooper()).idle();
        return activity;
    }

    /** The form's answer fields, in order (each follows its title). */
    private EditText answer(PuntoPresaActivity activity, int index) {
        FormFragment form = SurveyTestSupport.fragment(activity, FormFragment.class);
        LinearLayout fields = (LinearLayout) form.getView();
        // Each question adds a title view and then its answer field, so answer i is child 2i+1:
        // index 0 is child 1 and index 1 is child 3.
        return (EditText) fields.getChildAt(index * 2 + 1);
    }

    /** Presses the photo button and answers as the camera does: a file written in "folder". */
    private File takePhoto(PuntoPresaActivity activity) throws IOException {
        // The photo button starts a camera activity whose intent names the target folder in its
        // "folder" extra.
        activity.onPhotoButtonClicked(null);
        Intent camera = shadowOf(activity).getNextStartedActivity();
        File folder = AppContext.StorageEngine.getDirectory(activity, camera.getStringExtra("folder"));
        File photo = new File(folder, "IMG_1.jpg");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            // The file only needs to exist with some content; the test writes it itself.
            out.write(new byte[6000]);
        }
        // The camera result carries the photo path in the "filePath" extra.
        shadowOf(activity).receiveResult(camera, Activity.RESULT_OK, new Intent().putExtra("filePath", photo.getPath()));
        return photo;
    }

    @Test
    public void newSupplyPointIsSavedWithAnswersAndPhotos() throws IOException {
        PuntoPresaActivity activity = open(new Intent());
        ((EditText) activity.findViewById(R.id.codicePresaText)).setText("PP900");
        // Answers 0 and 1 are stored under the names materiale and profondita, as the checks below
        // read them.
        answer(activity, 0).setText("ghisa");
        answer(activity, 1).setText("80");
        takePhoto(activity);

        activity.onSaveButtonClicked(null);

        PuntoPresa saved = PreseDAO.getPuntoPresaById("PP900");
        assertNotNull(saved);
        // Saving sets the modificato flag on the new presa.
        assertTrue(saved.modificato);
        assertEquals("ghisa", AttivitaDAO.getByEntityAndName(PuntoPresa.class, "PP900", "materiale").act_value);
        assertEquals("80", AttivitaDAO.getByEntityAndName(PuntoPresa.class, "PP900", "profondita").act_value);
        // Exactly one photo ends up in the saved presa's photos folder.
        File[] photos = AppContext.StorageEngine.getDirectory(activity, saved.getPhotosFolderName()).listFiles();
        assertEquals(1, photos.length);
        assertTrue(activity.isFinishing());
        // After saving a new presa, the screen finishes and starts the delivery-point screen.
        assertEquals(PuntoErogazioneActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void missingRequiredAnswerIsRefused() throws IOException {
        PuntoPresaActivity activity = open(new Intent());
        ((EditText) activity.findViewById(R.id.codicePresaText)).setText("PP901");
        // Answer 0 is left empty while everything else is filled, so only the required-answer rule
        // can refuse the save.
        answer(activity, 1).setText("80");
        takePhoto(activity);

        activity.onSaveButtonClicked(null);

        // Nothing is stored, the empty field carries an error, and the screen stays open.
        assertNull(PreseDAO.getPuntoPresaById("PP901"));
        assertNotNull(answer(activity, 0).getError());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void deletionRemovesTheSupplyPoint() {
        PuntoPresaActivity activity = open(new Intent().putExtra("punto_presa_id", "PP200"));
        // The delete button shows when an existing presa is opened.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.deleteButton).getVisibility());

        activity.onDeleteButtonClicked(null);
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();

        // Deletion sets data_ora_cancellazione, and the row can still be read by id.
        assertNotNull(PreseDAO.getPuntoPresaById("PP200").data_ora_cancellazione);
        // The list shows 2 of the 3 prese, so a presa marked as deleted is left out.
        assertEquals(2, PreseDAO.getPuntiPresa(config, null, 0).size());
        assertTrue(activity.isFinishing());
    }
}
