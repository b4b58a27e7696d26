/*
 * Starts the app, receives data from the walk-by Bluetooth radio SDK and writes it into the
 * readings database. Startup runs in a fixed order: the database is repaired, FILES_DIR and the
 * logger are set up, notification channels are created, user settings are loaded, and only then is
 * the SDK built and started for the radio model. Activity lifecycle callbacks keep the last
 * resumed activity and restart a one-hour timer that opens the PIN lock screen. They also register
 * and unregister the Bluetooth connection callback. SDK callbacks mark matching readings as read,
 * store extra radio data and alarms as RadioDato rows, and save raw frames to the sniffer table.
 */
package it.fenletec.gea5.application;

import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.provider.Settings;
import android.util.Log;

import androidx.appcompat.app.AlertDialog;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.activeandroid.app.Application;

import it.fenletec.gea5.BuildConfig;
import it.fenletec.gea5.R;
import it.fenletec.gea5.activities.activation.ActivationActivity;
import it.fenletec.gea5.activities.lockpin.LockPinActivity;
import it.fenletec.gea5.alarm.AlarmManage;
import it.fenletec.gea5.alarm.SingleAlarm;
import it.fenletec.gea5.common.AppContext;
import it.fenletec.gea5.common.GPSHelper;
import it.fenletec.gea5.common.JavaHelper;
import it.fenletec.gea5.common.LogHelper;
import it.fenletec.gea5.common.UtilityHelper;
import it.fenletec.gea5.common.reading.ReadingHelper;
import it.fenletec.gea5.db.DbMigrationGuard;
import it.fenletec.gea5.db.ReadingsDAO;
import it.fenletec.gea5.db.entities.Lettura;
import it.fenletec.gea5.db.entities.LetturaRilevazione;
import it.fenletec.gea5.db.entities.RadioDato;
import it.fenletec.gea5.db.entities.Sniffer;
import it.fenletec.walk_by.WalkBySdk;
import it.fenletec.walk_by.bluetooth.WalkByBluetooth;
import it.fenletec.walk_by.bluetooth.WalkByBluetoothCallBack;
import it.fenletec.walk_by.bluetooth.WalkByBluetoothConnectionCallBack;
import it.fenletec.walk_by.bluetooth.entity.WalkByModel;
import it.fenletec.wmbus.config.RadioModel;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * One object serves as application, lifecycle listener and both SDK callback receivers, so the SDK
 * callbacks can use the activity and timer state kept by the lifecycle methods.
 */
public class GeaApplication extends com.activeandroid.app.Application  implements Application.ActivityLifecycleCallbacks, WalkByBluetoothConnectionCallBack, WalkByBluetoothCallBack {

    /**
     * Assigned only in onCreate; every callback that logs through it depends on onCreate having
     * run first.
     */
    public static Logger log;
    /**
     * Holds at most one pending lock countdown; each resume cancels it and replaces it.
     */
    private CountDownTimer appLockTimer;
    /**
     * Last resumed activity; never cleared on pause, so the disconnect handler still shows its
     * dialog and plays its sound on the last activity the user saw.
     */
    private Activity activity;
    /**
     * Set from outside through the setter; sniffer reads its name and address for every frame.
     */
    public BluetoothDevice bluetoothDevice;

    public void setBluetoothDevice(BluetoothDevice device) {
        this.bluetoothDevice = device;
    }


    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // attachBaseContext runs before onCreate, so the repair finishes before the ActiveAndroid
        // base class opens the database in super.onCreate().
        DbMigrationGuard.repair(base);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Registering itself makes onActivityResumed and onActivityPaused run for every activity
        // of the app, and they drive the lock timer and the Bluetooth callback.
        this.registerActivityLifecycleCallbacks(this);

        this.getFilesDir().getAbsolutePath();

