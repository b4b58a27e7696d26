package it.fenletec.gea5.common;

import android.content.Context;
import android.os.Environment;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import it.fenletec.gea5.application.GeaApplication;
import it.fenletec.gea5.db.entities.Lettura;
import it.fenletec.gea5.db.entities.LetturaExtra;
import it.fenletec.gea5.db.entities.PuntoErogazione;
import it.fenletec.gea5.db.entities.PuntoPresa;
import it.fenletec.gea5.db.entities.RadioDato;

/**
 * The app's plain log file: screens opened and the data saved on the terminal, one dated line
 * each, in the "logs" folder of the directory that GeaApplication puts in FILES_DIR.
 */
public class LogHelper {

    private static final String LOG_FOLDER = "logs";
    private static final String LOG_FILE = "gea5.log";

    private static final Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();

    public static void logActivityNavigation(Class<?> activityClass) {
        write("NAVIGATION " + activityClass.getSimpleName());
    }

    public static void logLettura(Lettura lettura) {
        write("LETTURA " + lettura.toString());
    }

    public static void logLetturaExtra(LetturaExtra letturaExtra) {
        write("LETTURA_EXTRA " + gson.toJson(letturaExtra));
    }

    public static void logPuntoPresa(PuntoPresa puntoPresa) {
        write("PUNTO_PRESA " + gson.toJson(puntoPresa));
    }

    public static void logPuntoErogazione(PuntoErogazione puntoErogazione) {
        write("PUNTO_EROGAZIONE " + gson.toJson(puntoErogazione));
    }

    public static void logRadioDato(RadioDato radioDato) {
        write("RADIO_DATO " + gson.toJson(radioDato));
    }

    public static String getLogFileDirectoryPath(Context context) {
        String filesDir = System.getProperty("FILES_DIR");
        if (filesDir == null)
            filesDir = context.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS).getAbsolutePath();
        return new File(filesDir, LOG_FOLDER).getAbsolutePath();
    }

    public static String getLogFileNamePath(Context context) {
        return new File(getLogFileDirectoryPath(context), LOG_FILE).getAbsolutePath();
    }

    /**
     * Lines are dropped while FILES_DIR is unset (before GeaApplication.onCreate).
     */
    private static synchronized void write(String line) {
        String filesDir = System.getProperty("FILES_DIR");
        if (filesDir == null)
            return;
        File dir = new File(filesDir, LOG_FOLDER);
        dir.mkdirs();
        String stamp = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss.SSS", Locale.getDefault()).format(new Date());
        try (Writer w = new FileWriter(new File(dir, LOG_FILE), true)) {
            w.write(stamp + " " + line + "\n");
        } catch (IOException e) {
            if (GeaApplication.log != null)
                GeaApplication.log.error("Log file not written", e);
        }
    }
}
