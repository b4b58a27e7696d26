/*
 * Runs the app's main menu. On creation it exits on a rooted device, or in one Mode609 build mode
 * on a failed checksum, moves plain shared preferences into encrypted storage, and asks for
 * runtime permissions before loading the menu. Loading sets up AppContext and the views, cleans
 * old files, checks a remote kill flag, starts Firebase Remote Config and then opens the PIN
 * screen. Each resume re-checks device activation and Google Play services, refreshes the terminal
 * number and GPS updates, and passes encryption keys to the Walk-By Bluetooth SDK, whose callbacks
 * update the Walk-By button label. The sync button pings the rest server off the main thread and,
 * on HTTP 200, shows a dialog with a list of upload and download tasks.
 */
package it.fenletec.gea5.activities.main;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.common.collect.Iterables;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.perf.network.FirebasePerfUrlConnection;
import com.google.firebase.remoteconfig.ConfigUpdate;
import com.google.firebase.remoteconfig.ConfigUpdateListener;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigException;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;

import it.fenletec.gea5.BuildConfig;
import it.fenletec.gea5.R;
import it.fenletec.gea5.activities.activation.ActivationActivity;
import it.fenletec.gea5.activities.admin.AdminActivity;
import it.fenletec.gea5.activities.common.BaseActivity;
import it.fenletec.gea5.activities.lockpin.LockPinActivity;
import it.fenletec.gea5.activities.maintenance.MaintenanceActivity;
import it.fenletec.gea5.activities.reading.navigation.geo.ViewPagerActivity;
import it.fenletec.gea5.activities.statistics.StatisticsActivity;
import it.fenletec.gea5.activities.usersettings.UserSettingsActivity;
import it.fenletec.gea5.application.GeaApplication;
import it.fenletec.gea5.common.AppContext;
import it.fenletec.gea5.common.GPSHelper;
import it.fenletec.gea5.common.LogHelper;
import it.fenletec.gea5.common.Mode609;
import it.fenletec.gea5.common.TrackerHelper;
import it.fenletec.gea5.common.UIHelper;
import it.fenletec.gea5.common.UpdateHelper;
import it.fenletec.gea5.common.UtilityHelper;
import it.fenletec.gea5.custom_view.DiscoveringDialog;
import it.fenletec.gea5.custom_view.TasksProgressDialog;
import it.fenletec.gea5.db.CommonsDAO;
import it.fenletec.gea5.db.SnifferDAO;
import it.fenletec.gea5.logger.ActionType;
import it.fenletec.gea5.rest.tasks.AbortedTask;
import it.fenletec.gea5.rest.tasks.AlertTask;
import it.fenletec.gea5.rest.tasks.AppaltiTask;
import it.fenletec.gea5.rest.tasks.BaseTask;
import it.fenletec.gea5.rest.tasks.CarichiTerminaliTask;
import it.fenletec.gea5.rest.tasks.CataloghiTask;
import it.fenletec.gea5.rest.tasks.CategorieCataloghiTask;
import it.fenletec.gea5.rest.tasks.ConfigurazioniCensimentoPreseTask;
import it.fenletec.gea5.rest.tasks.ConfigurazioniTask;
import it.fenletec.gea5.rest.tasks.ContatoriTask;
import it.fenletec.gea5.rest.tasks.DiagnosticheTask;
import it.fenletec.gea5.rest.tasks.EntiTask;
import it.fenletec.gea5.rest.tasks.FascetteTask;
import it.fenletec.gea5.rest.tasks.FcmTokenTask;
import it.fenletec.gea5.rest.tasks.FormTask;
import it.fenletec.gea5.rest.tasks.LavorazioniTask;
import it.fenletec.gea5.rest.tasks.LettureExtraTask;
import it.fenletec.gea5.rest.tasks.LettureTask;
import it.fenletec.gea5.rest.tasks.LetturistaTask;
import it.fenletec.gea5.rest.tasks.LocazioniTask;
import it.fenletec.gea5.rest.tasks.LoggerVersionAppTask;
import it.fenletec.gea5.rest.tasks.MagazzinoConsumabiliTask;
import it.fenletec.gea5.rest.tasks.MagazzinoTask;
import it.fenletec.gea5.rest.tasks.MessaggiTask;
import it.fenletec.gea5.rest.tasks.OperazioniTask;
import it.fenletec.gea5.rest.tasks.PuntiPresaTask;
import it.fenletec.gea5.rest.tasks.RegisterTask;
import it.fenletec.gea5.rest.tasks.SegnalazioniTask;
import it.fenletec.gea5.rest.tasks.SnifferTask;
import it.fenletec.gea5.rest.tasks.SottoSegnalazioniTask;
import it.fenletec.gea5.rest.tasks.SystemTask;
import it.fenletec.gea5.rest.tasks.TipiRilevazioneTask;
import it.fenletec.gea5.rest.tasks.UpdateMagazzinoTask;
import it.fenletec.gea5.rest.tasks.UploadAttivitaTask;
import it.fenletec.gea5.rest.tasks.UploadPuntiPresaTask;
import it.fenletec.gea5.rest.tasks.UploadRadioDatiTask;
import it.fenletec.gea5.utils.SecurityUtils;
import it.fenletec.gea5.utils.SharedPreferencesStorage;
import it.fenletec.walk_by.WalkBySdk;
import it.fenletec.walk_by.bluetooth.WalkByBluetoothConnectionCallBack;
import it.fenletec.wmbus.config.RadioModel;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Start screen of the app. It also listens to Walk-By Bluetooth connection events while it is
 * resumed: it registers in onResume and unregisters in onPause when a radio model is configured.
 */
public class MainMenuActivity extends BaseActivity implements WalkByBluetoothConnectionCallBack {

    /**
     * Request code for the runtime permission request in onCreate; onRequestPermissionsResult only
     * acts on results that carry this code.
     */
    public static final int REQUEST_CODE_PERMISSIONS = 2510;