        // The app-specific external Documents path is published as the FILES_DIR system property
        // before LoggerFactory is first called on the next line.
        System.setProperty("FILES_DIR", this.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS).getAbsolutePath());

        log = LoggerFactory.getLogger(GeaApplication.class);

        // Channels exist only from API 26; messages use default importance, while the logs channel
        // uses low importance.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            List<NotificationChannel> channels = new ArrayList<>();
            NotificationChannel messagesChannel = new NotificationChannel(getString(R.string.messages_notification_channel_id), getString(R.string.messages_notification_channel_title), NotificationManager.IMPORTANCE_DEFAULT);
            channels.add(messagesChannel);

            NotificationChannel logsChannel = new NotificationChannel(getString(R.string.logs_notification_channel_id), getString(R.string.logs_notification_channel_title), NotificationManager.IMPORTANCE_LOW);
            channels.add(logsChannel);

            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannels(channels);
        }

        // Settings must be loaded here because the Maddalena branch below reads maddalenaRadio
        // from them.
        AppContext.loadUserSettings(this);

        // NO_RADIO builds never create the SDK, so every later WalkBySdk call in this class sits
        // behind the same check.
        if (BuildConfig.radioModel != RadioModel.NO_RADIO) {

            // The Maddalena build picks its variant at run time: maddalenaRadio 0 selects
            // MADDALENA_ARROW_COLLECT and any other value selects MADDALENA_UNICO.
            if(BuildConfig.radioModel == RadioModel.MADDALENA){
                // handle special case for Maddalena devices
                if(AppContext.UserSettings.maddalenaRadio == 0)
                    WalkBySdk.with(this, true, new WalkByBluetooth(this, RadioModel.MADDALENA_ARROW_COLLECT, this));
                else
                    WalkBySdk.with(this, true, new WalkByBluetooth(this, RadioModel.MADDALENA_UNICO, this));
            }
            else {
                // normal flow
                WalkBySdk.with(this, true, new WalkByBluetooth(this, BuildConfig.radioModel, this));
            }

            // start() is called only after WalkBySdk.with has installed the Bluetooth instance it
            // returns.
            WalkBySdk.Bluetooth().start();
        }
    }

    @Override
    public void onTerminate() {
        // The link is disconnected before the SDK is stopped.
        if (BuildConfig.radioModel != RadioModel.NO_RADIO) {
            WalkBySdk.Bluetooth().disconnect();
            WalkBySdk.Bluetooth().stop();
        }

        super.onTerminate();
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
        this.activity = activity;

        // Cancelling first means each resume restarts the full hour, so an older timer can never
        // fire. On the lock and activation screens no timer runs at all.
        if (appLockTimer != null) {
            appLockTimer.cancel();
            appLockTimer = null;
        }

        if (!(activity instanceof LockPinActivity) && !(activity instanceof ActivationActivity)) {
            // Interval and duration are both 3600000 ms, one hour, so onTick is not needed. The
            // pause callback does not cancel the timer, so the hour keeps running while the app is
            // in the background.
            appLockTimer = new CountDownTimer(3600000, 3600000) {
                @Override
                public void onTick(long millisUntilFinished) {
                }

                @Override
                public void onFinish() {
                    Intent intent = new Intent(GeaApplication.this, LockPinActivity.class);
                    // NEW_TASK is needed because the lock screen is started from the Application
                    // context, not from an activity.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                }
            };
            appLockTimer.start();
        }

        /*
           Alla riattivazione connetto il callback per l'aggiornamento
           dello stato della connessione Bluetooth.
        */
        if (BuildConfig.radioModel != RadioModel.NO_RADIO)
            WalkBySdk.Bluetooth().registerBtConnectionCallback(this);

        // These checks only log when automatic time or time zone is off; nothing is shown to the
        // user.
        if(!isTimeAutomatic(this))
        {
            log.info("AutomaticTime is OFF");
        }

        if(!isTimeZoneAutomatic(this))
        {
            log.info("AutomaticTimeZONE is OFF");
        }
    }

    public boolean isTimeAutomatic(Context c) {
        // A missing setting reads as the default 0, so an unknown state counts as manual time.
        return Settings.Global.getInt(c.getContentResolver(), Settings.Global.AUTO_TIME, 0) == 1;
    }

    public boolean isTimeZoneAutomatic(Context c) {
        return android.provider.Settings.Global.getInt(c.getContentResolver(), Settings.Global.AUTO_TIME_ZONE, 0) == 1;
    }

    /**
     * Mirrors the registration in onActivityResumed, so the connection callback is registered only
     * while an activity of the app is in the foreground.
     */
    @Override
    public void onActivityPaused(Activity activity) {
        /*
           Alla chiusura disconnetto il callback per l'aggiornamento
           dello stato della connessione Bluetooth.
        */
        if (BuildConfig.radioModel != RadioModel.NO_RADIO)
            WalkBySdk.Bluetooth().unregisterBtConnectionCallback();
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }

    /**
     * This and the other Bluetooth state callbacks down to onUserDeniedActivation only write a log
     * line.
     */
    @Override
    public void onBluetoothTurningOn() {
        log.info("BLUETOOTH Bluetooth is turning ON");
    }

    @Override
    public void onBluetoothOn() {
        log.info("BLUETOOTH Bluetooth status changed to ON");
    }

    @Override
    public void onBluetoothTurningOff() {
        log.info("BLUETOOTH Bluetooth is turning OFF");
    }

    @Override
    public void onBluetoothOff() {
        log.info("BLUETOOTH Bluetooth status changed to OFF");
    }

    @Override
    public void onUserDeniedActivation() {
        log.info("BLUETOOTH Bluetooth user denied activation");
    }

    @Override
    public void onDeviceConnected(BluetoothDevice bluetoothDevice) {
        // A null device is ignored, so nothing is logged for it.
        if (bluetoothDevice != null) {
            log.info("BLUETOOTH{}", String.format(" Bluetooth connected: bluetoothDevice -> %s", bluetoothDevice.toString()));
        }
    }

    @Override
    public void onDeviceDisconnected(BluetoothDevice bluetoothDevice, String message) {
        // A disconnect is logged, plays a sound if the user setting allows it and shows an alert
        // on the last resumed activity.
        log.info("BLUETOOTH{}", String.format(" Bluetooth disconnected: bluetoothDevice -> %s / message -> %s", bluetoothDevice.toString(), message));



        if (AppContext.UserSettings.volumeSettings.disconnectedBluetoothSound) {
            UtilityHelper.playAudio(activity, 150);
        }

        // Dialogs must be built on the UI thread. runOnUiThread calls run() of the given Thread on
        // the main thread, and that run() passes on to the inner Runnable; the Thread is never
        // started.
        activity.runOnUiThread(new Thread(new Runnable() {
            @Override
            public void run() {

                AlertDialog.Builder errorAlert = new AlertDialog.Builder(activity);
                errorAlert.setTitle("Bluetooth");
                errorAlert.setMessage("Dispositivo Bluetooth disconnesso");
                // A null listener means OK just closes the dialog.
                errorAlert.setPositiveButton("OK", null);
                errorAlert.show();
            }
        }));
    }

    @Override
    public void onConnectionError(BluetoothDevice bluetoothDevice, String message) {
        log.info("BLUETOOTH{}", String.format(" Bluetooth connection error: bluetoothDevice -> %s - error -> %s", bluetoothDevice.toString(), message));
    }

    @Override
    public void onErrorLog(String s) {
        log.info("BLUETOOTH_DATA {}", s);
    }


    @Override
    public void onMessageReceived(List<WalkByModel> walkByModelList, String headerData) {
        // A null list is ignored; each item is matched to a reading by its radio serial.
        if (walkByModelList != null)
            for (WalkByModel item : walkByModelList) {

                String matricola_radio = item.getSerial();
                String valore = item.getValue();

                log.info("BLUETOOTH_DATA{}", String.format("\"Ricevuta lettura da WallkBy con  Matricola: %s - Lettura: %s", matricola_radio, valore));

                // Every dot becomes a comma, for example "12.5" becomes "12,5" and "1.234.5"
                // becomes "1,234,5".
                String dati = valore.replace(".", ",");

                Lettura lettura = ReadingsDAO.getLetturaByMatricolaRadio(matricola_radio);

                if (lettura == null) {
                    log.info("BLUETOOTH_DATA Lettura ignorata per matricola non trovata.");
                    continue;
                }

                // Readings already in state LET or SPE are skipped, so a meter heard many times is
                // saved only once.
                if (lettura.stato.equals("LET") || lettura.stato.equals("SPE")) {
                    log.info("BLUETOOTH_DATA Lettura ignorata perché già eseguita.");
                    continue;
                }

                if (lettura.guasto_metrologico > 0) {
                    log.info("BLUETOOTH_DATA Lettura ignorata perché GUASTO METROLOGICO");
                    continue;
                }

                // The GPS helper is created here if missing, before the reading is prepared and
                // saved below.
                if (AppContext.gpsHelper == null)
                    AppContext.gpsHelper = new GPSHelper(getApplicationContext(), null);

                lettura.raw_message = headerData;
                lettura.data_lettura = JavaHelper.getCurrentDateString();
                // Setting LET here means later frames for the same serial hit the skip check
                // above.
                lettura.stato = "LET";
                lettura.telelettura = 1;
                // The marker goes before any existing note: a note "x" becomes "[LETTURA WALKBY] -
                // x", and an empty note gives just "[LETTURA WALKBY]".
                lettura.nota = "[LETTURA WALKBY]" + (JavaHelper.isNullOrEmpty(lettura.nota) ? "" : " - " + lettura.nota);

                // Every detection row gets the same value and time. lettura_eseguita is "E" for a
                // non-blank value and "N" for a blank one, and the last row decides it.
                for (LetturaRilevazione rilevazione : lettura.Rilevazioni) {
                    rilevazione.ora_lettura = JavaHelper.getCurrentTimeString();
                    rilevazione.lettura = dati;

                    if (!rilevazione.lettura.trim().isEmpty())
                        lettura.lettura_eseguita = "E";
                    else
                        lettura.lettura_eseguita = "N";

                    // Detection rows are saved before the parent reading.
                    rilevazione.save();
                }

                // The reading is prepared before its save so the stored row holds the prepared
                // values.
                ReadingHelper.prepareLetturaForRadioSave(lettura);

                lettura.save();

                LogHelper.logLettura(lettura);

                // The broadcast carries the reading id, so listeners can refresh just that
                // reading.
                Intent intent = new Intent("it.fenletec.gea5.BROADCAST_LETTURA_UPDATED");
                intent.putExtra("id", lettura.lettura_id);
                LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);

                // The sound plays only for readings actually saved, not for skipped ones.
                if (AppContext.UserSettings.volumeSettings.letturaSound)
                    UtilityHelper.playAudio(this.getApplicationContext(), 100);
            }
    }

    /*
       Salva il frame ricevuto nello sniffer, se il limite non è stato raggiunto,
       indipendentemente dal fatto che ci sia o non ci sia una lettura corrispondente.
    */
    @Override
    public void sniffer(String raw_msg, String serial, String manufacturer_id) {
        // Every frame is logged before the limit check, so frames that are not stored still appear
        // in the log.
        Log.i("SNIFFER", serial + " - " + raw_msg + " - " + bluetoothDevice.getName() + "(" + bluetoothDevice.getAddress() + ")");

        if (Sniffer.isLimitReached())
            return;

        Date date = new Date();
        Sniffer s = new Sniffer();
        // The radio label has the form "name (address)" of the current Bluetooth device.
        s.radio = bluetoothDevice.getName() + " (" + bluetoothDevice.getAddress() + ")";
        s.man = manufacturer_id;
        // The terminal number comes from the current reader's letturista_numero.
        s.numero_terminale = String.valueOf(AppContext.Letturista.letturista_numero);
        s.raw_message = raw_msg;
        // inviato starts at 0 for each new row.
        s.inviato = 0;
        s.matricola_radio = serial;
        // The time uses day/month/year, a dash, then a 24-hour clock with seconds.
        s.data_ora_rilevazione = new SimpleDateFormat("dd/MM/yyyy-HH:mm:ss").format(date);

        s.save();
    }

    @Override
    public void onAdditionalInfoReceived(String matricola_radio, HashMap<String, String> hashMap, String manufacturer_id, String raw_hashmap, int statusByte) {

        // A null serial skips everything, so no lookup and no rows are written.
        if (matricola_radio != null) {
            log.info("BLUETOOTH_DATA" + String.format("\"Ricevuto HashMap da WallkBy per la Matricola radio: %s", matricola_radio));

            //recupero la lettura dalla matricola radio
            Lettura lettura = ReadingsDAO.getLetturaByMatricolaRadio(matricola_radio);

            if (lettura == null) {
                log.info("BLUETOOTH_DATA Informazioni ignorate per matricola radio non trovata.");
                return;
            }

            if (lettura.guasto_metrologico > 0) {
                log.info("BLUETOOTH_DATA Lettura ignorata perché GUASTO METROLOGICO");
                return;
            }

            // A null map skips both the key loop and the status byte step below.
            if (hashMap != null) {
                for (String key : hashMap.keySet()) {

                    // Each key is stored at most once per radio serial; once a row exists, later
                    // values for that key are ignored.
                    RadioDato radioDato = ReadingsDAO.getRadioDatoWithMatricolaAndChiave(matricola_radio, key);

                    if (radioDato != null) {
// se esiste il record del db radio_dato allora non aggiungo più il dato perchè già presente
                        log.info("BLUETOOTH_DATA Informazioni ignorate per matricola radio - chiave  già registrate");
                        continue;
                    }

// se è il tipo un messaggio errore allora chiedo alla classe di gestire gli allarmi per scrivere sul DB
// la lista degli allarmi
                    if (key.equals("ERROR_FLAGS"))
                    {
                        // The alarm decoder gets DEVICE_VERSION from the same map, which is null
                        // if that key is absent.
                        AlarmManage alarmManager = new AlarmManage(hashMap.get("DEVICE_VERSION"));
                        // The flag value is parsed as a decimal int; a non-numeric value throws
                        // NumberFormatException and stops the remaining keys and the status step.
                        List<SingleAlarm> errorList = alarmManager.getAlarmDescription(Integer.parseInt(hashMap.get(key)), manufacturer_id);
                        // Descriptions are joined with ", ", for example alarms "A" and "B" give
                        // "A, B".
                        String desc = "";

                        for (SingleAlarm alarm : errorList) {
                            if (!desc.isEmpty())
                                desc += ", ";

                            desc += alarm.desc;

                            // One ERROR_APP row, with its own UUID, is written per decoded alarm.
                            // ERROR_FLAGS is itself deduplicated, so this happens once per serial.
                            RadioDato errRadioDato = new RadioDato();
                            errRadioDato.matricola_radio = matricola_radio;
                            errRadioDato.ente_id = lettura.ente_id;
                            errRadioDato.lettura_id = lettura.lettura_id;
                            errRadioDato.dataora_rilevazione = JavaHelper.getCurrentDateTimeString();
                            errRadioDato.chiave = "ERROR_APP";
                            errRadioDato.valore = String.valueOf(alarm.val);
                            errRadioDato.uuid = UUID.randomUUID().toString();
                            errRadioDato.descrizione = alarm.desc;
                            errRadioDato.fabbricante = manufacturer_id;

                            errRadioDato.save();

                            LogHelper.logRadioDato(errRadioDato);
                        }

                        // The ERROR_FLAGS row keeps the raw value together with the joined alarm
                        // descriptions.
                        radioDato = new RadioDato();
                        radioDato.matricola_radio = matricola_radio;
                        radioDato.ente_id = lettura.ente_id;
                        radioDato.lettura_id = lettura.lettura_id;
                        radioDato.dataora_rilevazione = JavaHelper.getCurrentDateTimeString();
                        radioDato.chiave = key;
                        radioDato.valore = hashMap.get(key);
                        radioDato.uuid = UUID.randomUUID().toString();
                        radioDato.descrizione = desc;
                        radioDato.fabbricante = manufacturer_id;

                        radioDato.save();

                        LogHelper.logRadioDato(radioDato);

                    } else {
                        // Any other key is stored as raw key and value, with no description.
                        radioDato = new RadioDato();
                        radioDato.matricola_radio = matricola_radio;
                        radioDato.ente_id = lettura.ente_id;
                        radioDato.lettura_id = lettura.lettura_id;
                        radioDato.dataora_rilevazione = JavaHelper.getCurrentDateTimeString();
                        radioDato.chiave = key;
                        radioDato.valore = hashMap.get(key);
                        radioDato.uuid = UUID.randomUUID().toString();
                        radioDato.fabbricante = manufacturer_id;

                        radioDato.save();

                        LogHelper.logRadioDato(radioDato);
                    }
                }

// se il byte di stato contiene informazioni e non è già registrato allora lo salvo nel DB radio_dato
// nella riga key STATUS, insieme agli allarmi tipo messaggio ricavati dal byte di stato
                RadioDato rd = ReadingsDAO.getRadioDatoWithMatricolaAndChiave(matricola_radio, "STATUS");

                // A status byte of 0 carries no information. A non-zero byte is stored only if no
                // STATUS row exists yet for this serial.
                if (statusByte != 0 && rd == null) {
                    RadioDato statusRadioDato = new RadioDato();
                    statusRadioDato.matricola_radio = matricola_radio;
                    statusRadioDato.ente_id = lettura.ente_id;
                    statusRadioDato.lettura_id = lettura.lettura_id;
                    statusRadioDato.dataora_rilevazione = JavaHelper.getCurrentDateTimeString();
                    statusRadioDato.chiave = "STATUS";
                    statusRadioDato.valore = String.valueOf(statusByte);
                    statusRadioDato.uuid = UUID.randomUUID().toString();
                    statusRadioDato.descrizione = "Stasus value";
                    statusRadioDato.fabbricante = manufacturer_id;

                    statusRadioDato.save();

                    LogHelper.logRadioDato(statusRadioDato);

                    // salvo nel db gli allarmi tipo messaggio
                    AlarmManage waterMeterAlarmManage = new AlarmManage("");
                    // Unlike the ERROR_FLAGS branch, the decoder here gets an empty version
                    // string.
                    List<SingleAlarm> errorList = waterMeterAlarmManage.getStatusDescription(statusByte, manufacturer_id);
                    String desc = "";

                    for (SingleAlarm a : errorList) {
                        if (!desc.isEmpty())
                            desc += ", ";

                        desc += a.desc;

                        // Each alarm decoded from the status byte gets its own ERROR_APP row, the
                        // same way as in the error flag branch above.
                        RadioDato errRadioDato = new RadioDato();
                        errRadioDato.matricola_radio = matricola_radio;
                        errRadioDato.ente_id = lettura.ente_id;
                        errRadioDato.lettura_id = lettura.lettura_id;
                        errRadioDato.dataora_rilevazione = JavaHelper.getCurrentDateTimeString();
                        errRadioDato.chiave = "ERROR_APP";
                        errRadioDato.valore = String.valueOf(a.val);
                        errRadioDato.uuid = UUID.randomUUID().toString();
                        errRadioDato.descrizione = a.desc;
                        errRadioDato.fabbricante = manufacturer_id;

                        errRadioDato.save();

                        LogHelper.logRadioDato(errRadioDato);
                    }
                }
            }
        }
    }
}
