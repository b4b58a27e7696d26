/*
 * Drives the photo, signature and code-reading screens under Robolectric, with the PictureCamera
 * shadow replacing the platform camera. setUp gives every test a 1280x960 JPEG as the camera's
 * picture and turns off automatic preview closing, so each shot stops on the confirm panel.
 * shootAndConfirm presses capture, advances the main looper, confirms, and returns the result
 * intent for the test to inspect. Other tests feed a built NV21 preview frame, touch strokes on
 * the signature pad and hardware key events, or start a local CompanyServer so the preview can
 * download a missing photo.
 */
package it.fenletec.gea5.devices;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.SystemClock;
import android.speech.SpeechRecognizer;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.github.gcacace.signaturepad.views.SignaturePad;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSpeechRecognizer;

import it.fenletec.gea5.R;
import it.fenletec.gea5.TestDevice;
import it.fenletec.gea5.activities.puntiprese.PuntoPresaActivity;
import it.fenletec.gea5.activities.qrcode.QrCodeActivity;
import it.fenletec.gea5.activities.reading.camera.Camera2Activity;
import it.fenletec.gea5.activities.reading.camera.CameraActivity;
import it.fenletec.gea5.activities.reading.camera.PhotoPreviewActivity;
import it.fenletec.gea5.activities.reading.signature.SignatureActivity;
import it.fenletec.gea5.common.AppContext;
import it.fenletec.gea5.db.entities.ConfigurazioneCensimentoPrese;
import it.fenletec.gea5.db.entities.Dispositivo;
import it.fenletec.gea5.utils.SharedPreferencesStorage;
import it.fenletec.server.CompanyServer;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Issue "Photos, signature and codes": camera screens, photo preview, signature, QR code and imager. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = DevicesTestSupport.PictureCamera.class)
public class DevicesCameraTest {

