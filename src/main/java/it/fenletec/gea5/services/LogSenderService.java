/*
 * Runs as a foreground service that packs the app's log files and its database into one zip and
 * uploads it over FTP, showing progress in a notification under a single id. onStartCommand sets
 * the static running flag, posts an indeterminate notification, enters the foreground and starts a
 * Sender on the thread pool. Sender announces the step on the main thread, then in the background
 * builds the archive, deletes the temporary decrypted copies and streams the zip with throttled
 * progress updates. onPostExecute posts the outcome, leaves the foreground, stops the service and
 * clears the flag that isRunning reports.
 */
package it.fenletec.gea5.services;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.IBinder;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.core.app.ServiceCompat;

import it.fenletec.gea5.R;
import it.fenletec.gea5.common.AppContext;
import it.fenletec.gea5.common.FTPHelper;
import it.fenletec.gea5.common.LogHelper;
import it.fenletec.gea5.common.UtilityHelper;
import it.fenletec.gea5.common.ZipHelper;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.io.CopyStreamEvent;
import org.apache.commons.net.io.CopyStreamListener;

/**
 * Servizio per il trasferimento dei log dell'app verso il Crash Report Server.
 *
 * Dato il tempo di esecuzione necessario per comprimere i file, l'operazione di trasferimento
 * dei log (oltre al trasferimento stesso) viene esequita su un thread secondario in un servizio in foreground.
 *
 * Lo stato del servizio viene notificato tramite la barra delle notifiche.
 * L'utente viene comunque avvisato dell'avvio del'invio tramite un Toast.
 */
@SuppressLint("StaticFieldLeak")
public class LogSenderService extends Service {

    /**
     * The same id is used for startForeground and every later notify, so each update replaces the
     * foreground notification instead of adding another.
     */
    private static final int NOTIFICATION_ID = 1;
    /**
     * Static so callers can ask, without a service instance, whether a send is in progress. It is
     * set in onStartCommand and cleared only in onPostExecute.
     */
    private static boolean isRunning = false;

    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;

    public static boolean isRunning() {
        return isRunning;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        isRunning = true;

        notificationBuilder = new NotificationCompat.Builder(this, getString(R.string.logs_notification_channel_id))
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle("GEA5")
                .setContentText("Preparazione invio log…")
                .setProgress(0, 0, true);

        Notification notification = notificationBuilder.build();

        startForeground(NOTIFICATION_ID, notification);

        // The thread-pool executor lets this upload run alongside other AsyncTasks instead of
        // queueing behind them on the default serial executor.
        new Sender().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        // If the system kills and recreates the service, onStartCommand runs again. Since the
        // intent is never read, this starts a fresh send.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private class Sender extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            UtilityHelper.LogStep(LogSenderService.this, "GEA_STEP", "MANUTENZIONE_DETTAGLIO: INVIA LOGS");

            Toast.makeText(LogSenderService.this, "Invio log in corso. Controlla la barra delle notifiche per verificarne il progresso.", Toast.LENGTH_LONG).show();
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            try {
                final File zipFile = createZipFile();
                // The decrypted copies are deleted once they are archived, before the upload
                // starts. An IOException from zipping or uploading ends in the catch below and
                // yields false.
                clearDecryptedFiles();

                if (zipFile != null && zipFile.exists()) {
                    // Only changes the builder; the new text appears with the next notify from the
                    // progress listener.
                    notificationBuilder.setContentText("Invio log in corso…");

                    final FTPClient ftpClient = FTPHelper.getFTPCrashReportClient();
                    ftpClient.setCopyStreamListener(new CopyStreamListener() {
                        private long millis = 0;

                        @Override
                        public void bytesTransferred(CopyStreamEvent event) {
                            // unused
                        }

                        @Override
                        public void bytesTransferred(long totalBytesTransferred, int bytesTransferred, long streamSize) {
                            // Aggiorniamo la notifica al massimo ogni 500mS.
                            if ((System.currentTimeMillis() - millis) >= 500) {
                                millis = System.currentTimeMillis();

                                // Multiplying as long before the cast keeps large byte counts from
                                // overflowing; for example, 3,000,000 of 12,000,000 bytes gives
                                // 25.
                                final int progress = (int) (totalBytesTransferred * 100 / zipFile.length());

                                notificationManager.notify(NOTIFICATION_ID,
                                        notificationBuilder
                                                .setProgress(100, progress, false)
                                                .build());
                            }
                        }
                    });

                    final BufferedInputStream inputStream = new BufferedInputStream(new FileInputStream(zipFile));
                    final boolean stored;
                    try {
                        // The remote file takes the zip's local name. The stream is closed in
                        // finally whether storeFile returns or throws.
                        stored = ftpClient.storeFile(zipFile.getName(), inputStream);
                    } finally {
                        inputStream.close();
                    }
                    // When the server does not store the file, the zip is left on disk and the
                    // send is reported as failed.
                    if (!stored)
                        return false;

                    // The local archive is deleted once the server has stored it.
                    zipFile.delete();

                    return true;
                }
            } catch (IOException e) {
                e.printStackTrace();
            }

            return false;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);