    /**
     * Request code for the Google Play services error dialog; its result clears the dialog guard
     * and runs the version check again.
     */
    public static final int REQUEST_CODE_PLAY_SERVICES_UPDATE = 2511;

    /**
     * Name of a preferences file that is emptied each time the activity is created, so its
     * contents never carry over between launches.
     */
    private static final String SHARED_PREF_TOT_SUM = "Totalizzatori_Shared";

    /**
     * True while the activation activity (request 123) is open and has not yet returned RESULT_OK.
     * While it is set, checkDeviceActivation skips the activation test and only checks Play
     * services.
     */
    private boolean isCheckingActivation;

    /**
     * Guard that stops a second Play services error dialog from opening while one is already
     * shown; cleared when that dialog's result arrives.
     */
    private boolean isCheckingGooglePlayServicesInstalledVersion;

    /**
     * Terminal number label; set in initView and refreshed from AppContext.Letturista.
     */
    private TextView mTextViewTerminalNumber;

    /**
     * True from the permission request until every permission is granted. While it is true,
     * onResume skips the activation, label and GPS steps, because AppContext has not been loaded
     * yet.
     */
    private boolean requiringPermissions = false;

    /**
     * SLF4J logger used for the timing and error messages of the kill-flag check.
     */
    Logger log = LoggerFactory.getLogger(MainMenuActivity.class);


    // region [ Overrides ]

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Set before super.onCreate runs, so the base class already sees the flag as true during
        // its own onCreate.
        isFirstActivity = true;

        super.onCreate(savedInstanceState);

        // Exit if device is rooted.
        if (SecurityUtils.isDeviceRooted()) {
            // Ends the whole process, not just this activity, so nothing below runs on a rooted
            // device.
            System.exit(0);
        }

        //Controllo integrita' app mode609 - A2A
        if (BuildConfig.mode609 == Mode609.A2A) {
            // An IOException while computing the checksum also ends the process, so a checksum
            // that cannot be read counts the same as an invalid one.
            try {
                if (!SecurityUtils.isCheckSumValid(this)) {
                    System.exit(0);
                }
            } catch (IOException e) {
                e.printStackTrace();
                System.exit(0);
            }
        }

        // Lists the app's shared_prefs directory. If it is missing or not a directory, files stays
        // an empty array and the migration loop does nothing.
        File f = new File(getApplicationInfo().dataDir, "shared_prefs");
        String[] files = {};
        if (f.exists() && f.isDirectory()) {
            files = f.list();
        }

        // Names containing "google", "crypt" or "Firebase" are skipped (case-sensitive), which
        // leaves library files and the already encrypted files alone. For example, settings.xml is
        // migrated as "settings" and then deleted, while x_preferences_crypt.xml is left as it is.
        for (String name : files) {
            if (!name.contains("google") && !name.contains("crypt") && !name.contains("Firebase")) { // test sulle shared prefs crittografate
                // Migrate the plain shared preferences to encrypted storage, then delete the plain file.
                SharedPreferencesStorage.cryptOldShared(this, name.replace(".xml", ""));
                // Deleting the plain file after migration means the next launch finds nothing left
                // to migrate under that name.
                new File(getApplicationInfo().dataDir, "shared_prefs/" + name).delete();
            }
        }

        // Clearing the cached key map makes the next onResume treat the keys read from the
        // database as new.
        currentKeyMap = null;

        // Verifica i permessi necessari all'AppContext.

        String[] permissions;

        // API 31 and above needs the runtime Bluetooth scan, connect and advertise permissions;
        // older levels ask for external storage write instead.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.R) {

