package it.fenletec.gea5.common;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.provider.Settings;
import android.text.InputType;
import android.util.Log;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;

import it.fenletec.gea5.R;
import it.fenletec.gea5.db.AttivitaDAO;
import it.fenletec.gea5.db.ReadingsDAO;
import it.fenletec.gea5.db.entities.Attivita;
import it.fenletec.gea5.db.entities.Lettura;
import it.fenletec.gea5.utils.SharedPreferencesStorage;

/**
 * Helpers shared by the screens: dialogs, the encrypted step log, files, preferences, sounds
 * and the text templates of the reading views and labels.
 */
public class UtilityHelper {

    /** Log files, photos, sent readings and sent activities older than this are deleted. */
    private static final int RETENTION_DAYS = 30;

    private static final Pattern TAG = Pattern.compile("\\[(\\$?[A-Za-z0-9_]+)]");

    /**
     * Buttons of the password dialog: positive when the password typed is right, negative when
     * it is wrong or the dialog is cancelled.
     */
    public interface AlertDialogListener {
        void onButtonPositive();

        void onButtonNegative();

        void onButtonNeutral();
    }

    public static AlertDialog.Builder createPasswordAlertDialog(Context context, AlertDialogListener listener) {
        final EditText input = new EditText(context);
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        return new AlertDialog.Builder(context)
                .setTitle(R.string.std_alert_password_title)
                .setMessage(R.string.std_alert_password_message)
                .setView(input)
                .setCancelable(false)
                .setPositiveButton(R.string.std_ok, (dialog, which) -> {
                    String password = getSecurityPassword();
                    if (password != null && input.getText().toString().equals(password))
                        listener.onButtonPositive();
                    else
                        listener.onButtonNegative();
                })
                .setNegativeButton(R.string.std_cancel, (dialog, which) -> listener.onButtonNegative());
    }

