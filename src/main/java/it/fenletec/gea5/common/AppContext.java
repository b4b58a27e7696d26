package it.fenletec.gea5.common;

import android.app.Activity;
import android.content.Context;
import android.provider.Settings;
import android.util.Base64;

import androidx.security.crypto.MasterKey;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyStore;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;

import it.fenletec.gea5.common.reading.ReadingFilters;
import it.fenletec.gea5.db.CommonsDAO;
import it.fenletec.gea5.utils.SharedPreferencesStorage;

/**
 * State shared by the whole app: the device, the reader, the GPS helper, the reading filters and
 * the user's settings.
 */
public class AppContext {

    /** The device's id (Settings.Secure.ANDROID_ID), matched against Dispositivo.uid. */
    public static String DeviceUUID;

    public static it.fenletec.gea5.db.entities.Dispositivo Dispositivo;

    public static it.fenletec.gea5.db.entities.Letturista Letturista;

    public static GPSHelper gpsHelper;

    public static Activity mainActivity;

    public static ReadingFilters Filters = new ReadingFilters();

    public static ReadingFilters OldFilters = new ReadingFilters();

    /**
     * Loads the user's settings from the encrypted preferences (defaults where none is stored).
     */
    public static void loadUserSettings(Context context) {
        SharedPreferencesStorage storage = preferences(context);
        UserSettings.cameraAutoClosePreview = storage.get("user_camera_auto_close_preview", false);
        UserSettings.deviceName = storage.get("user_device_name", "");
        UserSettings.matricolaSearchMode = storage.get("user_matricola_search_mode", 0);
        UserSettings.maddalenaRadio = storage.get("user_maddalena_radio", 0);
        VolumeSettings.volumeMode = storage.get("user_volume_mode", 0);
        VolumeSettings.letturaSound = storage.get("user_lettura_sound", true);
        VolumeSettings.disconnectedBluetoothSound = storage.get("user_disconnected_bluetooth_sound", true);
    }

    /**
     * Loads the device id, the stored device and reader, the remote settings and creates the GPS
     * helper.
     */
    public static void loadAppContext(Context context) {
        DeviceUUID = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        Dispositivo = CommonsDAO.getDispositivoById(DeviceUUID);
        Letturista = CommonsDAO.getLetturista();
        FirebaseSettings.load(context);
        if (gpsHelper == null)
            gpsHelper = new GPSHelper(context.getApplicationContext(), null);
    }

    private static SharedPreferencesStorage preferences(Context context) {
        return new SharedPreferencesStorage(context, context.getPackageName() + "_preferences_crypt");
    }

    /**
     * The user's settings (screen UserSettingsActivity).
     */
    public static class UserSettings {
        public static boolean cameraAutoClosePreview;
        /** Name of the paired Bluetooth printer; "" for none. */
        public static String deviceName = "";
        /** 0: serial number contains the text; 1: ends with it. */
        public static int matricolaSearchMode;
        /** 0: Arrow Collect; any other value: UniCo (MADDALENA builds). */
        public static int maddalenaRadio;
        public static VolumeSettings volumeSettings = new VolumeSettings();

        public static void save(Context context) {
            SharedPreferencesStorage storage = preferences(context);
            storage.set("user_camera_auto_close_preview", cameraAutoClosePreview);
            storage.set("user_device_name", deviceName);
            storage.set("user_matricola_search_mode", matricolaSearchMode);
            storage.set("user_maddalena_radio", maddalenaRadio);
            storage.set("user_volume_mode", VolumeSettings.volumeMode);
            storage.set("user_lettura_sound", VolumeSettings.letturaSound);
            storage.set("user_disconnected_bluetooth_sound", VolumeSettings.disconnectedBluetoothSound);
        }
    }

    /**
     * Sound settings. The fields are static, so AppContext.VolumeSettings and
     * AppContext.UserSettings.volumeSettings are the same values.
     */
    public static class VolumeSettings {
        /** Position in R.array.volume_modes. */
        public static int volumeMode;
        /** Beep after a radio reading is saved. */
        public static boolean letturaSound = true;
        /** Beep when the radio receiver disconnects. */
        public static boolean disconnectedBluetoothSound = true;
    }

    /**
     * Settings received from Firebase Remote Config, kept in the encrypted preferences.
     */
    public static class FirebaseSettings {
        /** Most sniffer frames stored; 0 means no limit. */
        public static long snifferMaxMessages;
        /** Days a sniffer frame is kept; 0 means frames are not deleted by age. */
        public static long snifferRetentionDays;

