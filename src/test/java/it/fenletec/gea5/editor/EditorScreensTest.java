/*
 * Checks the screens reached from the reading page under Robolectric: the summary, the sub-meter
 * list, the contract alert dialog, the camera handoff and the photo preview. setUp rebuilds the
 * fixture from EditorTestSupport.data before every test. Each test works through the static
 * ReadingContext, and opens the next activity by replaying the intent the previous screen started.
 * The server rule gives the photo-download test a data folder and a url. The device is activated
 * against that url before the reading page opens.
 */
package it.fenletec.gea5.editor;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;

import androidx.appcompat.widget.PopupMenu;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.activeandroid.query.Select;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import it.fenletec.gea5.R;
import it.fenletec.gea5.TestDevice;
import it.fenletec.gea5.activities.reading.ReadingActivity;
import it.fenletec.gea5.activities.reading.ReadingSummaryActivity;
import it.fenletec.gea5.activities.reading.camera.CameraActivity;
import it.fenletec.gea5.activities.reading.camera.PhotoPreviewActivity;
import it.fenletec.gea5.activities.reading.defalchi.DefalchiActivity;
import it.fenletec.gea5.common.reading.ReadingContext;
import it.fenletec.gea5.config.reading.ReadingConfig;
import it.fenletec.gea5.db.ReadingsDAO;
import it.fenletec.gea5.db.entities.Alert;
import it.fenletec.gea5.db.entities.Appalto;
import it.fenletec.gea5.db.entities.Lettura;
import it.fenletec.gea5.db.entities.LetturaFoto;

import static it.fenletec.gea5.TestDevice.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 3, 5, 6, 7: the summary, the sub-meter list, the contract alert, a photo taken for the reading or kept by the server. */
@RunWith(RobolectricTestRunner.class)
public class EditorScreensTest {
    /**
     * Contract from the fixture; tests change a flag or the alert link on it and save it before
     * opening a screen.
     */
    private Appalto appalto;

    /**
     * Rule that gives a test a server with a data folder and a url; of these tests, only the photo
     * download uses it.
     */
    @Rule
    public final TestDevice.Server server = new TestDevice.Server();

    @Before
    public void setUp() {
        appalto = EditorTestSupport.data();
    }

    @Test
    public void summaryShowsTheConfiguredFieldsAndConfirmsWhenAskedForAResult() {
        // The changes stay in memory only: this object is in the list that letture() also put in
        // ReadingContext, and the config is loaded for it after the edits.
        Lettura lettura = EditorTestSupport.letture().get(0);
        lettura.Rilevazioni.get(0).lettura = "150";
        lettura.segn1 = "20";
        lettura.matricola_nuova = "X999";
        // With indirizzo null, the address text shows only the civico, 1.
        lettura.indirizzo = null;
        ReadingContext.config = ReadingConfig.load(lettura);

        ReadingSummaryActivity summary = Robolectric.buildActivity(ReadingSummaryActivity.class).setup().get();
        assertEquals("1", text(summary, R.id.indirizzoText).trim());
        ViewGroup rows = summary.findViewById(R.id.container);
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < rows.getChildCount(); i++)
            shown.add(text(rows.getChildAt(i), R.id.label) + " " + text(rows.getChildAt(i), R.id.content));
        // Rows follow the configuration's order: the value, the segnalazione shown by its
        // description, then the new serial.
        assertEquals(Arrays.asList("Lettura: 150", "Segnalazione: Sigillo rotto", "Matricola nuova: X999"), shown);
        // Opened without a caller, the summary hides its save button.
        assertEquals(View.GONE, summary.findViewById(R.id.saveButton).getVisibility());