    /**
     * A dialog with title and message. With withChoice false it has an OK button and closes on
     * Back; with withChoice true it has Yes and No buttons, whose handlers the caller sets, and
     * Back does not close it. withNeutral marks dialogs whose caller adds all three buttons.
     */
    public static AlertDialog.Builder createAlertDialogOk(Context context, int titleResId, int messageResId, boolean withChoice, boolean withNeutral) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context)
                .setTitle(titleResId)
                .setMessage(messageResId)
                .setCancelable(!withChoice);
        if (!withChoice)
            builder.setPositiveButton(R.string.std_ok, null);
        else if (!withNeutral)
            builder.setPositiveButton(R.string.std_yes, null).setNegativeButton(R.string.std_no, null);
        return builder;
    }

    /**
     * The maintenance password: the unlock code of the activated device, from the company's
     * activation data. Null when there is none, and then no password is accepted.
     */
    public static String getSecurityPassword() {
        return AppContext.Dispositivo != null ? AppContext.Dispositivo.pin_sblocco : null;
    }

    /** One step of the user, written to the encrypted log. */
    public static void LogStep(Context context, String tag, String message) {
        writeEncryptedLog(context, "steps", tag, message);
    }

    public static void GeaLog(Context context, String tag, String message) {
        writeEncryptedLog(context, "gea", tag, message);
    }

    private static void writeEncryptedLog(Context context, String name, String tag, String message) {
        Log.i(tag, message);
        Date now = new Date();
        File file = new File(getLogDirectory(context),
                name + "_" + new SimpleDateFormat("yyyyMMdd", Locale.US).format(now) + ".log");
        String line = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss.SSS", Locale.getDefault()).format(now) + " " + tag + " " + message;
        try {
            AppContext.StorageEngine.appendEncryptedLine(context, file, line);
        } catch (IOException | GeneralSecurityException e) {
            Log.e("GEA_LOG", "Encrypted log not written", e);
        }
    }

    /** Directory of the encrypted log files. */
    public static File getLogDirectory(Context context) {
        File dir = new File(context.getFilesDir(), "logs");
        if (!dir.exists())
            dir.mkdirs();
        return dir;
    }

    public static boolean checkExistsFile(Context context, String path) {
        return path != null && new File(path).exists();
    }

    public static long getSizeFile(Context context, String path) {
        return new File(path).length();
    }

    /** CRC32 of the file's content, as a decimal number. */
    public static String getCRCFromFile(File file) throws IOException {
        CRC32 crc = new CRC32();
        byte[] buffer = new byte[8192];
        try (InputStream in = new FileInputStream(file)) {
            int n;
            while ((n = in.read(buffer)) > 0)
                crc.update(buffer, 0, n);
        }
        return String.valueOf(crc.getValue());
    }

    /**
     * Deletes log files (plain and encrypted) and photos last changed more than RETENTION_DAYS
     * days ago.
     */
    public static void deleteOldLogsAndPhotos(Context context) {
        long limit = System.currentTimeMillis() - RETENTION_DAYS * 24L * 60 * 60 * 1000;
        deleteOlderThan(new File(LogHelper.getLogFileDirectoryPath(context)), limit);
        deleteOlderThan(getLogDirectory(context), limit);
        deleteOlderThan(new File(context.getFilesDir(), AppConsts.STORAGE_PHOTOS_DIR), limit);
        deleteOlderThan(AppContext.StorageEngine.getExternalDirectory(context, AppConsts.STORAGE_PHOTOS_DIR), limit);
    }

    private static void deleteOlderThan(File dir, long limit) {
        File[] files = dir.listFiles();
        if (files == null)
            return;
        for (File f : files) {
            if (f.isDirectory())
                deleteOlderThan(f, limit);
            else if (f.lastModified() < limit)
                f.delete();
        }
    }

    /**
     * Deletes the readings sent on the day RETENTION_DAYS days ago and the sent activities up to
     * that day. Run on every start, so each day's sent readings are removed once they reach that
     * age.
     */
    public static void deleteOldData(Context context) {
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_YEAR, -RETENTION_DAYS);
        for (Lettura lettura : ReadingsDAO.getOldReadingsToDelete(day.getTime()))
            lettura.delete();
        for (Attivita attivita : AttivitaDAO.getOlderThan(day.getTime()))
            attivita.delete();
    }

    public static int dpToPx(int dp) {
        return Math.round(dp * Resources.getSystem().getDisplayMetrics().density);
    }

    /**
     * Fills a template: "[field]" becomes the value of that field of the reading ("" when null),
     * "[$indirizzo_completo]" and "[$localita_completa]" the full address and locality. A null
     * template gives null.
     */
    public static String getMatchedString(String template, Lettura lettura) {
        if (template == null)
            return null;
        Matcher m = TAG.matcher(template);
        StringBuffer sb = new StringBuffer();
        while (m.find()) {
            String name = m.group(1);
            Object value;
            if (name.equals("$indirizzo_completo"))
                value = lettura.getIndirizzoCompleto();
            else if (name.equals("$localita_completa"))
                value = lettura.getLocalitaCompleta();
            else
                value = JavaHelper.get(lettura, name);
            m.appendReplacement(sb, Matcher.quoteReplacement(value == null ? "" : String.valueOf(value)));
        }
        m.appendTail(sb);
        return sb.toString();
    }

    /**
     * The printer statements of a label template, one per line, with its tags filled from the
     * reading.
     */
    public static List<String> getPrinterLabel(String config, Lettura lettura) {
        ArrayList<String> statements = new ArrayList<>();
        for (String line : config.split("\\r?\\n"))
            statements.add(getMatchedString(line, lettura));
        return statements;
    }

    public static boolean isPrinterServiceInstalled(Context context) {
        return !context.getPackageManager().queryIntentActivities(new Intent("org.escpos.intent.action.PRINT"), 0).isEmpty();
    }

    /** True when the date and time are set automatically by the network. */
    public static boolean isDateTimeSynchronizing(Context context) {
        return Settings.Global.getInt(context.getContentResolver(), Settings.Global.AUTO_TIME, 0) == 1;
    }

    public static void muteVolume(Context context, boolean mute) {
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        audioManager.adjustStreamVolume(AudioManager.STREAM_SYSTEM,
                mute ? AudioManager.ADJUST_MUTE : AudioManager.ADJUST_UNMUTE, 0);
    }

    /**
     * A beep of the given length in milliseconds, at the loudness of the user's volume mode
     * (R.array.volume_modes: normal, loud, silent).
     */
    public static void playAudio(Context context, int durationMs) {
        int volume;
        switch (AppContext.VolumeSettings.volumeMode) {
            case 1:
                volume = ToneGenerator.MAX_VOLUME;
                break;
            case 2:
                return;
            default:
                volume = 60;
        }
        ToneGenerator tone = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, volume);
        tone.startTone(ToneGenerator.TONE_PROP_BEEP, durationMs);
    }

    public static void saveToPreferences(Context context, String key, String value) {
        preferences(context).set(key, value);
    }

    public static void saveToPreferences(Context context, String key, boolean value) {
        preferences(context).set(key, value);
    }

    /** The stored value (String, Boolean or Integer as type asks), or null when absent. */
    public static Object readFromPreferences(Context context, String key, Class<?> type) {
        SharedPreferencesStorage storage = preferences(context);
        if (!storage.contains(key))
            return null;
        if (type == Boolean.class)
            return storage.get(key, false);
        if (type == Integer.class)
            return storage.get(key, 0);
        return storage.get(key, (String) null);
    }

    private static SharedPreferencesStorage preferences(Context context) {
        return new SharedPreferencesStorage(context, context.getPackageName() + "_preferences_crypt");
    }
}
