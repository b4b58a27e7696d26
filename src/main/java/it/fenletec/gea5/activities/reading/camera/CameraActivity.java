/*
 * A full-screen camera screen built on the legacy android.hardware.Camera API. It opens the
 * camera, sets rotation, picture size, focus and flash from intent extras and device support, and
 * shows a CameraPreview. A shot starts from the capture button, the spoken word "scatta" or a
 * touch to focus. Autofocus races a 1.5 second timer, and whichever finishes first calls
 * capturePicture, with mIsTakingPhoto and the handler making sure only one capture runs. The JPEG
 * bytes reach onPictureTaken and are either saved at once or held behind a confirm panel.
 * savePhoto scales the picture, turns it upright, adds bands and text overlays, writes the file
 * and returns its name, path and caller id as the activity result.
 */
package it.fenletec.gea5.activities.reading.camera;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.hardware.Camera;
import android.hardware.Camera.Parameters;
import android.hardware.Camera.Size;
import android.os.Bundle;
import android.os.Handler;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.util.Base64;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.exifinterface.media.ExifInterface;
import androidx.lifecycle.Lifecycle;

import it.fenletec.gea5.R;
import it.fenletec.gea5.activities.common.BaseActivity;
import it.fenletec.gea5.common.AppConsts;
import it.fenletec.gea5.common.AppContext;
import it.fenletec.gea5.common.CameraHelper;
import it.fenletec.gea5.common.JavaHelper;
import it.fenletec.gea5.common.LogHelper;
import it.fenletec.gea5.common.UIHelper;
import it.fenletec.gea5.common.UtilityHelper;
import it.fenletec.gea5.controls.CameraPreview;
import it.fenletec.gea5.utils.SharedPreferencesStorage;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Implements Camera.PictureCallback so that passing this to mCamera.takePicture delivers the JPEG
 * bytes to onPictureTaken.
 */
public class CameraActivity extends BaseActivity implements Camera.PictureCallback {

    /**
     * SharedPreferences file that keeps the focus and flash indexes between openings of the
     * camera.
     */
    private final static String     USER_PREFS_NAME = "userprefs_camera_crypt";
    /**
     * Zoom steps added or removed per button press; the zoom handlers clamp the result to
     * 0..getMaxZoom.
     */
    private final static int        ZOOM_INCREMENT = 3;
    /**
     * Upper-case extension used only for file names whose title contains FORMAT_EXTRA_READING;
     * savePhoto also uses it as the marker that gets "_1" appended.
     */
    public final String FORMAT_JPG_CAPS = ".JPG";
    public static final String FORMAT_JPG = ".jpg";
    /**
     * When the title contains this text, savePhoto inserts "_1" before the extension and switches
     * to FORMAT_JPG_CAPS.
     */
    public static final String FORMAT_EXTRA_READING = "extra_letture";
    /**
     * Pixel padding around overlay text and its black box, also counted twice into each band row
     * height.
     */
    public static final int TEXT_MARGIN = 5;
    /**
     * Boolean extra keys; when absent, getBoolean yields false and no timestamp or GPS line is
     * drawn.
     */
    public static final String APPLY_TIMESTAMP_OVERLAY = "addtimestampoverlay";
    public static final String APPLY_GPS_OVERLAY = "addgpsoverlay";
    /**
     * Text from the APPLY_CUSTOM_OVERLAY extra, drawn bottom right on a band added below the
     * picture.
     */
    private String applyCustomOverlay;
    /**
     * Text from the APPLY_READING_OVERLAY extra, drawn top right, before the timestamp when both
     * are present.
     */
    private String applyReadingOverlay;

    private static final String TAG = "GEACAMERA_OLD";
    //ATTENZIONE, digitare sempre gli stessi valori della costante sotto
    public static final String PARAM_CALLER_ID = "callerid";
    /**
     * Every extra is optional; loadActivityParams keeps defaults when the intent carries no extras
     * bundle.
     */
    public static final String PARAM_TITLE = "title";
    public static final String PARAM_IS_PREVIEW_ONLY = "previewonly";
    public static final String PARAM_PHOTO_RES = "photores";
    public static final String PARAM_FILE_NAME = "filename";
    public static final String APPLY_CUSTOM_OVERLAY = "addcustomoverlay";
    public static final String APPLY_READING_OVERLAY = "addReadingOverlay";

    //ATTENZIONE, digitare sempre gli stessi valori della costante sopra
    public static final String RESULT_CALLER_ID = "callerid";
    /**
     * Result extras filled by savePhoto and set with RESULT_OK together with the caller id.
     */
    public static final String RESULT_FILE_PATH = "filePath";
    public static final String RESULT_FILE_NAME = "fileName";

    /**
     * Read from the intent and echoed back unchanged in the result, so the caller can match the
     * answer to its request.
     */
    private int                     callerId;
    private String                  title;
    private boolean                 paramPreviewOnly;
    /**
     * Chooses desiredWidth and desiredHeight in loadActivityParams and the text size in initPaint;
     * any value other than 1 or 2 acts as the normal case.
     */
    private int                     paramPhotoResolution;
    private Camera                  mCamera;
    private CameraPreview           mPreview;
    private ImageView               mImageViewPreview;
    /**
     * JPEG held while the confirm panel waits for a decision; cleared on cancel and after a
     * preview-only save.
     */
    private byte[]                  photoData;
    /**
     * Local copy of the zoom level, starting at 0, so the buttons can step it without reading it
     * back from the camera.
     */
    private int                     currentZoom;
    private ArrayList<String>       availableFlashModes;
    /**
     * Index into availableFlashModes; it can point past the list, in which case
     * updateCurrentFlashMode leaves the camera unchanged.
     */
    private int                     currentFlashModeIdx;
    private ArrayList<String>       availableFocusModes;
    private int                     currentFocusModeIdx;
    /**
     * Target width used both to pick the camera picture size and to scale the decoded bitmap in
     * savePhoto.
     */
    private int                     desiredWidth;
    private int                     desiredHeight;
    private boolean                 isCaptureScreenImage;
    /**
     * Base name from the intent; savePhoto replaces it with a timestamped name, and that name is
     * what the result reports.
     */
    private String                  fileName;
    /**
     * Created in onCreate, started in onResume, cancelled in onPause and destroyed in onDestroy.
     */
    private SpeechRecognizer mSpeechRecognizer;
    private boolean applyTimeStampOverlay;
    private boolean applyGpsOverlay;