    /**
     * JUnit creates this folder for each test and deletes it afterwards.
     */
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private Context context;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        // With automatic closing off, the screen waits on the confirm panel, which shootAndConfirm
        // asserts is visible.
        AppContext.UserSettings.cameraAutoClosePreview = false;
        DevicesTestSupport.PictureCamera.picture = DevicesTestSupport.jpeg(1280, 960);
    }

    /** Shoots through the capture button (autofocus never answers: the 1.5 s fallback shoots) and confirms. */
    private static Intent shootAndConfirm(CameraActivity activity) {
        activity.findViewById(R.id.cameraBtnCapture).performClick();
        // Advancing the looper's clock by 1500 ms is what runs the delayed shot, since autofocus
        // never reports back.
        shadowOf(getMainLooper()).idleFor(1500, TimeUnit.MILLISECONDS);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.cameraConfirmPanel).getVisibility());
        TestDevice.press(activity.getWindow().getDecorView(), "Conferma");
        // Confirming must both finish the screen and set RESULT_OK before the intent is read.
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        return shadowOf(activity).getResultIntent();
    }

    @Test
    public void cameraActivitySavesResizedPhotoWithOverlayAndReturnsIt() throws Exception {
        Intent intent = new Intent(context, CameraActivity.class)
                .putExtra("filename", "lettura_42.jpg").putExtra("photores", 1).putExtra("callerid", 2)
                .putExtra("addtimestampoverlay", true).putExtra("addgpsoverlay", true);
        CameraActivity activity = Robolectric.buildActivity(CameraActivity.class, intent).setup().get();

        Intent result = shootAndConfirm(activity);

        String name = result.getStringExtra("fileName");
        // The given name gets an eight-digit and a six-digit timestamp before ".jpg", for example
        // lettura_42_20240101_101500.jpg.
        assertTrue(name, name.matches("lettura_42_\\d{8}_\\d{6}\\.jpg"));
        // The caller id is passed back unchanged so the caller can tell which request the result
        // answers.
        assertEquals(2, result.getIntExtra("callerid", 0));
        File saved = new File(result.getStringExtra("filePath"));
        // Canonical paths are compared, so the saved file must lie under FOTO in the app's
        // external files directory.
        assertEquals(new File(context.getExternalFilesDir(null), "FOTO/" + name).getCanonicalPath(), saved.getPath());
        // 1280x960 resized to the low resolution 320 wide, turned upright, with the overlay band above.
        java.awt.image.BufferedImage photo = ImageIO.read(saved);
        // 1280x960 scaled to 320 wide gives 320x240. Turned upright it becomes 240x320, and the
        // overlay band pushes the height past 320.
        assertEquals(240, photo.getWidth());
        assertTrue(photo.getHeight() > 320);
    }

    @Test
    public void voiceCommandShootsOnlyWhileTheCameraIsShown() {
        ActivityController<CameraActivity> controller = Robolectric.buildActivity(CameraActivity.class, new Intent(context, CameraActivity.class)).setup();
        ShadowSpeechRecognizer voice = Shadow.extract(ShadowSpeechRecognizer.getLatestSpeechRecognizer());
        Bundle said = new Bundle();
        said.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(Arrays.asList("scatta")));
        // A result delivered while paused must not shoot. After resuming, the capture panel is
        // still visible.
        controller.pause();
        voice.triggerOnResults(said);
        controller.resume();
        View capture = controller.get().findViewById(R.id.cameraCapturePanel);
        assertEquals(View.VISIBLE, capture.getVisibility());
        // While the camera is shown, "scatta" hides the capture panel, because the shot has
        // started.
        voice.triggerOnResults(said);
        assertEquals(View.GONE, capture.getVisibility());

        controller.pause().stop().destroy();
        assertTrue(voice.isDestroyed());
        // A result after destroy must not throw, so the test passes just by reaching the end.
        voice.triggerOnResults(said);
    }

    private PuntoPresaActivity newPresaA() {
        ConfigurazioneCensimentoPrese config = new ConfigurazioneCensimentoPrese();
        config.configurazione_id = 1;
        config.ente_id = 1;
        config.fornitura = "A";
        config.campo_collegamento = "pdr";
        config.attiva = true;
        // The configuration must be saved: the activity receives its row id, passed as a long
        // under "configurazione".
        config.save();
        Intent intent = new Intent(context, PuntoPresaActivity.class).putExtra("configurazione", (long) config.getId());
        return Robolectric.buildActivity(PuntoPresaActivity.class, intent).setup().get();
    }

    @Test
    public void camera2ActivitySavesInTheCallersFolderAndTheGridListsIt() throws Exception {
        PuntoPresaActivity presa = newPresaA();
        presa.onPhotoButtonClicked(null);
        // The camera is only recorded as started for result, not run. The test builds it itself
        // from the same intent.
        Intent cameraIntent = shadowOf(presa).getNextStartedActivityForResult().intent;
        assertEquals(Camera2Activity.class.getName(), cameraIntent.getComponent().getClassName());

        Camera2Activity camera = Robolectric.buildActivity(Camera2Activity.class, cameraIntent).setup().get();
        Intent result = shootAndConfirm(camera);

        File saved = new File(result.getStringExtra("filePath"));
        assertTrue(saved.isFile());
        // Photos from the presa screen go into FOTO/new_presa instead of FOTO itself.
        assertEquals(new File(context.getExternalFilesDir(null), "FOTO/new_presa").getCanonicalFile(), saved.getParentFile());
        assertTrue(result.getStringExtra("fileName").matches("IMG_\\d{8}_\\d{6}\\.jpg"));

        // Delivering the camera's result back to the presa screen adds the photo to its grid.
        shadowOf(presa).receiveResult(cameraIntent, Activity.RESULT_OK, result);
        RecyclerView grid = presa.findViewById(R.id.photosRecyclerView);
        assertEquals(1, grid.getAdapter().getItemCount());
    }

    @Test
    public void previewShowsStoredPhotoAndDownloadsMissingOne() throws Exception {
        File stored = temp.newFile("stored.jpg");
        Files.write(stored.toPath(), DevicesTestSupport.jpeg(64, 48));
        Intent local = new Intent(context, PhotoPreviewActivity.class)
                .putExtra("filepath", stored.getPath()).putExtra("title", "Foto 1");
        PhotoPreviewActivity preview = Robolectric.buildActivity(PhotoPreviewActivity.class, local).setup().get();
        // A stored file path is shown directly, so the drawable is set by the end of setup.
        assertNotNull(((ImageView) preview.findViewById(R.id.photoPreviewImage)).getDrawable());
        assertEquals("Foto 1", ((TextView) preview.findViewById(R.id.photoPreviewLabelTitle)).getText().toString());

        File data = temp.newFolder("server");
        // The server data folder holds a user, a token mapped to that user, and the photo file
        // 42_0.jpg for reading 42, index 0.
        Files.writeString(new File(data, "utenti.json").toPath(), "[{\"username\":\"mario\",\"password\":\"x\",\"letturista_id\":1}]");
        Files.writeString(new File(data, "tokens.json").toPath(), "{\"tok-1\":\"mario\"}");
        new File(data, "photos").mkdirs();
        Files.write(new File(data, "photos/42_0.jpg").toPath(), DevicesTestSupport.jpeg(64, 48));
        // Port 0 lets the server pick a free port, and getUrl reports it.
        CompanyServer server = CompanyServer.start(data, 0);
        try {
            AppContext.Dispositivo = new Dispositivo();
            // The app reads the server address from AppContext.Dispositivo, so the download goes
            // to this local server.
            AppContext.Dispositivo.rest_server = server.getUrl();
            DevicesTestSupport.lettura(42, "SPE");
            // Stores token tok-1, which tokens.json maps to user mario, for the download to send.
            new SharedPreferencesStorage(context, context.getString(R.string.preference_gea)).set("accessToken", "tok-1");

            Intent remote = new Intent(context, PhotoPreviewActivity.class)
                    .putExtra("letturaId", 42).putExtra("photoIndex", 0).putExtra("title", "Foto 1");
            PhotoPreviewActivity download = Robolectric.buildActivity(PhotoPreviewActivity.class, remote).setup().get();
            ImageView image = download.findViewById(R.id.photoPreviewImage);
            // The download runs asynchronously, so the test polls until the image appears.
            TestDevice.waitFor(() -> image.getDrawable() != null);
            assertEquals(View.GONE, download.findViewById(R.id.errorText).getVisibility());
        } finally {
            server.stop();
        }
    }

    @Test
    public void signatureIsSavedAndAnEmptyPadRefused() throws Exception {
        Intent intent = new Intent(context, SignatureActivity.class).putExtra("filename", "firma_42.jpg");
        SignatureActivity activity = Robolectric.buildActivity(SignatureActivity.class, intent).setup().get();

        // Confirming an empty pad shows the "Firma non presente" dialog and neither finishes the
        // screen nor sets a result.
        TestDevice.press(activity.getWindow().getDecorView(), "Conferma");
        assertFalse(activity.isFinishing());
        assertNull(shadowOf(activity).getResultIntent());
        assertEquals("Firma non presente", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());

        SignaturePad pad = activity.findViewById(R.id.signature_pad);
        // A stroke from (20,20) through ten moves of 15 right and 8 down, ending at (170,100)
        // after 250 ms, leaves the pad non-empty.
        long t = SystemClock.uptimeMillis();
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 20, 20, 0));
        for (int i = 1; i <= 10; i++)
            pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * i, MotionEvent.ACTION_MOVE, 20 + 15 * i, 20 + 8 * i, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 250, MotionEvent.ACTION_UP, 170, 100, 0));
        assertFalse(pad.isEmpty());

        TestDevice.press(activity.getWindow().getDecorView(), "Conferma");
        assertTrue(activity.isFinishing());
        Intent result = shadowOf(activity).getResultIntent();
        assertTrue(result.getStringExtra("fileName").matches("firma_42_\\d{8}_\\d{6}\\.jpg"));
        // A non-zero length shows the signature image was actually written.
        assertTrue(new File(result.getStringExtra("filePath")).length() > 0);
    }

    @Test
    public void qrCodeActivityReturnsTheTextOfTheFramedCode() throws Exception {
        QrCodeActivity activity = Robolectric.buildActivity(QrCodeActivity.class).setup().get();
        // The shadow keeps the last camera opened, which is the one QrCodeActivity opened in
        // setup.
        Camera camera = DevicesTestSupport.PictureCamera.last;
        Camera.Size size = camera.getParameters().getPreviewSize();

        // NV21 frame: the luminance plane holds the QR code on white, the chroma plane is grey.
        byte[] frame = new byte[size.width * size.height * 3 / 2];
        Arrays.fill(frame, (byte) 0xFF);
        Arrays.fill(frame, size.width * size.height, frame.length, (byte) 128);
        BitMatrix qr = new QRCodeWriter().encode("MATR-0042", BarcodeFormat.QR_CODE, 300, 300);
        // Centres the 300x300 code. For example, a 640-wide preview gives left = (640 - 300) / 2 =
        // 170. The preview must be at least 300x300.
        int left = (size.width - 300) / 2;
        int top = (size.height - 300) / 2;
        for (int y = 0; y < 300; y++)
            for (int x = 0; x < 300; x++)
                if (qr.get(x, y))
                    frame[(top + y) * size.width + left + x] = 0;
        ((DevicesTestSupport.PictureCamera) Shadow.extract(camera)).invokePreviewCallback(frame);

        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals("MATR-0042", shadowOf(activity).getResultIntent().getStringExtra("result"));
    }

    @Test
    public void hardwareScannerKeysFillThePresaCode() {
        PuntoPresaActivity presa = newPresaA();
        // Key-up events are sent straight to the activity as a hardware scanner would send them,
        // with ENTER ending the code.
        for (int key : new int[]{KeyEvent.KEYCODE_P, KeyEvent.KEYCODE_R, KeyEvent.KEYCODE_7, KeyEvent.KEYCODE_ENTER})
            presa.onKeyUp(key, new KeyEvent(KeyEvent.ACTION_UP, key));
        // Idling lets any posted work finish before the field is read. The letters arrive
        // lowercase, as "pr7".
        shadowOf(getMainLooper()).idle();
        assertEquals("pr7", ((TextView) presa.findViewById(R.id.codicePresaText)).getText().toString());
    }
}