            //Android 12 e superiori
            permissions = new String[]{

                    Manifest.permission.CAMERA,
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.RECORD_AUDIO,
                    Manifest.permission.BLUETOOTH_CONNECT,
                    Manifest.permission.BLUETOOTH_SCAN,
                    Manifest.permission.BLUETOOTH_ADVERTISE
            };

        } else {

            //Android 11 e precedenti
            permissions = new String[]{

                    Manifest.permission.CAMERA,
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.RECORD_AUDIO,
            };
        }

        // On API 33 and above this replaces the array chosen above with the same list plus
        // POST_NOTIFICATIONS. An API 33 device takes the first branch and then ends up with this
        // array.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            //Android 13 e superiori
            permissions = new String[]{
                    Manifest.permission.CAMERA,
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.RECORD_AUDIO,
                    Manifest.permission.BLUETOOTH_CONNECT,
                    Manifest.permission.BLUETOOTH_SCAN,
                    Manifest.permission.BLUETOOTH_ADVERTISE,
                    Manifest.permission.POST_NOTIFICATIONS
            };
        }

        // Collects each permission not yet granted; only these are requested, so a permission
        // granted earlier is not asked for again.
        final List<String> missingPermissions = new ArrayList<>();

        // Verifica dei permissi.

        for (final String permission : permissions) {

            final int result = ContextCompat.checkSelfPermission(this, permission);

            if (result != PackageManager.PERMISSION_GRANTED) {

                missingPermissions.add(permission);
            }
        }

        // With nothing missing the menu loads right away. Otherwise loading waits for
        // onRequestPermissionsResult, which runs the same two steps after every permission is
        // granted.
        if (missingPermissions.isEmpty()) {

            // All permissions are granted.

            loadMainMenuActivity();
            TrackerHelper.checkAndLaunchTrackerJob(this);

        } else {

            // Request the missing permissions.

            requiringPermissions = true;

            // requestPermissions takes an array, so the list is copied into one in the same order.
            final String[] array = Iterables.toArray(missingPermissions, String.class);

            // The answer comes back to onRequestPermissionsResult under REQUEST_CODE_PERMISSIONS.
            ActivityCompat.requestPermissions(this, array, REQUEST_CODE_PERMISSIONS);
        }

        // Logs the navigation and then empties the SHARED_PREF_TOT_SUM preferences; apply writes
        // the cleared file asynchronously.
        LogHelper.logActivityNavigation(MainMenuActivity.class);
        SharedPreferences pref = getSharedPreferences(SHARED_PREF_TOT_SUM, MODE_PRIVATE);
        SharedPreferences.Editor edit = pref.edit();
        edit.clear();
        edit.apply();
    }

    /**
     * Formats timestamps as day/month/year with time to the millisecond, for the debug lines in
     * checkBomb and readBombFlag.
     */
    DateFormat df = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss.SSS", Locale.getDefault());


    /**
     * Unregisters the Walk-By UI callback set in onResume, so connection events are not sent to
     * this activity while it is paused. Builds with no radio never register, so there is nothing
     * to undo.
     */
    @Override
    protected void onPause() {

        super.onPause();

        // Walk-By SDK
        if (BuildConfig.radioModel != RadioModel.NO_RADIO) {
            WalkBySdk.Bluetooth().unregisterUiConnectionCallback();
        }
    }

    /**
     * Loads the menu screen. It runs from onCreate, after all permissions are granted, and when
     * request 5100 returns RESULT_OK. The layout must be set before initView looks up views, and
     * initApplication loads AppContext before the views read AppContext.Letturista.
     */
    private void loadMainMenuActivity() {

        setContentView(R.layout.activity_main_menu);

        // Static reference to this activity, for code that reaches the menu through AppContext.
        AppContext.mainActivity = this;

        // Initialize singleton application class.
        initApplication();

        // Initialize activity views.
        initView();

        // Now its safe to clean unused files on device.
        cleanLogsAndPhotos();

        // checkBomb returns at once when it has to wait for Firebase; the exit decision then
        // happens later in a callback, after the PIN screen below has already opened.
        checkBomb();

        // Estraggo dal server i parametri di configurazione firebase
        initRemoteConfig();
        // The PIN screen opens on top of the menu each time the menu is loaded, including a reload
        // after request 5100.
        startActivity(new Intent(this, LockPinActivity.class));
    }

    /**
     * Sets up Firebase Remote Config with a minimum fetch interval of 60*60 = 3600 seconds. Both
     * the one-time fetch and the live update listener end in remoteConfigActivate, so the saved
     * settings follow whichever arrives last.
     */
    private void initRemoteConfig() {
        FirebaseRemoteConfig mFirebaseRemoteConfig = FirebaseRemoteConfig.getInstance();
        FirebaseRemoteConfigSettings configSettings = new FirebaseRemoteConfigSettings.Builder()
                .setMinimumFetchIntervalInSeconds(60*60)
                .build();
        // The settings call is asynchronous and is not awaited before the fetch below starts.
        mFirebaseRemoteConfig.setConfigSettingsAsync(configSettings);
        // Caso in cui qualcosa può esser cambiato su FireBase
        mFirebaseRemoteConfig.addOnConfigUpdateListener(new ConfigUpdateListener() {
            @Override
            public void onUpdate(@NonNull ConfigUpdate configUpdate) {
                // A live update only notifies that values changed; activating them is what makes
                // them readable and saved.
                remoteConfigActivate(mFirebaseRemoteConfig);
            }

            @Override
            public void onError(@NonNull FirebaseRemoteConfigException error) {
                // Update errors are only logged; the values activated earlier stay in use.
                Log.w("FireRMConfig", "Config update error with code: " + error.getCode(), error);
            }
        });
        // TASK FireBase Richiesta dei parametri di configurazione al server e ...
        mFirebaseRemoteConfig.fetchAndActivate()
                .addOnCompleteListener(task -> {
                    // Runs whether the fetch succeeded or not, so values fetched earlier can still
                    // be activated and saved when the network call fails.
                    remoteConfigActivate(mFirebaseRemoteConfig);
                });
    }
    /**
     * Activates the fetched values. On success it saves them into AppContext.FirebaseSettings and
     * then removes old sniffer messages. The listener is tied to this activity, so the Tasks API
     * removes it when the activity stops.
     */
    private void remoteConfigActivate(FirebaseRemoteConfig mFirebaseRemoteConfig){
        // ... input su memoria interna
        mFirebaseRemoteConfig.activate().addOnCompleteListener(this, new OnCompleteListener<Boolean>() {
            @Override
            public void onComplete(@NonNull Task<Boolean> task) {
                if (task.isSuccessful()) {
                    AppContext.FirebaseSettings.save(mFirebaseRemoteConfig, getApplicationContext());
                    // Runs only after the settings have been saved, and only on a successful
                    // activation.
                    SnifferDAO.deleteOldMessages();

                } else {
                    // On failure nothing is saved and no sniffer messages are removed.
                    Log.w("FireRMConfig","Firebase remote config fetch failed");
                }

            }
        });
    }

    /**
     * Decides whether the app must exit, based on a "bomb" flag. With no company code, only the
     * locally stored GEA_BOMB value is used. With a code, the flag is read from Firestore, signing
     * in first when there is no current user; if the sign-in fails, the stored value decides. The
     * stored value defaults to false when it was never written.
     */
    private void checkBomb() {
        log.debug("{} START {}", this.getClass().getSimpleName(),df.format(Calendar.getInstance().getTime()));
        var storage  =  new SharedPreferencesStorage(this,getString(R.string.preference_gea));
        // The company code read from preferences is the Firestore document id used by
        // readBombFlag.
        String code = (String) UtilityHelper.readFromPreferences(this, "PREF_KEY_COMPANY_CODE", String.class);
        // A null or empty code never reaches Firestore, because a document id cannot be empty.
        if(code == null || code.isEmpty()) {
            var ok = storage.get("GEA_BOMB",false);
            if(ok)
                System.exit(0);
            return;
        }

        FirebaseAuth auth = FirebaseAuth.getInstance();

        // An existing signed-in user skips the email sign-in below.
        if(auth.getCurrentUser() != null) {
            readBombFlag(code, storage);
            return;
        }

        // Fixed account used when no Firebase user is signed in.
        String email = "app-user@mail.example";
        String password = "YOUR_FIREBASE_PASSWORD";

        // The result comes back asynchronously; on success the flag is read from Firestore with
        // the same code and storage.
        auth.signInWithEmailAndPassword(email, password).addOnCompleteListener(task -> {
            if (task.isSuccessful()) {
                readBombFlag(code, storage);
            }
            else  {
                // The exception message may be absent, so "null" is logged in that case.
                log.error("{} Firebase sign-in error {}", this.getClass().getSimpleName(),task.getException() != null ? task.getException().getMessage() : "null");
                var ok = storage.get("GEA_BOMB",false);
                if(ok)
                    System.exit(0);
            }
        });
    }

    /**
     * Reads companyCodes/<code> from Firestore and stores whether its "bomb" field is non-zero as
     * GEA_BOMB, then exits if the stored value is true. For example, bomb = 0 or a missing field
     * stores false, and bomb = 2 stores true and exits. If the document does not exist, the stored
     * value is left as it was and still decides.
     */
    private void readBombFlag(String code, SharedPreferencesStorage storage) {
        log.debug("{} CALL START {}", this.getClass().getSimpleName(),df.format(Calendar.getInstance().getTime()));
        FirebaseFirestore.getInstance()
                .collection("companyCodes")
                .document(code)
                .get()
                .addOnSuccessListener(documentSnapshot -> {

                    log.debug("{} CALL END {}", this.getClass().getSimpleName(),df.format(Calendar.getInstance().getTime()));

                    if (documentSnapshot != null && documentSnapshot.exists()) {
                        // getLong returns null when the field is absent, which the next line
                        // treats as false.
                        Long bomb = documentSnapshot.getLong("bomb");
                        storage.set("GEA_BOMB", bomb != null && bomb != 0);
                    }

                    // The stored value is read back rather than the field, so a missing document
                    // still applies the flag stored on an earlier run.
                    if(storage.get("GEA_BOMB", false))
                        System.exit(0);

                    log.debug("{} END {}", this.getClass().getSimpleName(),df.format(Calendar.getInstance().getTime()));
                })
                .addOnFailureListener(e -> {
                    log.error("{} CALL error {}", this.getClass().getSimpleName(), e.getMessage());
                    var ok = storage.get("GEA_BOMB",false);
                    if(ok)
                        System.exit(0);

                });
    }

    /**
     * Both deletions run on the calling (main) thread between showLoading and hideLoading, so the
     * menu waits for them to finish.
     */
    private void cleanLogsAndPhotos() {

        // Clean logs and photos.
        showLoading();
        UtilityHelper.deleteOldLogsAndPhotos(this.getApplicationContext());
        UtilityHelper.deleteOldData(this.getApplicationContext());
        hideLoading();
    }

    /**
     * Loads the shared application state. It then sends the user to the GPS settings when the GPS
     * provider is off, and to the battery-optimization exemption screen when the app is not
     * exempt. Any exception is shown as an alert, and the rest of the menu still loads.
     */
    private void initApplication() {

        // Load application context.

        try {

            // Must run first: gpsHelper is used on the next line and is part of the state it
            // loads.
            AppContext.loadAppContext(this);

            if (!AppContext.gpsHelper.hasGPSProviderEnabled()) {

                GPSHelper.showSettingAlert(this);
            }

            final PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);

            if (!pm.isIgnoringBatteryOptimizations(getPackageName())) {

                // Opens the system screen that asks for this package, by its package: URI, to be
                // exempted from battery optimization.
                startActivity(new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, Uri.parse("package:" + getPackageName())));
            }

        } catch (Exception ex) {

            logException(ex, UIHelper.MessageTypes.Alert);
        }
    }

    /**
     * Runs on every return to the menu. Builds with no radio disable the Walk-By button. An app
     * update check runs each time. Activation, label and GPS steps run only once permissions are
     * settled. Radio builds hand the local encryption keys to the Walk-By SDK again and show the
     * current Bluetooth state on the button.
     */
    @Override
    protected void onResume() {

        super.onResume();
        if (BuildConfig.radioModel == RadioModel.NO_RADIO) {
            try {
                // Disable the Walk-By button on UI thread
                runOnUiThread(() -> {
                        Button wb = findViewById(R.id.walk_by);
                        wb.setEnabled(false);
                });
            }catch (Exception e){
                Log.e("Error", e.getMessage());
            }

        }
        // A new UpdateHelper is created on each resume, so the update check repeats every time the
        // menu comes back to the front.
        UpdateHelper updateHelper = new UpdateHelper(this);
        updateHelper.update();
        if (!requiringPermissions) {

            checkDeviceActivation();

            // Initialize activity views.

            updateInfoTextView();

            // Registers GPS updates only if gpsHelper exists and is not registered yet, so
            // repeated resumes do not register twice.
            if (AppContext.gpsHelper != null && !AppContext.gpsHelper.isRegisteredForUpdates()) {

                AppContext.gpsHelper.registerForUpdates();
            }
        }

        // Walk-By SDK

        if (BuildConfig.radioModel != RadioModel.NO_RADIO) {
            // Keys are read from the local database on each resume, the SDK's key set is cleared,
            // and the keys are set again, so the SDK holds exactly what the database has now.
            Map<String, String> encryptionKeys = CommonsDAO.getEncryptionKeys();
            UtilityHelper.LogStep(this, "GEA_STEP", "LETTURA CHIAVI DA DB LOCALE " + encryptionKeys.size());
            WalkBySdk.Bluetooth().deleteEncryptionKeys();
            // Replaces the cached map with the one just read unless it is the same object, and
            // logs its size.
            if(currentKeyMap == null || currentKeyMap != encryptionKeys) {
                currentKeyMap = encryptionKeys;
                UtilityHelper.LogStep(this, "GEA_STEP", "CHIAVI " + currentKeyMap.size());
            }
            // A failure while setting the keys is only logged; the callback is still registered
            // and the button label still updates.
            try{
                WalkBySdk.Bluetooth().setEncryptionKeys(currentKeyMap);
                UtilityHelper.LogStep(this, "GEA_STEP", "PASSAGGIO CHIAVI ALL'SDK");
            }
            catch (Exception e){
                Log.e("ERROR", e.toString());
            }
            // Registered here and removed in onPause, so only the resumed menu receives connection
            // events.
            WalkBySdk.Bluetooth().registerUiConnectionCallback(this);

            Button button = findViewById(R.id.walk_by);
            if( button != null ) {
                // Three states. If Bluetooth is off, the label is "BLUETOOTH OFF". If it is on,
                // the label is "CONNESSO" when a device is connected and "DISCONNESSO" when none
                // is. The text is put into the walk_by string's format slot.
                String on = WalkBySdk.Bluetooth().bluetoothOn() ?
                        WalkBySdk.Bluetooth().bluetoothConnected() ? "CONNESSO" : "DISCONNESSO" :
                        "BLUETOOTH OFF";
                button.setText(String.format(getString(R.string.walk_by), on));
            }
        }
    }

    /**
     * Decides whether the device still needs activation. Activation is needed when the stored
     * pref_first_activation flag is false, when no Dispositivo row exists, or when its attivo
     * value is 0 or less. In that case ActivationActivity opens and isCheckingActivation stays
     * true until request 123 returns RESULT_OK. Otherwise, and on any call while a check is
     * pending, only the Play services check runs.
     */
    private void checkDeviceActivation() {

        if (isCheckingActivation) {

            // Check google play services installed version.

            checkGooglePlayServicesInstalledVersion();

            return;
        }

        isCheckingActivation = true;

        // Encrypted preferences named after the package; the "crypt" in the name keeps this file
        // out of the migration loop in onCreate.
        var sp = new SharedPreferencesStorage(this,getPackageName() + "_preferences_crypt");

        // The device row is loaded once, by AppContext.DeviceUUID, and then reused from
        // AppContext.
        if (AppContext.Dispositivo == null) {

            // Get device informations.
            AppContext.Dispositivo = CommonsDAO.getDispositivoById(AppContext.DeviceUUID);
        }

        // State of activation: when shared preference "pref_first_activation" is false or the device is missing or not active,
        // the ActivationActivity is launched, else the google play services version is checked.
        if (!sp.get("pref_first_activation", false) || AppContext.Dispositivo == null || AppContext.Dispositivo.attivo <= 0) {

            // Start activation activity.
            Intent intent = new Intent(this, ActivationActivity.class);
            // Request code 123 is matched in onActivityResult to clear isCheckingActivation.
            startActivityForResult(intent, 123);

        } else {

            isCheckingActivation = false;

            // Check google play services installed version.
            checkGooglePlayServicesInstalledVersion();
        }
    }

    /**
     * Checks the installed Google Play services status. Any status other than SUCCESS shows the
     * library's error dialog, which the user cannot cancel, and sets the guard so later resumes do
     * not stack another dialog. The guard is cleared and the check repeated when
     * REQUEST_CODE_PLAY_SERVICES_UPDATE comes back.
     */
    private void checkGooglePlayServicesInstalledVersion() {

        if (isCheckingGooglePlayServicesInstalledVersion) {

            return;
        }

        // Check installed google play services version.

        final GoogleApiAvailability availability = GoogleApiAvailability.getInstance();

        final int installedVersionStatus = availability.isGooglePlayServicesAvailable(this);

        // Check if an update is needed.

        if (installedVersionStatus != ConnectionResult.SUCCESS) {

            isCheckingGooglePlayServicesInstalledVersion = true;

            // Show dialog update option to user.

            final Dialog dialog = availability.getErrorDialog(this, installedVersionStatus, REQUEST_CODE_PLAY_SERVICES_UPDATE);

            dialog.setCancelable(false);
            dialog.show();
        }
    }

    /**
     * Fills in the version label and the terminal number. If the package lookup fails, the code
     * shown stays 0. For example, version code 42 gives "V. 42 " followed by the build name, " - "
     * and the radio model value.
     */
    private void initView() {

        mTextViewTerminalNumber = findViewById(R.id.main_terminal_number_value);

        int versionCode = 0;
        String effectiveVersionName = "N/A";


        // Get app current version name and version code.

        try {

            PackageInfo pInfo = this.getPackageManager().getPackageInfo(getPackageName(), 0);

            effectiveVersionName = pInfo.versionName;
            versionCode = pInfo.versionCode;

        } catch (Exception ex) { // Not able to get the version.

            logException(ex);
        }

        // For one radio model, a suffix is added that depends on whether
        // UserSettings.maddalenaRadio is 0 or another value.
        if( BuildConfig.radioModel == RadioModel.MADDALENA ) {
            if (AppContext.UserSettings.maddalenaRadio == 0) {
                textViewSetString(R.id.mainTxtVersion, "V. " + versionCode + " " + BuildConfig.buildName.value + " - " + BuildConfig.radioModel.value + " (Arrow Collect)");
            } else {
                textViewSetString(R.id.mainTxtVersion, "V. " + versionCode + " " + BuildConfig.buildName.value + " - " + BuildConfig.radioModel.value + " (UniCo)");
            }
        }else {
            textViewSetString(R.id.mainTxtVersion, "V. " + versionCode + " " + BuildConfig.buildName.value + " - " + BuildConfig.radioModel.value);
        }

        // The terminal number is shown only when a Letturista was loaded into AppContext;
        // otherwise the label keeps its layout text.
        if (AppContext.Letturista != null) {

            mTextViewTerminalNumber.setText(AppContext.Letturista.letturista_numero + "");
        }
    }

    /**
     * Re-reads the terminal number on resume and after permissions are granted; the number is set
     * only when both the label and AppContext.Letturista are present.
     */
    private void updateInfoTextView() {

        if (mTextViewTerminalNumber != null) {

            mTextViewTerminalNumber = findViewById(R.id.main_terminal_number_value);
        }

        if ((AppContext.Letturista != null) && (mTextViewTerminalNumber != null)) {

            mTextViewTerminalNumber.setText(AppContext.Letturista.letturista_numero + "");
        }
    }

    /**
     * Opens the readings pager; a failure to start it is shown as an alert instead of crashing the
     * menu.
     */
    public void mainBtnReadingsClick(View view) {

        try {

            // Log.
            UtilityHelper.LogStep(this, "GEA_STEP", "APERTURA_LETTURE");
            startActivity(new Intent(this, ViewPagerActivity.class));

        } catch (Exception ex) {

            logException(ex, UIHelper.MessageTypes.Alert);
        }
    }

    /**
     * Offers three choices. "Yes, all" logs a full transmission and syncs with cartoline = true.
     * "Only readings" logs the other action type and syncs with false. "No" does nothing. The
     * version log task runs only when a Letturista is loaded, because it sends the Letturista
     * number.
     */
    public void mainBtnSyncClick(View view) {

        AlertDialog.Builder builder = UtilityHelper.createAlertDialogOk(this, R.string.main_menu_sync, R.string.alert_sync_message, true, true);

        builder.setPositiveButton(getResources().getString(R.string.alert_sync_yes_all),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                        // Logs the app version with the TRASMISSIONE_COMPLETA action before the
                        // sync starts.
                        if (AppContext.Letturista != null)
                            new LoggerVersionAppTask(getApplicationContext(), "trasmissione_completa", "Upload App Version...", ActionType.TRASMISSIONE_COMPLETA, Integer.toString(AppContext.Letturista.letturista_numero)).doWork();
                        checkSync(true);
                    }
                });


        builder.setNeutralButton(getResources().getString(R.string.alert_sync_yes_only_readings),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                        // Same log step, tagged as a transmission without non-readings.
                        if (AppContext.Letturista != null)
                            new LoggerVersionAppTask(getApplicationContext(), "trasmissione_senza_non_letture", "Upload App Version...", ActionType.TRASMISSIONE_SENZA_NON_LETTURE, Integer.toString(AppContext.Letturista.letturista_numero)).doWork();
                        checkSync(false);
                    }
                });

        builder.setNegativeButton(getResources().getString(R.string.std_no),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });

        builder.show();
    }

    /**
     * Shows the text as a warning alert; used for the unreachable-server message.
     */
    void showMessageDialog(String errorMessage) {
        UIHelper.showWarningAlert(this, errorMessage);
    }

    /**
     * Replaced on each checkSync call and shut down right after its single task is queued.
     */
    private ExecutorService executorService;

    /**
     * Main-looper handler created in checkSync.
     */
    private Handler mainHandler;

    /**
     * Set by startLoadingOperationWithProgressDialog and dismissed by each outcome of the server
     * check.
     */
    private ProgressDialog progressDialog;

    /**
     * A non-cancelable dialog, so the user cannot start a second sync while the server check is
     * running.
     */
    private void startLoadingOperationWithProgressDialog() {

        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Controllo comunicazione con i servizi...");
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    /**
     * A new single-thread executor is created on every call. Sync starts only if the rest server
     * answers HTTP 200; any other status or an IOException shows the server address instead. The
     * connect and read timeouts are 3000 ms each.
     */
    private void checkSync(final boolean cartoline) {

        executorService = Executors.newSingleThreadExecutor();
        mainHandler = new Handler(Looper.getMainLooper());

        startLoadingOperationWithProgressDialog();

        // Check that the rest server is reachable before starting the sync.
        executorService.execute(new Runnable() {

            @Override
            public void run() {
                try {
                    // The address comes from the device row in AppContext.Dispositivo and is also
                    // shown in the error message when the check fails.
                    URL url = new URL(AppContext.Dispositivo.rest_server);

                    // Wraps the connection with Firebase Performance monitoring, so this request
                    // is recorded as a network trace.
                    HttpURLConnection urlc = (HttpURLConnection) FirebasePerfUrlConnection.instrument(url.openConnection());
                    urlc.setConnectTimeout(3000);
                    urlc.setReadTimeout(3000);
                    urlc.connect();
                    int responseCode = urlc.getResponseCode();
                    // The response code is read before disconnecting, so closing the connection
                    // does not affect the branch below.
                    urlc.disconnect();

                    // Only exactly 200 starts the sync. For example, a 204, 301 or 500 response
                    // goes to the unreachable-server message.
                    if (responseCode == 200) {

                        progressDialog.dismiss();
                        // startSync shows a dialog fragment, so it is posted back to the UI
                        // thread.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                startSync(cartoline);
                            }
                        });


                    } else {

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                progressDialog.dismiss();
                                showMessageDialog("Server non raggiungibile.\nIndirizzo: " + AppContext.Dispositivo.rest_server);
                            }
                        });
                    }

                } catch (IOException e) {

                    // Connection and read timeouts are IOExceptions, so a server that does not
                    // answer within 3000 ms also ends here.
                    e.printStackTrace();

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            progressDialog.dismiss();
                            showMessageDialog("Server non raggiungibile.\nIndirizzo: " + AppContext.Dispositivo.rest_server);
                        }
                    });
                }

            }
        });
        // shutdown lets the queued check finish and then ends the worker thread; it does not wait
        // for the check.
        executorService.shutdown();
    }

    /**
     * Builds the sync task list, with uploads first and then downloads, and hands it to a
     * TasksProgressDialog. cartoline is passed only to RegisterTask. When the dialog is dismissed,
     * the tracker job, GPS updates and the update check are started again.
     */
    private void startSync(boolean cartoline) {

        List<BaseTask> tasks = new ArrayList<BaseTask>();

        // Update Firebase device token.
        tasks.add(new FcmTokenTask(this, "fcm_token", "Invio token FCM…"));

        // Check all aborted readings.
        tasks.add(new AbortedTask(this, "aborted-reading", "Controllo letture annullate", false));

        // Send out all readings.
        tasks.add(new RegisterTask(this, "letture-upload", "Invio letture…", false, cartoline)); // L'ultimo parametro indica se mandare, oppure no, le cartoline ...

        // Send extra readings.
        tasks.add(new LettureExtraTask(this, "letture-extra-upload", "Invio letture extra…"));

        // Send out sniffer data.
        tasks.add(new SnifferTask(this, "sniffer-upload", "Invio Sniffer..."));

        // Send out points.
        tasks.add(new UploadPuntiPresaTask(this, "prese", "Invio prese…"));

        // Send out activities.
        tasks.add(new UploadAttivitaTask(this, "attivita", "Invio attività…"));

        // Send out radio data.
        tasks.add(new UploadRadioDatiTask(this, "radiodati", "Invio radio dati…"));

        // Send out warehouse information.
        tasks.add(new UpdateMagazzinoTask(this, "update-magazzino", "Invio informazioni magazzino…"));

        // From here on the tasks download reference data for the terminal.
        tasks.add(new LetturistaTask(this, "letturista", "Download letturista…"));

        tasks.add(new AppaltiTask(this, "appalti", "Download appalti…"));

        tasks.add(new CataloghiTask(this, "cataloghi", "Download cataloghi…"));

        tasks.add(new CategorieCataloghiTask(this, "categorie_cataloghi", "Download categorie cataloghi…"));

        tasks.add(new ConfigurazioniTask(this, "configurazioni", "Download configurazioni…"));

        tasks.add(new ConfigurazioniCensimentoPreseTask(this, "configurazioni_censimento_prese", "Download configurazioni censimento prese…"));

        tasks.add(new ContatoriTask(this, "contatori", "Download contatori…"));

        tasks.add(new DiagnosticheTask(this, "diagnostiche", "Download diagnostiche…"));

        tasks.add(new EntiTask(this, "enti", "Download enti…"));

        tasks.add(new FascetteTask(this, "fascette", "Download fascette…"));

        tasks.add(new LavorazioniTask(this, "lavorazioni", "Download lavorazioni…"));

        tasks.add(new LocazioniTask(this, "locazioni", "Download locazioni…"));

        tasks.add(new MagazzinoTask(this, "magazzino", "Download magazzino…"));

        tasks.add(new MagazzinoConsumabiliTask(this, "magazzino-consumabili", "Download magazzino consumabili…"));

        tasks.add(new MessaggiTask(this, "messaggi", "Download messaggi…"));

        tasks.add(new OperazioniTask(this, "operazioni", "Download operazioni…"));

        tasks.add(new PuntiPresaTask(this, "punti_presa", "Download punti_presa…"));

        tasks.add(new SegnalazioniTask(this, "segnalazioni", "Download segnalazioni…"));

        tasks.add(new SottoSegnalazioniTask(this, "sotto_segnalazioni", "Download sotto segnalazioni…"));

        tasks.add(new SystemTask(this, "system", "Download dati di sistema…"));

        tasks.add(new TipiRilevazioneTask(this, "tipi_rilevazione", "Download tipi rilevazione…"));

        tasks.add(new CarichiTerminaliTask(this, "carichi_terminali", "Download carichi…"));

        tasks.add(new FormTask(this, "form", "Download form…"));

        tasks.add(new AlertTask(this, "alert", "Download alert…"));

        // The readings download is the last task in the list.
        tasks.add(new LettureTask(this, "letture", "Download letture…", false));

        // Show tasks log.

        TasksProgressDialog dialog = new TasksProgressDialog();

        // The tasks are set before the dialog is shown, so the dialog has its list when it
        // appears.
        dialog.setTasks(tasks);

        dialog.show(getSupportFragmentManager(), "tasksProgressDialog");

        // On dismiss restart the tracker and the gps updates, then check for app updates.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

            @Override
            public void onDismiss(DialogInterface dialog) {

                // Restarts the tracker job after the sync finishes.
                TrackerHelper.checkAndLaunchTrackerJob(MainMenuActivity.this);
                // Unregistering before registering restarts GPS updates even when they were
                // already registered.
                AppContext.gpsHelper.unregisterForUpdates();
                AppContext.gpsHelper.registerForUpdates();
                UpdateHelper updateHelper = new UpdateHelper(MainMenuActivity.this);
                updateHelper.update();
            }
        });

    }

    /**
     * Opens statistics; a failure to start it is shown as an alert.
     */
    public void mainBtnStatisticsClick(View view) {

        try {

            startActivity(new Intent(this, StatisticsActivity.class));

        } catch (Exception ex) {

            logException(ex, UIHelper.MessageTypes.Alert);
        }
    }

    /**
     * Returns at once when the SDK's enable call returns false. Otherwise it shows a discovery
     * dialog. A picked device is stored on GeaApplication and a connection is started; a null
     * result is ignored. The outcome arrives later through the connection callbacks below.
     */
    public void mainBtnWalkBy(View view){
        // Modalità Walk-By: lista dei dispositivi trovati, clicca per connetterti
        if (WalkBySdk.Bluetooth().enable(this)){ // chiedi diritti e di accendere il bluetooth
            DiscoveringDialog discoveringDialog = new DiscoveringDialog();
            discoveringDialog.setOnResultListener(device -> {
                if (device != null) {
                    var application = (GeaApplication) getApplicationContext();
                    application.setBluetoothDevice(device);
                    WalkBySdk.Bluetooth().connect(device);
                }
            });
            discoveringDialog.show(getSupportFragmentManager(), "discoveringDialog");
            // onDeviceConnected(...) oppure onConnectionError(...) avvisano del risultato
        }
    }

    /**
     * Keys last handed to the Walk-By SDK. Reset in onCreate, and compared with the database read
     * in onResume.
     */
    private Map<String, String> currentKeyMap = null;

    /**
     * Opens user settings; a failure to start it is shown as an alert.
     */
    public void mainBtnUserSettingsClick(View view) {

        try {

            startActivity(new Intent(this, UserSettingsActivity.class));

        } catch (Exception ex) {

            logException(ex, UIHelper.MessageTypes.Alert);
        }
    }

    /**
     * Opened for a result with request code 0. onActivityResult handles it only through the
     * CLOSE_APP action, which every request code shares.
     */
    public void mainBtnAdminClick(View view) {

        try {

            // Log.
            UtilityHelper.LogStep(this, "GEA_STEP", "APERTURA_AMMINISTRAZIONE");
            startActivityForResult(new Intent(this, AdminActivity.class), 0);

        } catch (Exception ex) {

            logException(ex, UIHelper.MessageTypes.Alert);
        }
    }

    /**
     * Opens maintenance; a failure to start it is shown as an alert.
     */
    public void mainBtnMaintenanceClick(View view) {

        try {

            // Log.
            UtilityHelper.LogStep(this, "GEA_STEP", "APERTURA_MANUTENZIONE");
            startActivity(new Intent(this, MaintenanceActivity.class));

        } catch (Exception ex) {

            logException(ex, UIHelper.MessageTypes.Alert);
        }
    }

    /**
     * Checked in order. First, a result whose action is CLOSE_APP, from any child, is passed up
     * and the process exits. Next, activation (123) with RESULT_OK clears the activation flag, so
     * the next onResume tests the device again. Then 5100 with RESULT_OK reloads the menu. Last,
     * the Play services result clears its guard and re-checks. An activation result that is not OK
     * leaves isCheckingActivation true.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        try {

            super.onActivityResult(requestCode, resultCode, data);

            if (data != null && data.getAction() != null && data.getAction().equals("CLOSE_APP")) {

                // Passes CLOSE_APP on to any caller before finishing and ending the process.
                setResult(Activity.RESULT_OK, new Intent("CLOSE_APP"));
                finish();
                System.exit(0);

            } else if (requestCode == 123 && resultCode == RESULT_OK) {

                isCheckingActivation = false;

            } else if (requestCode == 5100) {

                if (resultCode == RESULT_OK) {

                    loadMainMenuActivity();
                }

            } else if (requestCode == REQUEST_CODE_PLAY_SERVICES_UPDATE) {

                isCheckingGooglePlayServicesInstalledVersion = false;

                // Go to checkGooglePlayServicesInstalledVersion method to check installed version.

                checkGooglePlayServicesInstalledVersion();
            }
        } catch (Exception ex) {

            logException(ex, UIHelper.MessageTypes.Alert);
        }
    }

    /**
     * Collects the permissions that were refused. If none were, it loads the menu and also runs
     * the onResume steps, because the earlier onResume skipped them while requiringPermissions was
     * true. An empty grantResults array gives an empty list and takes that same branch. Any
     * refusal shows a non-cancelable dialog whose OK button finishes the activity and ends the
     * process.
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {

        if (requestCode == REQUEST_CODE_PERMISSIONS) {

            final List<String> missingPermissions = new ArrayList<>();

            for (int i = 0; i < grantResults.length; i++) {

                if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {

                    missingPermissions.add(permissions[i]);
                }
            }

            if (missingPermissions.isEmpty()) {

                // All permissions are granted.

                requiringPermissions = false;

                loadMainMenuActivity();
                TrackerHelper.checkAndLaunchTrackerJob(this);

                checkDeviceActivation();

                // Initialize activity views.

                updateInfoTextView();

                if (AppContext.gpsHelper != null && !AppContext.gpsHelper.isRegisteredForUpdates()) {

                    AppContext.gpsHelper.registerForUpdates();
                }

            } else {

                // The user can only leave through OK, which ends the app, so the menu never runs
                // with a permission missing.
                final AlertDialog alertDialog = new AlertDialog.Builder(MainMenuActivity.this).setTitle(R.string.permissions_dialog_title).setMessage(R.string.permissions_dialog_message).setCancelable(false).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {

                        dialog.dismiss();

                        finish();
                        System.exit(0);
                    }
                }).show();
            }

        } else {

            // Other request codes go to the base class.
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * An empty body, so Back on the start screen does not leave the app.
     */
    @Override
    public void onBackPressed() {

        // disable back button.
    }

    // endregion

    // region [ WalkByBluetoothConnectionCallBack ]

    // Walk-By SDK

    @Override
    public void onBluetoothOn() {
        // Posted to the UI thread, so the SDK can deliver this callback on any thread before the
        // button text changes.
        runOnUiThread(() -> {
            Button button = findViewById(R.id.walk_by);
            button.setText(String.format(getString(R.string.walk_by), "BLUETOOTH ON"));
        });
    }

    /**
     * The turning-on state does not change the label; onBluetoothOn sets it once Bluetooth is on.
     */
    @Override
    public void onBluetoothTurningOn() {
    }

    @Override
    public void onBluetoothOff() {
        runOnUiThread(() -> {
            Button button = findViewById(R.id.walk_by);
            button.setText(String.format(getString(R.string.walk_by), "BLUETOOTH OFF"));
        });
    }

    /**
     * The turning-off state does not change the label; onBluetoothOff sets it.
     */
    @Override
    public void onBluetoothTurningOff() {
    }

    @Override
    public void onDeviceConnected(@NonNull BluetoothDevice device) {
        // Shows "CONNESSO", the same text onResume uses for a connected device.
        runOnUiThread(() -> {
            Button button = findViewById(R.id.walk_by);
            button.setText(String.format(getString(R.string.walk_by), "CONNESSO"));
        });
    }

    @Override
    public void onDeviceDisconnected(@NonNull BluetoothDevice device, @NonNull String cause) {
        runOnUiThread(() -> {
            Button button = findViewById(R.id.walk_by);
            button.setText(String.format(getString(R.string.walk_by), "DISCONNESSO"));
        });
    }

    /**
     * Nothing happens when the user declines to turn Bluetooth on; the label keeps its last text.
     */
    @Override
    public void onUserDeniedActivation() {
    }

    @Override
    public void onConnectionError(@NonNull BluetoothDevice device, @NonNull String cause) {
        // A connection error shows the same "DISCONNESSO" label as a disconnect, so the button
        // does not tell the two apart.
        runOnUiThread(() -> {
                Button button = findViewById(R.id.walk_by);
                button.setText(String.format(getString(R.string.walk_by), "DISCONNESSO"));
        });
    }
    // endregion
}