    /**
     * True from a shot request until a capture happens; the autofocus callback captures only while
     * it is set, which keeps the timer and the focus callback from both shooting.
     */
    private boolean mIsTakingPhoto = false;
    /**
     * Main-thread handler that runs the fallback capture; onDestroy clears its queue and nulls it.
     */
    private Handler mHandler;
    private long mTakePhotoTimestamp = 0;

    /**
     * Fallback capture posted by takePicture; it fires 1500 ms later unless a successful autofocus
     * has removed it first.
     */
    private Runnable mRunnable = new Runnable() {
        @Override
        public void run() {
            capturePicture();
            mIsTakingPhoto = false;
        }
    };

    /**
     * Order matters here. checkCameraFeatures must build the mode lists before loadUserPrefs reads
     * their sizes, and both must run before updateCurrentFocusMode and updateCurrentFlashMode
     * apply the chosen indexes. loadActivityParams needs the camera already opened, because it
     * sets the picture size.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reading_camera);

        mImageViewPreview = (ImageView) findViewById(R.id.camera_preview_imageview);
        mHandler = new Handler();

        // Create an instance of Camera
        mCamera = CameraHelper.getCameraInstance();
        // Setting camera orienation
        initCameraSettings();
        //Controllo quali features sono supportate dalla fotocamera del telefono
        checkCameraFeatures();
        //Caricamento preferenze utente
        loadUserPrefs();
        //Carico e configuro i parametri di attività
        loadActivityParams();
        // Create our Preview view and set it as the content of our activity.
        mPreview = new CameraPreview(this, mCamera);
        // The CameraPreview is added to the layout's container, so it sits inside the existing
        // screen rather than replacing it.
        FrameLayout previewContatiner = (FrameLayout) findViewById(R.id.cameraPreviewContainer);
        previewContatiner.addView(mPreview);
        isCaptureScreenImage = false;
        // Starts in capture mode: the confirm panel and preview image are hidden, and the option
        // and capture panels are shown.
        cameraConfirmPanelVisible(false);
        updateCurrentFocusMode();
        updateCurrentFlashMode();

        // Volume is muted for the whole life of the screen; onDestroy turns it back on after
        // releasing the camera.
        UtilityHelper.muteVolume(this, true);

        // The recognizer is only created here; listening begins in onResume, once the screen is
        // resumed.
        mSpeechRecognizer = SpeechRecognizer.createSpeechRecognizer(this);
        mSpeechRecognizer.setRecognitionListener(new SpeechListener());

        LogHelper.logActivityNavigation( CameraActivity.class );
    }

    /**
     * Asks for free-form recognition; onResults does the word matching and calls this again, so
     * listening runs in a loop while the screen is resumed.
     */
    private void startListening() {

        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        intent.putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE, this.getPackageName());
        mSpeechRecognizer.startListening(intent);

    }

    /**
     * Only onError and onResults act. Both restart listening while resumed, and onResults may
     * start a shot.
     */
    private class SpeechListener implements RecognitionListener {

        @Override
        public void onReadyForSpeech(Bundle params) {

        }

        @Override
        public void onBeginningOfSpeech() {

        }

        @Override
        public void onRmsChanged(float rmsdB) {

        }

        @Override
        public void onBufferReceived(byte[] buffer) {

        }

        @Override
        public void onEndOfSpeech() {

        }

        @Override
        public void onError(int error) {
            // A paused or destroyed screen does not listen: onResume starts again.
            if (getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED))
                startListening();
        }

        @Override
        public void onResults(Bundle results) {

            // A command heard while the screen is paused or destroyed takes no picture.
            if (!getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED))
                return;
            ArrayList<String> matches = results
                    .getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
            for (String result : matches) {
                // Only the exact word, ignoring case, triggers a shot. The shown check keeps a
                // voice command from starting a second capture while takePicture has hidden the
                // capture panel, capturePicture has hidden the button or the confirm panel is
                // showing.
                if (result.equalsIgnoreCase("scatta")) {
                    if (findViewById(R.id.cameraBtnCapture).isShown()) {
                        Log.d("LOG_PHOTO_READING", "SCATTO TRAMITE COMANDO VOCALE");
                        takePicture();
                    }
                }
            }

            // Listening is restarted after every result and every error while the screen is
            // resumed; onPause cancels it and onResume starts it again.
            startListening();
        }

        @Override
        public void onPartialResults(Bundle partialResults) {

        }

        @Override
        public void onEvent(int eventType, Bundle params) {

        }
    }

    /**
     * Asks the recognizer to stop; onDestroy calls it before destroying the recognizer.
     */
    private void stopListening() {

        if (mSpeechRecognizer != null) {
            mSpeechRecognizer.stopListening();
        }
    }

    /**
     * Setting camera orientation
     */
    private void initCameraSettings() {

        // Turns the preview display by 90 degrees and asks the camera to tag or rotate captured
        // pictures by 90 degrees. A failure is only logged, with no message shown to the user.
        try {
            mCamera.setDisplayOrientation(90);
            Parameters p = mCamera.getParameters();

            p.setRotation(90);

            mCamera.setParameters(p);
        }
        catch( Exception e ) {
            logException(e, UIHelper.MessageTypes.None);
        }

    }

    /**
     * Carica i parametri passati a questa classe
     */
    private void loadActivityParams() {

        // Reads the optional extras, puts the title in the header, then picks a picture size. An
        // exact match of the desired size wins; otherwise it takes the first size at least as wide
        // with the same aspect ratio. Any exception shows an alert.
        try {
            //I parametri sono opzionali, quindi carico valori di default per i vuoti
            this.title = null;
            this.paramPreviewOnly = false;
            this.paramPhotoResolution = 0;
            // Without extras, callerId stays 0 and fileName stays null; savePhoto then generates
            // an IMG_ name.
            if (getIntent().getExtras() != null) {
                this.callerId = getIntent().getExtras().getInt(PARAM_CALLER_ID);
                this.title = getIntent().getExtras().getString(PARAM_TITLE);
                this.paramPreviewOnly = getIntent().getExtras().getBoolean(PARAM_IS_PREVIEW_ONLY,
                        false);
                this.paramPhotoResolution = getIntent().getExtras().getInt(PARAM_PHOTO_RES,
                        0);
                this.fileName = getIntent().getExtras().getString(PARAM_FILE_NAME);
                this.applyTimeStampOverlay = getIntent().getExtras().getBoolean(APPLY_TIMESTAMP_OVERLAY);
                this.applyGpsOverlay = getIntent().getExtras().getBoolean(APPLY_GPS_OVERLAY);
                this.applyCustomOverlay = getIntent().getExtras().getString(APPLY_CUSTOM_OVERLAY);
                this.applyReadingOverlay = getIntent().getExtras().getString(APPLY_READING_OVERLAY);
            }

            if (this.title != null && this.title.length() > 0)
                ((TextView) findViewById(R.id.cameraLabelTile)).setText(this.title);

            //Configuro la risoluzione di scatto
            Parameters p = mCamera.getParameters();
            List<Size> sizes = p.getSupportedPictureSizes();

            //0 = normale, 1 = bassa, 2 = alta
            desiredWidth = 640;
            desiredHeight = 480;
            if (this.paramPhotoResolution == 1) {
                desiredWidth = 320;
                desiredHeight = 240;
            }
            else if (this.paramPhotoResolution == 2) {
                desiredWidth = 1024;
                desiredHeight = 768;
            }

            // Exact match first. With resolution 2, a device listing 1024x768 gets exactly that
            // size.
            boolean resSettled = false;
            for (Size size : sizes) {
                if (size.width == desiredWidth && size.height == desiredHeight) {
                    p.setPictureSize(size.width, size.height);
                    resSettled = true;
                    break;
                }
            }

            //Cerco la miglior altezza per una determinata larghezza
            if (!resSettled) {
                // For example, if 640x480 is missing but 800x600 is listed, both ratios come out
                // as the same float, about 1.333, so 800x600 is chosen. If nothing matches, the
                // camera's current picture size is kept, and savePhoto still scales to
                // desiredWidth.
                float desiredAspectRatio = (float) desiredWidth / (float) desiredHeight;
                for (Size size : sizes) {
                    if (size.height != 0 && size.width >= desiredWidth) {
                        float aspectRatio = (float) size.width / (float) size.height;
                        if (aspectRatio == desiredAspectRatio) {
                            p.setPictureSize(size.width, size.height);
                            break;
                        }
                    }
                }
            }

            mCamera.setParameters(p);
        }
        catch( Exception e ) {
            logException(e, UIHelper.MessageTypes.Alert);
        }

    }

    /**
     * Carico dallo SharedPreferences le preferenze utente
     */
    private void loadUserPrefs() {

        // Loads the saved focus index and fixes the starting flash index. The stored flash index
        // is not read back here.
        try {
            SharedPreferencesStorage sharedPreferences = new SharedPreferencesStorage(this, USER_PREFS_NAME);

            if (availableFocusModes.size() > 0) {
                //Carico il focus scelto dall'utente
                currentFocusModeIdx = sharedPreferences.get("currentFocusModeIdx", 0);
                // A stored index outside the current list, for example after the device reports
                // fewer focus modes, falls back to the first mode.
                if (currentFocusModeIdx < 0 || currentFocusModeIdx >= availableFocusModes.size())
                    currentFocusModeIdx = 0;
            }

            if (availableFlashModes.size() > 0) {
                //Il flash parte sempre dalla stessa modalita'
                currentFlashModeIdx = 2;
            }
        }
        catch( Exception e ) {
            logException(e);
        }
    }

    /**
     * Salvo la configurazione corrente delle opzioni della fotocamera nello SharedPreferences
     * in maniera da caricarla ogni volta che l'utente apre la fotocamera
     */
    private void saveUserPrefs() {

        // Stores both indexes, called from onStop; only the focus index is restored by
        // loadUserPrefs.
        try {
            SharedPreferencesStorage sharedPreferences = new SharedPreferencesStorage(this, USER_PREFS_NAME);

            //Salvo l'opzione di focus corrente
            sharedPreferences.set( "currentFocusModeIdx", currentFocusModeIdx);
            //Salvo l'opzione di flash corrente
            sharedPreferences.set( "currentFlashModeIdx", currentFlashModeIdx);
        }
        catch( Exception e ) {
            logException(e);
        }
    }

    /**
     * Start camera preview
     */
    private void startPreviewCamera() {

        // Errors from startPreview are swallowed, so a failed restart leaves a still preview with
        // no message.
        try {

            if( mCamera != null )
                mCamera.startPreview();

        }
        catch( Exception e ) {}

    }

    /**
     * Stops camera preview
     */
    @Override
    protected void onPause() {

        // Cancelling recognition first means the listener sees a non-resumed state and does not
        // restart; the preview is then stopped before the superclass pause.
        if (mSpeechRecognizer != null)
            mSpeechRecognizer.cancel();
        stopPreviewCamera();
        super.onPause();
    }

    /**
     * Start camera preview
     */
    @Override
    protected void onResume() {

        // Restarts the preview and the listening loop each time the screen comes back to the
        // front.
        super.onResume();
        startPreviewCamera();
        startListening();
    }

    /**
     * Saving user settings
     */
    @Override
    protected void onStop() {

        // Saving in onStop means that leaving the screen in any way keeps the user's focus choice
        // for the next opening.
        saveUserPrefs();
        super.onStop();
    }

    /**
     * Release camera
     */
    @Override
    protected void onDestroy() {
        // The handler queue is emptied first, so a pending fallback capture cannot call
        // takePicture on a released camera. Failures while releasing are logged, and the volume is
        // still unmuted afterwards.
        super.onDestroy();
        try {

            mHandler.removeCallbacksAndMessages(null);
            mHandler = null;

            stopListening();
            if (mSpeechRecognizer != null)
                mSpeechRecognizer.destroy();

            stopPreviewCamera();
            mCamera.release();
        }
        catch( Exception ex ) {
            Log.e("GEA5", "Error releasing camera.", ex );
        }

        UtilityHelper.muteVolume(this, false);

    }

    /**
     * Stop camera preview
     */
    private void stopPreviewCamera() {

        // Errors from stopPreview are swallowed; onPause and onDestroy both call this.
        try {

            if( mCamera != null )
                mCamera.stopPreview();

        }
        catch( Exception e ) {}

    }

    /**
     * Hides the zoom, flash and focus buttons the device cannot use and builds the mode lists that
     * the cycle buttons step through. The list order fixes the cycle order.
     */
    private void checkCameraFeatures() {
        try {
            Parameters parameters = mCamera.getParameters();

            //Controllo lo zoom
            if (!parameters.isZoomSupported()) {
                findViewById(R.id.cameraBtnZoomIn).setVisibility(View.GONE);
                findViewById(R.id.cameraBtnZoomOut).setVisibility(View.GONE);
            }

            //Controllo i modi del flash supportati dal dispositivo (auto/torcia/on/off)
            availableFlashModes = new ArrayList<String>();
            // Flash modes are added in the order auto, on, torch, off. With all four present, the
            // starting index 2 from loadUserPrefs selects torch.
            if (parameters.getSupportedFlashModes() != null) {
                if (parameters.getSupportedFlashModes().contains(Parameters.FLASH_MODE_AUTO)) {
                    availableFlashModes.add(Parameters.FLASH_MODE_AUTO);
                }
                if (parameters.getSupportedFlashModes().contains(Parameters.FLASH_MODE_ON)) {
                    availableFlashModes.add(Parameters.FLASH_MODE_ON);
                }
                if (parameters.getSupportedFlashModes().contains(Parameters.FLASH_MODE_TORCH)) {
                    availableFlashModes.add(Parameters.FLASH_MODE_TORCH);
                }
                if (parameters.getSupportedFlashModes().contains(Parameters.FLASH_MODE_OFF)) {
                    availableFlashModes.add(Parameters.FLASH_MODE_OFF);
                }
            }
            if (availableFlashModes.size() == 0) {
                findViewById(R.id.cameraBtnFlash).setVisibility(View.GONE);
            }

            //Controllo i modi del focus supportati dal dispositivo (continuo o auto/macro/fissa)
            availableFocusModes = new ArrayList<String>();
            // Continuous-picture focus is preferred, and auto focus is added only when continuous
            // is missing, so at most one of the two is in the list. Macro and fixed follow when
            // supported.
            if (parameters.getSupportedFocusModes() != null) {
                if (parameters.getSupportedFocusModes().contains(
                        Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                    availableFocusModes.add(Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
                }
                else if (parameters.getSupportedFocusModes().contains(
                        Parameters.FOCUS_MODE_AUTO)) {
                    availableFocusModes.add(Parameters.FOCUS_MODE_AUTO);
                }
                if (parameters.getSupportedFocusModes().contains(Parameters.FOCUS_MODE_MACRO)) {
                    availableFocusModes.add(Parameters.FOCUS_MODE_MACRO);
                }
                if (parameters.getSupportedFocusModes().contains(Parameters.FOCUS_MODE_FIXED)) {
                    availableFocusModes.add(Parameters.FOCUS_MODE_FIXED);
                }
            }
            if (availableFocusModes.size() == 0) {
                findViewById(R.id.cameraBtnAutoFocus).setVisibility(View.GONE);
            }
        }
        catch( Exception e ) {
            logException(e);
        }
    }

    /**
     * Incrementa lo zoom
     *
     * @param view
     */
    public void cameraBtnZoomInOnClick(View view) {

        // For example, with a maximum zoom of 10, pressing at 9 gives 12, which is clamped to 10.
        // At the maximum, nothing is sent to the camera.
        try {
            Parameters p = mCamera.getParameters();
            if (currentZoom < p.getMaxZoom()) {
                currentZoom += ZOOM_INCREMENT;
                if (currentZoom > p.getMaxZoom())
                    currentZoom = p.getMaxZoom();
                p.setZoom(currentZoom);
                mCamera.setParameters(p);
            }
        }
        catch( Exception e ) {
            logException(e, UIHelper.MessageTypes.Toast);
        }
    }

    /**
     * Diminuisci lo zoom
     *
     * @param view
     */
    public void cameraBtnZoomOutOnClick(View view) {

        // For example, at 2 one press gives -1, which is clamped to 0. At 0, nothing is sent to
        // the camera.
        try {

            Parameters p = mCamera.getParameters();
            if (currentZoom > 0) {
                currentZoom -= ZOOM_INCREMENT;
                if(currentZoom < 0 )
                    currentZoom = 0;
                p.setZoom(currentZoom);
                mCamera.setParameters(p);
            }

        }
        catch( Exception e ) {
            logException(e, UIHelper.MessageTypes.Toast);
        }
    }

    /**
     * Cicla prossima modalita' di Focus
     *
     * @param view
     */
    public void cameraBtnFocusClick(View view) {
        // Steps to the next focus mode and wraps to 0 after the last. With three modes the index
        // goes 0, 1, 2, 0.
        try {
            if (availableFocusModes.size() > 0) {
                currentFocusModeIdx++;
                if (currentFocusModeIdx >= availableFocusModes.size())
                    currentFocusModeIdx = 0;
                updateCurrentFocusMode();
            }
        }
        catch( Exception e ) {
            logException(e, UIHelper.MessageTypes.Toast);
        }
    }

    /**
     * Cicla prossima modalita' di flash
     *
     * @param view
     */
    public void cameraBtnFlashClick(View view) {
        // Steps to the next flash mode with the same wrap. An index left out of range by
        // loadUserPrefs also wraps to 0 on the first press.
        try {
            if (availableFlashModes.size() > 0) {
                currentFlashModeIdx++;
                if (currentFlashModeIdx >= availableFlashModes.size())
                    currentFlashModeIdx = 0;
                updateCurrentFlashMode();
            }
        }
        catch( Exception e ) {
            logException(e, UIHelper.MessageTypes.Toast);
        }
    }

    /**
     * Cambia l'icona in base alla modalita' di Focus e aggiorna il focus sulla fotocamera
     */
    private void updateCurrentFocusMode() {

        // Applies the selected focus mode to the camera and shows the matching icon. Any unlisted
        // mode keeps the "off" icon, and an index past the list changes nothing.
        try {
            if (currentFocusModeIdx < availableFocusModes.size()) {
                Parameters p = mCamera.getParameters();
                String focusMode = availableFocusModes.get(currentFocusModeIdx);
                p.setFocusMode(focusMode);
                mCamera.setParameters(p);

                Log.d("LOG_PHOTO_READING", "updateCurrentFocusMode "+focusMode);

                int resId = R.drawable.btn_autofocus_off;
                if (Parameters.FOCUS_MODE_MACRO.equals(focusMode)) {
                    resId = R.drawable.btn_autofocus_macro;
                }
                else if (Parameters.FOCUS_MODE_CONTINUOUS_PICTURE.equals(focusMode)) {
                    resId = R.drawable.btn_autofocus_continuous_mode;
                }
                else if (Parameters.FOCUS_MODE_FIXED.equals(focusMode)) {
                    resId = R.drawable.btn_autofocus_fixed_mode;
                }
                else if (Parameters.FOCUS_MODE_AUTO.equals(focusMode)) {
                    resId = R.drawable.btn_autofocus_on;
                }

                ((ImageButton) findViewById(R.id.cameraBtnAutoFocus)).setImageResource(resId);
            }
        }
        catch( Exception e ) {
            logException(e, UIHelper.MessageTypes.Toast);
        }
    }

    /**
     * Cambia l'icona in base alla modalita' di Flash e aggiorna il flash sulla fotocamera
     */
    private void updateCurrentFlashMode() {

        // Applies the selected flash mode to the camera and shows the matching icon. Any mode
        // other than off, on or torch keeps the auto icon, and an index past the list changes
        // nothing.
        try {
            if (currentFlashModeIdx < availableFlashModes.size()) {
                Parameters p = mCamera.getParameters();
                String flashMode = availableFlashModes.get(currentFlashModeIdx);
                p.setFlashMode(flashMode);
                mCamera.setParameters(p);

                Log.d("LOG_PHOTO_READING", "updateCurrentFlashMode "+flashMode);

                int resId = R.drawable.btn_flash_auto;
                if (Parameters.FLASH_MODE_OFF.equals(flashMode)) {
                    resId = R.drawable.btn_flash_off;
                }
                else if (Parameters.FLASH_MODE_ON.equals(flashMode)) {
                    resId = R.drawable.btn_flash_on;
                }
                else if (Parameters.FLASH_MODE_TORCH.equals(flashMode)) {
                    resId = R.drawable.btn_flash_torch;
                }

                ((ImageButton) findViewById(R.id.cameraBtnFlash)).setImageResource(resId);
            }
        }
        catch( Exception e ) {
            logException(e, UIHelper.MessageTypes.Toast);
        }
    }

    /**
     * Premei il pulsante di scatto quindi catturo l'immagine tramite methodo 'capturePicture()'
     *
     * @param view
     */
    public void cameraBtnCaptureClick(View view) {

        // The button stays visible until capturePicture hides it, and the hidden capture panel
        // blocks further presses in the meantime.
        try {
            Log.d("LOG_PHOTO_READING", "CLICK SUL BOTTONE SCATTO");
            takePicture();
        }
        catch( Exception e ) {
            logException(e, UIHelper.MessageTypes.Alert);
        }
    }

    /**
     * Avvia la messa a fuoco; lo scatto parte al termine del focus o comunque dopo 1,5 secondi
     */
    private void takePicture() {

        // The fallback is posted before autofocus starts, so a device whose focus never reports
        // success still takes the shot after 1500 ms. Hiding the capture panel makes the voice
        // command's isShown check fail until the panels come back.
        mIsTakingPhoto = true;
        mHandler.postDelayed(mRunnable, 1500);
        mCamera.autoFocus(myAutoFocusCallback);

        findViewById(R.id.cameraCapturePanel).setVisibility(View.GONE);
        findViewById(R.id.cameraOptionPanel).setVisibility(View.GONE);
    }

    /**
     * Premo il pulsante di annullamento quindi scarto la foto e riattivo l'anteprima
     *
     * @param view
     */
    public void cameraBtnCancelClick(View view) {

        // Drops the held JPEG, brings the capture controls back, reapplies focus and flash, and
        // restarts the preview. The flash index is then set to 0 and stepped twice: with four
        // modes it ends at 2, the same start as loadUserPrefs, and with two modes it goes 0, 1, 0.
        try {
            photoData = null;
            cameraConfirmPanelVisible(false);
            findViewById(R.id.cameraBtnCapture).setVisibility(View.VISIBLE);
            updateCurrentFocusMode();
            updateCurrentFlashMode();
            mCamera.startPreview();
            currentFlashModeIdx = 0;
            cameraBtnFlashClick(null);
            cameraBtnFlashClick(null);
        }
        catch( Exception e ) {
            logException(e, UIHelper.MessageTypes.Alert);
        }
    }

    /**
     * Premo il pulsante di conferma quindi salvo la foto e vado indietro
     *
     * @param view
     */
    public void cameraBtnConfirmClick(View view) {

        // savePhoto sets the activity result itself. If it fails or the data is empty, finish
        // still runs, and the caller gets whatever result was set before.
        savePhoto(photoData);
        findViewById(R.id.cameraBtnCapture).setVisibility(View.VISIBLE);
        finish();
    }

    /**
     * Capture picture
     */
    public void capturePicture() {

        // Hiding the button blocks the voice command while the picture is taken. The JPEG arrives
        // asynchronously in onPictureTaken because this activity is passed as the picture
        // callback.
        try {
            mTakePhotoTimestamp = 0;
            Log.d("LOG_PHOTO_READING", "capturePicture ");
            findViewById(R.id.cameraBtnCapture).setVisibility(View.GONE);
            mCamera.takePicture(null, null, this);
            isCaptureScreenImage = true;
        }
        catch( Exception e ) {
            logException(e, UIHelper.MessageTypes.Alert);
        }

    }

    /**
     * With the user setting cameraAutoClosePreview, the picture is saved and the screen closes at
     * once. Otherwise the bytes are kept and the confirm panel waits for confirm or cancel.
     */
    @Override
    public void onPictureTaken(byte[] data, Camera camera) {

        if (AppContext.UserSettings.cameraAutoClosePreview) {
            savePhoto(data);
            finish();
        }
        else {
            photoData = data;
            cameraConfirmPanelVisible(true);
        }
    }

    /**
     * Salvo la foto passata nella cartella FOTO dell'applicaizone
     *
     * @param data Immagine da salvare
     */
    private void savePhoto(byte[] data) {

        // Builds the final image and file. In preview-only mode it writes nothing and returns
        // RESULT_OK with no extras. Any exception, for example a bitmap that cannot be decoded,
        // shows an alert and sets no result.
        try {
            Log.d("LOG_PHOTO_READING", "TOTAL MEMORY = "+Runtime.getRuntime().totalMemory()+" FREE MEMORY= "+Runtime.getRuntime().freeMemory());
            Log.d("LOG_PHOTO_READING", "DATA IS " + data);
            if (data == null || data.length == 0) {
                UIHelper.showMessage(this, "ATTENZIONE", "La foto va rifatta, non verrà salvata");
                return;
            }
            if (!paramPreviewOnly) {
                DateFormat df = new SimpleDateFormat("_yyyyMMdd_HHmmss");
                String dateStr = df.format(new Date());
                // Names follow the pattern yyyyMMdd_HHmmss: no name gives IMG_<stamp>.jpg,
                // name.jpg gives name_<stamp>.jpg, and an extra-reading title gives
                // name_<stamp>_1.JPG. A given name that lacks ".jpg" makes indexOf return -1, so
                // substring throws and the catch shows an alert.
                if (this.fileName == null || this.fileName.length() == 0)
                    this.fileName =
                            "IMG" + dateStr + FORMAT_JPG;
                else if (this.title != null && this.title.contains(FORMAT_EXTRA_READING))
                    this.fileName =
                            this.fileName.substring(0, this.fileName.indexOf(FORMAT_JPG))
                                    + dateStr + "_1" + FORMAT_JPG_CAPS;
                else
                    this.fileName =
                            this.fileName.substring(0, this.fileName.indexOf(FORMAT_JPG))
                                    + dateStr + FORMAT_JPG;
                Log.d("LOG_PHOTO_READING", "fileName photo = "+this.fileName);

                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inMutable = true;
                options.inPurgeable = true;
                Bitmap bmpPicture = BitmapFactory.decodeByteArray(data, 0, data.length, options);
                Log.d("LOG_PHOTO_READING", "width = "+bmpPicture.getWidth()+" height= "+bmpPicture.getHeight());
                //Applico il resize se richiesto
                if (bmpPicture.getWidth() != this.desiredWidth) {
                    // Scales to desiredWidth and keeps the aspect ratio. For example, 1280x960
                    // with a desired width of 640 gives a ratio of 1.333 and a height of 480.
                    float aspectRatio = (float) bmpPicture.getWidth() / (float) bmpPicture.getHeight();
                    float compressHeight = desiredWidth / aspectRatio;
                    bmpPicture =
                            Bitmap.createScaledBitmap(bmpPicture, this.desiredWidth,
                                    (int) compressHeight, false);
                }
                //Ruoto il bitmap altrimenti lo salvo in orientamento impostato dal telefono
                if (bmpPicture.getWidth() > bmpPicture.getHeight()) {
                    // Any landscape bitmap is turned 90 degrees so the saved picture is portrait.
                    // For example, 640x480 becomes 480x640, so the saved width no longer equals
                    // desiredWidth.
                    Matrix mat = new Matrix();
                    mat.postRotate(90);
                    Log.d("LOG_PHOTO_READING", "ROTATION PHOTOD");
                    bmpPicture =
                            Bitmap.createBitmap(bmpPicture, 0, 0, bmpPicture.getWidth(),
                                    bmpPicture.getHeight(), mat, true);
                }

                // The bottom band is added first, then the top band. The bands only make the
                // canvas taller; the overlay methods draw the text into them afterwards.
                bmpPicture = drawBackgroundTextUp(
                        drawBackgroundTextDown(bmpPicture, rowsToDrawDown()), rowsToDrawUp());

                // With the timestamp on, the top-right text is the reading text, when present,
                // plus the current date-time. Without it, the reading text alone is drawn there.
                // rowsToDrawUp counts only the timestamp and GPS, so reading text alone gets no
                // top band.
                if (applyTimeStampOverlay)
                    writeTimeStampToImage(bmpPicture,
                            (applyReadingOverlay != null && !applyReadingOverlay.isEmpty() ? applyReadingOverlay : "")
                                    + " " + JavaHelper.getCurrentDateTimeString());
                else if(applyReadingOverlay != null && !applyReadingOverlay.isEmpty())
                    writeTimeStampToImage(bmpPicture, applyReadingOverlay);
                if (applyGpsOverlay) writeGpsToImage(bmpPicture,
                        JavaHelper.getCurrentPositionString());
                if (!JavaHelper.isNullOrEmpty(applyCustomOverlay)) writeCustomTextToImage(
                        bmpPicture, applyCustomOverlay);

                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                // JPEG at quality 75. The same compressed bytes are used for the Base64 log line
                // and for both file writes.
                bmpPicture.compress(CompressFormat.JPEG, 75, stream);
                Log.d("LOG_PHOTO_READING", "STREAM COMPRESSED");
                String photoBytes64 = Base64.encodeToString(stream.toByteArray(), Base64.DEFAULT);
                Log.d("LOG_PHOTO_READING", "PHOTO Image= "+photoBytes64);

                // Only the external write's path goes into the result. The internal copy is
                // written as a side effect inside the log call below.
                String filePath =
                        AppContext.StorageEngine.writeExternalFile(this,
                                getPhotosDirectory(), this.fileName, stream.toByteArray());
                Log.d("LOG_PHOTO_READING", "PHOTO FILEPATH= "+ AppContext.StorageEngine.writeInternalFile(this, getPhotosDirectory(), this.fileName, stream.toByteArray()));
                Log.d("LOG_PHOTO_READING", "PHOTO EXTERNAL FILEPATH= "+ filePath);

                Intent i = new Intent();
                i.putExtra(RESULT_FILE_NAME, this.fileName);
                i.putExtra(RESULT_FILE_PATH, filePath);
                i.putExtra(RESULT_CALLER_ID, this.callerId);
                setResult(RESULT_OK, i);
                stream.close();
            }
            else {
                photoData = null;
                setResult(RESULT_OK);
            }
        }
        catch( Exception ex ) {
            logException(ex, UIHelper.MessageTypes.Alert);
        }

    }

    /**
     * Folder the photo is saved in.
     */
    protected String getPhotosDirectory() {
        // Protected so that a subclass can save into another folder without touching savePhoto.
        return AppConsts.STORAGE_PHOTOS_DIR;
    }

    /**
     * Visualizza il pannello di anteprima della foto scattata in modo da permettere di
     * processare o rifare la foto
     *
     * @param value True per visualizzare pannello di processo, False per pannello di default
     */
    private void cameraConfirmPanelVisible(boolean value) {

        // For the confirm view, the JPEG is decoded and turned by its EXIF orientation. A missing
        // or unknown tag, or an EXIF read error, leaves it unrotated. Hiding the panel also clears
        // the image, so the bitmap is not kept on screen.
        if (value && photoData != null) {
            //Correggo l'orientamento anche nei modelli che ruotano l'immagine
            int orientation = 0;
            try {
                //Carico l'orientamento della foto salvata nella memoria del dispositivo
                //automaticamente dalla fotocamera come campo exif della foto dopo lo scatto
                ExifInterface exif = new ExifInterface(new ByteArrayInputStream(photoData));
                switch (exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                        ExifInterface.ORIENTATION_UNDEFINED)) {
                    case ExifInterface.ORIENTATION_ROTATE_90:
                        orientation = 90;
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_180:
                        orientation = 180;
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_270:
                        orientation = 270;
                        break;
                    default:
                        break;
                }
            }
            catch( IOException e ) {
                logException(e);
            }

            //Matrice di rotazione per ruotare il bitmap dell'immagine in base
            //all'orientamento che la fotocamera usava per la foto scattata
            Matrix mat = new Matrix();
            // For example, an EXIF value of ORIENTATION_ROTATE_90 gives a 90 degree matrix, and
            // createBitmap returns the turned copy shown in the ImageView.
            mat.postRotate(orientation);

            Bitmap bmpPicture = BitmapFactory.decodeByteArray(photoData, 0, photoData.length);
            bmpPicture =
                    Bitmap.createBitmap(bmpPicture, 0, 0, bmpPicture.getWidth(),
                            bmpPicture.getHeight(), mat, true);
            mImageViewPreview.setImageBitmap(bmpPicture);
        }
        else {
            mImageViewPreview.setImageDrawable(null);
        }
        mImageViewPreview.setVisibility(value ? View.VISIBLE : View.GONE);
        findViewById(R.id.cameraConfirmPanel).setVisibility(value ? View.VISIBLE : View.GONE);
        findViewById(R.id.cameraOptionPanel).setVisibility(value ? View.GONE : View.VISIBLE);
        findViewById(R.id.cameraCapturePanel).setVisibility(value ? View.GONE : View.VISIBLE);

    }

    /**
     * Black paint whose text size follows paramPhotoResolution: 12 for low, 28 for high and 20
     * otherwise. It sizes both the band height and the overlay text.
     */
    private Paint initPaint() {

        Paint paint = new Paint();
        paint.setColor(Color.BLACK);
        if (paramPhotoResolution == 1) {
            paint.setTextSize(12);
        }
        else if (paramPhotoResolution == 2) {
            paint.setTextSize(28);
        }
        else {
            paint.setTextSize(20);
        }
        return paint;
    }

    /**
     * Returns a new ARGB bitmap that is taller by the band height, with the source drawn at the
     * top so the extra rows sit at the bottom. The magenta colour plays no part in the result;
     * only the font metrics matter. For example, if the metrics bottom were 5 at size 20, one row
     * adds (int)(5+20+10) = 35 pixels.
     */
    private Bitmap drawBackgroundTextDown(Bitmap bmp, int rows) {

        Paint paint = initPaint();
        paint.setColor(Color.MAGENTA);
        int textHeight =
                rows * (int) (paint.getFontMetrics().bottom + paint.getTextSize() + TEXT_MARGIN * 2);

        Bitmap b = Bitmap.createBitmap(bmp.getWidth(), bmp.getHeight() + textHeight,
                Config.ARGB_8888);
        Canvas c = new Canvas(b);
        c.drawBitmap(bmp, 0, 0, null);

        return b;
    }

    /**
     * Same band height as drawBackgroundTextDown, but the source is drawn at y = textHeight, so
     * the empty rows are at the top. Zero rows returns a same-size copy.
     */
    private Bitmap drawBackgroundTextUp(Bitmap bmp, int rows) {

        Paint paint = initPaint();
        paint.setColor(Color.MAGENTA);
        int textHeight =
                rows * (int) (paint.getFontMetrics().bottom + paint.getTextSize() + TEXT_MARGIN * 2);

        Bitmap b = Bitmap.createBitmap(bmp.getWidth(), bmp.getHeight() + textHeight,
                Config.ARGB_8888);
        Canvas c = new Canvas(b);
        c.drawBitmap(bmp, 0, textHeight, null);

        return b;
    }

    /**
     * Two top rows when GPS is on, whether or not the timestamp is also on; one row when only the
     * timestamp is on.
     */
    private int rowsToDrawUp() {

        if (applyGpsOverlay) return 2;
        if (applyTimeStampOverlay) return 1;

        return 0;
    }

    /**
     * One bottom row only when custom text is present, matching the single line that
     * writeCustomTextToImage draws.
     */
    private int rowsToDrawDown() {

        if (!JavaHelper.isNullOrEmpty(applyCustomOverlay)) return 1;

        return 0;
    }

    /**
     * Right-aligns the text against the bottom edge. The black box spans from the text top to
     * below the canvas edge, and the green baseline sits TEXT_MARGIN pixels above the bottom, so
     * the text lands inside the bottom band.
     */
    private void writeCustomTextToImage(Bitmap src, String text) {
        Canvas canvas = new Canvas(src);
        Paint paint = initPaint();

        float x = canvas.getWidth() - paint.measureText(text);
        float y = canvas.getHeight();

        canvas.drawRect(x - TEXT_MARGIN, y + paint.getFontMetrics().top - TEXT_MARGIN, x + paint.measureText(text) + TEXT_MARGIN, y + paint.getFontMetrics().bottom + TEXT_MARGIN, paint);
        paint.setColor(Color.GREEN);
        canvas.drawText(text, x, y - TEXT_MARGIN, paint);
    }

    /**
     * Right-aligns the text on the first top row. The baseline is at textSize + TEXT_MARGIN, and
     * the black box is offset by textSize to line up with it.
     */
    private void writeTimeStampToImage(Bitmap src, String text) {
        Canvas canvas = new Canvas(src);
        Paint paint = initPaint();
        float x = canvas.getWidth() - paint.measureText(text);
        float y = 0;

        canvas.drawRect(x - TEXT_MARGIN, y + paint.getFontMetrics().top + paint.getTextSize() - TEXT_MARGIN, x + paint.measureText(text) + TEXT_MARGIN, y + paint.getFontMetrics().bottom + paint.getTextSize() + TEXT_MARGIN, paint);
        paint.setColor(Color.GREEN);
        canvas.drawText(text, x, y + paint.getTextSize() + TEXT_MARGIN, paint);
    }

    /**
     * Left-aligned at x = 0 on the same first row as writeTimeStampToImage. A long GPS string can
     * run under the timestamp box, because both start from y = 0.
     */
    private void writeGpsToImage(Bitmap src, String text) {

        Canvas canvas = new Canvas(src);
        Paint paint = initPaint();
        float x = 0;
        float y = 0;

        canvas.drawRect(x - TEXT_MARGIN, y + paint.getFontMetrics().top + paint.getTextSize() - TEXT_MARGIN, x + paint.measureText(text) + TEXT_MARGIN, y + paint.getFontMetrics().bottom + paint.getTextSize() + TEXT_MARGIN, paint);
        paint.setColor(Color.GREEN);
        canvas.drawText(text, x, y + paint.getTextSize() + TEXT_MARGIN, paint);

        paint.reset();
    }

    /**
     * A successful focus cancels the pending fallback and captures only if a shot was requested. A
     * failed focus does nothing, so the 1500 ms fallback takes the picture instead.
     */
    private Camera.AutoFocusCallback myAutoFocusCallback = new Camera.AutoFocusCallback() {
        @Override
        public void onAutoFocus(boolean autoFocusSuccess, Camera camera) {

            if (autoFocusSuccess) {
                try {
                    Log.d("LOG_PHOTO_READING", "myAutoFocusCallback " + autoFocusSuccess);

                    mHandler.removeCallbacks(mRunnable);
                    if (mIsTakingPhoto) capturePicture();

                    mIsTakingPhoto = false;

                } catch (Exception e) {
                    Log.d("LOG_PHOTO_READING", "myAutoFocusCallback " + e);
                    e.printStackTrace();
                    Log.e("GEA5", "Error on focus callback.", e);
                }
            }
        }
    };

    /**
     * Only ACTION_DOWN is handled. The square is mapped linearly onto the camera's -1000..1000
     * range; for example, with a 1000 px wide preview, a touch at x = 50 gives left -50, cut to 0,
     * which maps to -1000, and right 150, which maps to -700.
     */
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        try {

            if (ev.getAction() == MotionEvent.ACTION_DOWN) {
                float x = ev.getX();
                float y = ev.getY();

                // The focus area is a 200 px square centred on the touch point, in preview view
                // coordinates, cut to the preview so it stays within -1000..1000.
                int left = (int) (x - 100f);
                int top = (int) (y - 100f);
                int right = (int) (x + 100f);
                int bottom = (int) (y + 100f);

                Rect rect = new Rect(left, top, right, bottom);
                rect.intersect(0, 0, mPreview.getWidth(), mPreview.getHeight());
                // Converte le coordinate della vista nel sistema -1000..1000 usato dalle aree di focus
                doTouchFocus(new Rect(rect.left * 2000 / mPreview.getWidth() - 1000,
                        rect.top * 2000 / mPreview.getHeight() - 1000,
                        rect.right * 2000 / mPreview.getWidth() - 1000,
                        rect.bottom * 2000 / mPreview.getHeight() - 1000));
                return true;
            }
        } catch (Exception e) {
            Log.e("GEA5", "Error on touch event.", e);

        }
        return false;
    }

    /**
     * Sets the same single area, with the maximum weight of 1000, for both focus and metering,
     * then starts autofocus. Because it also sets mIsTakingPhoto, a successful focus after a touch
     * takes a picture through the autofocus callback, without the fallback timer.
     */
    public void doTouchFocus(final Rect rect) {
        try {
            List<Camera.Area> focusList = new ArrayList<Camera.Area>();
            Camera.Parameters parameters = mCamera.getParameters();
            focusList.add(new Camera.Area(rect, 1000));

            parameters.setFocusAreas(focusList);
            parameters.setMeteringAreas(focusList);
            mCamera.setParameters(parameters);
            mIsTakingPhoto = true;
            mCamera.autoFocus(myAutoFocusCallback);
        } catch (Exception e) {
            logException(e);
        }
    }
}