            notificationManager.notify(NOTIFICATION_ID,
                    notificationBuilder
                            .setContentText(result != null && result ? "Invio log completato con successo!" : "Invio log fallito!")
                            .setProgress(100, 100, false)
                            .build());

            // Detaching keeps the final success or failure notification on screen after the service
            // leaves the foreground and stops.
            ServiceCompat.stopForeground(LogSenderService.this, ServiceCompat.STOP_FOREGROUND_DETACH);
            stopSelf();

            isRunning = false;
        }

        /**
         * Collects absolute paths of the plain log files and the encrypted log files, swaps each
         * encrypted path for its decrypted copy and appends the database path. It then zips
         * everything beside the plain log directory. Both directories must exist, because
         * listFiles returns null otherwise.
         */
        private File createZipFile() throws IOException {
            final Context context = LogSenderService.this;
            final String logFileDirPath = LogHelper.getLogFileDirectoryPath(context);
            final String logFileNamePath = LogHelper.getLogFileNamePath(context);

            final File decryptedLogFileDir = UtilityHelper.getLogDirectory(context);

            final String[] logFilePath = getFilesPaths(new File(logFileDirPath).listFiles());

            final String[] decryptedLogFilePath = getFilesPaths(decryptedLogFileDir.listFiles());

            for (int i = 0, length = decryptedLogFilePath.length; i < length; i++) {
                try {
                    /*
                    Decifriamo temporaneamente i file di log per poterli caricare.
                     */
                    final File file = AppContext.StorageEngine.decryptFile(new File(decryptedLogFilePath[i]));
                    // If decryption throws, the catch keeps the original encrypted path, so that
                    // file is archived as it is.
                    decryptedLogFilePath[i] = file.getAbsolutePath();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            final int length = logFilePath.length + decryptedLogFilePath.length;

            // Leaves one extra slot for the database: with 2 plain and 3 encrypted logs, length is
            // 5, the array holds 6 and the database goes at index 5.
            final String[] pathToArchive = new String[length + 1];

            System.arraycopy(logFilePath, 0, pathToArchive, 0, logFilePath.length);
            System.arraycopy(decryptedLogFilePath, 0, pathToArchive, logFilePath.length, decryptedLogFilePath.length);

            /*
                Aggiungiamo il db di sistema.
             */
            pathToArchive[length] = LogSenderService.this.getDatabasePath("gea5.db").getPath();

            final File zipFile = new File(new File(logFileDirPath).getParent(), getZipFileName(new File(logFileNamePath)));

            ZipHelper.zip(pathToArchive, zipFile.getPath());

            return zipFile;
        }

        private String[] getFilesPaths(File[] files) {
            final String[] pathToArchive = new String[files.length];

            for (int i = 0, length = files.length; i < length; i++) {
                pathToArchive[i] = files[i].getAbsolutePath();
            }

            return pathToArchive;
        }

        private String getZipFileName(File logFilePath) {
            String name = logFilePath.getName();
            // Keeps the name up to its first dot; a name that starts with a dot, or has none, is
            // used whole.
            final int index = name.indexOf(".");
            if (index > 0) {
                name = name.substring(0, index);
            }

            // The reader number is 0 when no Letturista is set. For reader 42 and a log named
            // app.log, the result is 42_app followed directly by the timestamp and .zip.
            final int letturistaNumero = AppContext.Letturista != null ? AppContext.Letturista.letturista_numero : 0;
            @SuppressLint("SimpleDateFormat")
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd_HHmmss");
            return String.format(
                    "%d_%s%s.zip",
                    letturistaNumero,
                    name,
                    simpleDateFormat.format(new Date()));
        }

        /**
         * Cancella i file di log decifrati.
         */
        private void clearDecryptedFiles() {
            final File logDirectory = UtilityHelper.getLogDirectory(LogSenderService.this);
            // Deletes each file in the encrypted-log directory whose name ends in .decrypted.
            // Delete results are ignored, so a file that cannot be removed stays behind.
            final File[] decryptedFiles = logDirectory.listFiles((dir, name) -> name.endsWith(".decrypted"));
            for (File file : decryptedFiles) {
                //noinspection ResultOfMethodCallIgnored
                file.delete();
            }
        }
    }
}