        public static void save(FirebaseRemoteConfig config, Context context) {
            snifferMaxMessages = config.getLong("sniffer_max_messages");
            snifferRetentionDays = config.getLong("sniffer_retention_days");
            SharedPreferencesStorage storage = preferences(context);
            storage.set("firebase_sniffer_max_messages", String.valueOf(snifferMaxMessages));
            storage.set("firebase_sniffer_retention_days", String.valueOf(snifferRetentionDays));
        }

        static void load(Context context) {
            SharedPreferencesStorage storage = preferences(context);
            snifferMaxMessages = Long.parseLong(storage.get("firebase_sniffer_max_messages", "0"));
            snifferRetentionDays = Long.parseLong(storage.get("firebase_sniffer_retention_days", "0"));
        }
    }

    /**
     * Files of the app: photos in its internal and external storage, and log files whose lines
     * are encrypted one by one with the key of the encrypted preferences.
     */
    public static class StorageEngine {

        /** The app's main directory for a folder: external storage when mounted, else internal. */
        public static File getDirectory(Context context, String folderName) {
            File external = context.getExternalFilesDir(null);
            return new File(external != null ? external : context.getFilesDir(), folderName);
        }

        public static File getExternalDirectory(Context context, String folderName) {
            return new File(context.getExternalFilesDir(null), folderName);
        }

        public static File createDirectoryIfNotExist(Context context, String folderName) {
            File dir = getDirectory(context, folderName);
            if (!dir.exists())
                dir.mkdirs();
            return dir;
        }

        public static File getFile(Context context, String dir, String fileName) throws IOException {
            return new File(getDirectory(context, dir), fileName).getCanonicalFile();
        }

        public static File getInternalFile(Context context, String dir, String fileName) throws IOException {
            return new File(new File(context.getFilesDir(), dir), fileName).getCanonicalFile();
        }

        public static File getExternalFile(Context context, String dir, String fileName) throws IOException {
            return new File(getExternalDirectory(context, dir), fileName).getCanonicalFile();
        }

        /** Writes the file and returns its absolute path. */
        public static String writeExternalFile(Context context, String dir, String fileName, byte[] data) throws IOException {
            return write(getExternalFile(context, dir, fileName), data);
        }

        public static String writeInternalFile(Context context, String dir, String fileName, byte[] data) throws IOException {
            return write(getInternalFile(context, dir, fileName), data);
        }

        private static String write(File file, byte[] data) throws IOException {
            file.getParentFile().mkdirs();
            try (OutputStream out = new FileOutputStream(file)) {
                out.write(data);
            }
            return file.getAbsolutePath();
        }

        /**
         * Appends one encrypted line (Base64 of IV + AES-GCM cipher text) to the file.
         */
        public static synchronized void appendEncryptedLine(Context context, File file, String line) throws IOException, GeneralSecurityException {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, logKey(context));
            byte[] iv = cipher.getIV();
            byte[] encrypted = cipher.doFinal(line.getBytes(StandardCharsets.UTF_8));
            byte[] all = new byte[iv.length + encrypted.length];
            System.arraycopy(iv, 0, all, 0, iv.length);
            System.arraycopy(encrypted, 0, all, iv.length, encrypted.length);
            file.getParentFile().mkdirs();
            try (Writer w = new FileWriter(file, true)) {
                w.write(Base64.encodeToString(all, Base64.NO_WRAP) + "\n");
            }
        }

        /**
         * Writes the plain text of an encrypted log file next to it, as "<name>.decrypted", and
         * returns that copy.
         */
        public static File decryptFile(File file) throws IOException, GeneralSecurityException {
            KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
            keyStore.load(null);
            Key key = keyStore.getKey(MasterKey.DEFAULT_MASTER_KEY_ALIAS, null);
            File decrypted = new File(file.getPath() + ".decrypted");
            try (BufferedReader reader = new BufferedReader(new FileReader(file));
                 Writer w = new FileWriter(decrypted)) {
                String line;
                while ((line = reader.readLine()) != null) {
                    if (line.isEmpty())
                        continue;
                    byte[] all = Base64.decode(line, Base64.NO_WRAP);
                    Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
                    cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(128, all, 0, 12));
                    w.write(new String(cipher.doFinal(all, 12, all.length - 12), StandardCharsets.UTF_8) + "\n");
                }
            }
            return decrypted;
        }

        private static Key logKey(Context context) throws IOException, GeneralSecurityException {
            new MasterKey.Builder(context).setKeyScheme(MasterKey.KeyScheme.AES256_GCM).build();
            KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
            keyStore.load(null);
            return keyStore.getKey(MasterKey.DEFAULT_MASTER_KEY_ALIAS, null);
        }
    }
}
