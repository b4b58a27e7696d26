/*
 * Opens the two editing screens with the extras the reading flow gives them, and checks that
 * saving writes the edited field of the chosen reading. setUp builds the fixture and fills
 * ReadingContext.letture with readings 1 to 3, the list that p_lettura_idx indexes.
 */
package it.fenletec.gea5.editor;

import android.content.Intent;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import it.fenletec.gea5.R;
import it.fenletec.gea5.TestDevice;
import it.fenletec.gea5.activities.reading.ReadingEditActivity;
import it.fenletec.gea5.activities.reading.ReadingPlaceCodeActivity;
import it.fenletec.gea5.db.ReadingsDAO;

import static org.junit.Assert.assertEquals;

/** Job 2: a survey field edited (under its label) in ReadingEditActivity and the position in ReadingPlaceCodeActivity are stored. */
@RunWith(RobolectricTestRunner.class)
public class EditorSurveyTest {

    @Before
    public void setUp() {
        EditorTestSupport.data();
        EditorTestSupport.letture();
    }

    @Test
    public void newSerialIsStoredOnTheReading() {
        // p_field_array names the fields to edit. With only matricola_nuova, the screen shows the
        // label from the configuration's Censimento element.
        Intent intent = new Intent().putExtra("p_lettura_idx", 1).putExtra("p_field_array", new String[]{"matricola_nuova"});
        ReadingEditActivity activity = Robolectric.buildActivity(ReadingEditActivity.class, intent).setup().get();
        TestDevice.idle();
        assertEquals("Matricola nuova", TestDevice.text(activity, R.id.contentReadLabel));
        ((EditText) activity.findViewById(R.id.contentReadCensimentoTextPlain)).setText("X999");
        activity.findViewById(R.id.readingEditBtnSave).performClick();

        // Index 1 of the list is reading 2, so that is where the serial must be stored.
        assertEquals("X999", ReadingsDAO.getLetturaById(2).matricola_nuova);
    }

    @Test
    public void batteryPositionIsStoredInWords() {
        Intent intent = new Intent().putExtra("p_lettura_idx", 0);
        ReadingPlaceCodeActivity activity = Robolectric.buildActivity(ReadingPlaceCodeActivity.class, intent).setup().get();
        TestDevice.idle();
        // Battery, horizontal, counter number 3 and the single-niche check must be joined with " -
        // " in that order into ubicazione_nuova.
        activity.findViewById(R.id.radio_position_battery).performClick();
        activity.findViewById(R.id.radio_position_detail_horiz).performClick();
        ((EditText) activity.findViewById(R.id.edit_position_counter_number)).setText("3");
        activity.findViewById(R.id.check_single_nicchia).performClick();
        activity.findViewById(R.id.readingEditBtnSave).performClick();

        assertEquals("Batteria - Orizzontale - Contatore 3 - Contatore singolo in nicchia", ReadingsDAO.getLetturaById(1).ubicazione_nuova);
    }
}
