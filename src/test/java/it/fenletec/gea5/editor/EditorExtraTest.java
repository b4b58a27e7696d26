/*
 * Robolectric test of ExtraReadingActivity that fills in the form, attaches one photo and presses
 * save twice. The first save is refused with a dialog and nothing is stored, because the
 * accessibility field is still empty. Once the accessibility is picked, a second save stores one
 * LetturaExtra with the typed values, its photo flags and exactly one LetturaFoto linked to it.
 */
package it.fenletec.gea5.editor;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.Spinner;

import com.activeandroid.query.Select;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import it.fenletec.gea5.R;
import it.fenletec.gea5.TestDevice;
import it.fenletec.gea5.activities.reading.ExtraReadingActivity;
import it.fenletec.gea5.common.AppContext;
import it.fenletec.gea5.common.GPSHelper;
import it.fenletec.gea5.db.entities.LetturaExtra;
import it.fenletec.gea5.db.entities.LetturaFoto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Job 4: a new user found on the route, stored only with every required field. */
@RunWith(RobolectricTestRunner.class)
public class EditorExtraTest {
    private ExtraReadingActivity activity;

    @Before
    public void setUp() throws Exception {
        // The stored data must exist before the screen is built; the address checked at 445 is
        // already filled when the form opens.
        EditorTestSupport.data();
        EditorTestSupport.letture();
        // Assigned before the screen is built, because the screen is set up with it in place.
        AppContext.gpsHelper = new GPSHelper(RuntimeEnvironment.getApplication());
        Intent intent = new Intent().putExtra("ente_id", 1).putExtra("lettura_id", 1);
        activity = Robolectric.buildActivity(ExtraReadingActivity.class, intent).setup().get();
        // Lets tasks queued during setup finish before a test touches the form.
        TestDevice.idle();
    }

    private void type(int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private void photo() throws Exception {
        // A 6000-byte file of zeros in the cache stands in for a taken picture; only its path and
        // name are handed to the screen.
        File file = new File(activity.getCacheDir(), "extra_1.jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[6000]);
        }
        // With callerid 1 the file fills the first photo slot only, as flag_foto_1 to flag_foto_3
        // show at 462-464.
        Intent result = new Intent().putExtra("filePath", file.getAbsolutePath()).putExtra("fileName", file.getName()).putExtra("callerid", 1);
        activity.onActivityResult(48001, Activity.RESULT_OK, result);
    }

    @Test
    public void missingAccessibilityIsRefusedAndWithItTheReadingIsStored() throws Exception {
        type(R.id.content_lettura_value, "321");
        type(R.id.content_matricola_value, "X77");
        type(R.id.content_calibro_value, "G4");
        type(R.id.content_localita_value, "ROMA");
        type(R.id.content_cap_value, "00100");
        // The address is not typed; it is expected to be prefilled when the screen opens.
        assertEquals("VIA ROMA", ((EditText) activity.findViewById(R.id.content_address_value)).getText().toString());
        photo();

        activity.findViewById(R.id.content_save).performClick();
        TestDevice.idle();
        // The refusal names the missing field "acc", and no LetturaExtra row exists yet.
        assertEquals(activity.getString(R.string.reading_warning_field_required, "acc"), EditorTestSupport.dialogMessage());
        assertTrue(new Select().from(LetturaExtra.class).execute().isEmpty());

        // Picking the "accessible" entry is what lets the second save through; it is stored as
        // acc_nuova "A".
        EditorTestSupport.select((Spinner) activity.findViewById(R.id.contentReadCensimentoCombo), activity.getString(R.string.lettura_acc_accessibile));
        activity.findViewById(R.id.content_save).performClick();
        TestDevice.idle();
        List<LetturaExtra> stored = new Select().from(LetturaExtra.class).execute();
        assertEquals(1, stored.size());
        assertEquals("321", stored.get(0).lettura);
        assertEquals("X77", stored.get(0).matricola);
        assertEquals("A", stored.get(0).acc_nuova);
        // classe is typed nowhere: it comes out as "4" from the calibro "G4" typed above.
        assertEquals("4", stored.get(0).classe);
        assertEquals(1, stored.get(0).flag_foto_1);
        assertEquals(0, stored.get(0).flag_foto_2);
        assertEquals(0, stored.get(0).flag_foto_3);
        // The photo is linked through its lettura_id column to the stored extra reading's
        // lettura_extra_id.
        List<LetturaFoto> photos = new Select().from(LetturaFoto.class).where("lettura_id = ?", stored.get(0).lettura_extra_id).execute();
        assertEquals(1, photos.size());
    }
}