        ReadingActivity reading = EditorTestSupport.readingActivity(0);
        // The summary is started for a result from a reading page; the calling activity is set so
        // that the save click can finish with RESULT_OK.
        reading.startActivityForResult(new Intent(reading, ReadingSummaryActivity.class), 1);
        Intent started = shadowOf(reading).getNextStartedActivityForResult().intent;
        ReadingSummaryActivity forResult = Robolectric.buildActivity(ReadingSummaryActivity.class, started).setup().get();
        shadowOf(forResult).setCallingActivity(reading.getComponentName());
        forResult.onSaveButtonClicked(null);
        assertEquals(Activity.RESULT_OK, shadowOf(forResult).getResultCode());
    }

    @Test
    public void subMeterListShowsTheParentsReadingsAndRefreshesAnUpdatedOne() {
        // With flag_defalchi set, the page offers the letturaDefalchi button that opens the
        // sub-meter list.
        appalto.flag_defalchi = 1;
        appalto.save();
        EditorTestSupport.letture();
        ActivityController<ReadingActivity> parent = Robolectric.buildActivity(ReadingActivity.class).setup();
        TestDevice.idle();
        ReadingContext.currentContentFragment.requireView().findViewById(R.id.letturaDefalchi).performClick();
        Intent intent = shadowOf(parent.get()).getNextStartedActivity();
        // The parent is paused and stopped as if the list covered it, so it can be restarted at
        // the end.
        parent.pause().stop();
        ActivityController<DefalchiActivity> defalchi = Robolectric.buildActivity(DefalchiActivity.class, intent).setup();
        DefalchiActivity activity = defalchi.get();
        TestDevice.idle();
        ListView list = activity.findViewById(R.id.genericListView);
        // The list holds readings 2 and 3, the two whose matricola_contatore_padre is M001, the
        // serial of reading 1.
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("Utente 2", ((Lettura) list.getAdapter().getItem(0)).utente);
        assertEquals("Utente 3", ((Lettura) list.getAdapter().getItem(1)).utente);

        Lettura three = new Select().from(Lettura.class).where("lettura_id = ?", 3).executeSingle();
        three.utente = "Utente tre";
        three.save();
        // The row is changed in the database and then announced with a local broadcast naming id
        // 3; the list's entry must show the new name afterwards.
        LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent("it.fenletec.gea5.BROADCAST_LETTURA_UPDATED").putExtra("id", 3));
        TestDevice.idle();
        assertEquals("Utente tre", ((Lettura) list.getAdapter().getItem(1)).utente);

        // Clicking position 1 opens ReadingActivity with a POSITION_LIST that must index reading 3
        // within the shared ReadingContext.letture.
        list.performItemClick(null, 1, 1);
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(ReadingActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(3, ReadingContext.letture.get(opened.getIntExtra("POSITION_LIST", -1)).lettura_id);

        // the sub-meter's reading screen, then Back to the list and Back to the parent reading
        defalchi.pause().stop();
        // After this teardown order, the parent page must again show reading 1 as the current
        // reading of ReadingContext.
        Robolectric.buildActivity(ReadingActivity.class, opened).setup().pause().stop().destroy();
        defalchi.restart().resume().pause().stop().destroy();
        parent.restart().resume();
        TestDevice.idle();
        assertEquals("Utente 1", TestDevice.text(ReadingContext.currentContentFragment.requireView(), R.id.nominativoText));
        assertEquals(1, ReadingContext.getCurrentLettura().lettura_id);
    }

    @Test
    public void editMenuShowsTheContractAlert() {
        // The alert is stored with a daily periodicity and linked to the contract through alert_id
        // 4 before the screen opens.
        Alert alert = new Alert();
        alert.alert_id = 4;
        alert.titolo = "Cani";
        alert.messaggio = "Attenzione ai cani in via Roma";
        alert.periodicita = Alert.PERIODICITA_GIORNALIERA;
        alert.save();
        appalto.alert_id = 4;
        appalto.save();
        ReadingActivity activity = EditorTestSupport.readingActivity(0);

        // The PopupMenu is inflated only to obtain the editAppaltoAlert item, which is passed
        // straight to the activity's click handler.
        PopupMenu menu = new PopupMenu(activity, activity.findViewById(R.id.readingBtnEdit));
        menu.inflate(R.menu.menu_reading_edit);
        activity.onMenuItemClick(menu.getMenu().findItem(R.id.editAppaltoAlert));
        TestDevice.idle();
        assertEquals("Attenzione ai cani in via Roma", EditorTestSupport.dialogMessage());
    }

    @Test
    public void photoTakenFromThePageIsStoredForTheReading() throws Exception {
        ReadingActivity activity = EditorTestSupport.readingActivity(0);
        // The second photo button starts CameraActivity for a result, with preview-only mode off.
        ReadingContext.currentContentFragment.requireView().findViewById(R.id.contentReadPhotoBtnCamera2).performClick();
        Intent camera = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(CameraActivity.class.getName(), camera.getComponent().getClassName());
        assertEquals(false, camera.getBooleanExtra(CameraActivity.PARAM_IS_PREVIEW_ONLY, true));

        // The test stands in for the camera: it writes 6000 bytes under the file name it was given
        // in the cache folder, then returns the path, the name and the caller id it received.
        File file = new File(activity.getCacheDir(), camera.getStringExtra(CameraActivity.PARAM_FILE_NAME));
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[6000]);
        }
        Intent result = new Intent().putExtra(CameraActivity.RESULT_FILE_PATH, file.getAbsolutePath())
                .putExtra(CameraActivity.RESULT_FILE_NAME, file.getName())
                .putExtra(CameraActivity.RESULT_CALLER_ID, camera.getIntExtra(CameraActivity.PARAM_CALLER_ID, 0));
        // Delivering the result stores a LetturaFoto for reading 1 with indice_foto 2, which
        // matches the second button, and makes that button's view control visible.
        shadowOf(activity).receiveResult(camera, Activity.RESULT_OK, result);
        TestDevice.idle();

        LetturaFoto photo = new Select().from(LetturaFoto.class).where("lettura_id = ?", 1).executeSingle();
        assertNotNull(photo);
        assertEquals(2, photo.indice_foto);
        assertEquals(file.getName(), photo.nome_file);
        assertEquals(View.VISIBLE, ReadingContext.currentContentFragment.requireView().findViewById(R.id.contentReadPhotoBtnView2).getVisibility());
    }

    @Test
    public void photoOfTheReadingOnlyOnTheServerIsDownloadedFromThePage() throws Exception {
        // flag_foto_1 is set while the image exists only in the server's folder as photos/1_1.jpg.
        // The launcher icon is copied there so the file is a real picture.
        Lettura lettura = ReadingsDAO.getLetturaById(1);
        lettura.flag_foto_1 = 1;
        lettura.save();
        new File(server.data, "photos").mkdirs();
        Files.copy(new File("src/main/res/mipmap/ic_launcher.png").toPath(), new File(server.data, "photos/1_1.jpg").toPath());
        TestDevice.activateOnServer(TestDevice.dispositivo(1, server.url()));
        ReadingActivity activity = EditorTestSupport.readingActivity(0);

        View view = ReadingContext.currentContentFragment.requireView().findViewById(R.id.contentReadPhotoBtnView);
        // The first photo's view button must be shown even though no local file exists.
        assertTrue(view.isShown());
        view.performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        PhotoPreviewActivity preview = Robolectric.buildActivity(PhotoPreviewActivity.class, intent).setup().get();
        // The preview is not checked at once: the test waits until the ImageView has a drawable,
        // and then requires the error text to stay hidden.
        TestDevice.waitFor(() -> ((ImageView) preview.findViewById(R.id.photoPreviewImage)).getDrawable() != null);
        assertEquals(View.GONE, preview.findViewById(R.id.errorText).getVisibility());
    }
}
