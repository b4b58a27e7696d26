/*
 * Installs a newer app build when the current Letturista record requires a higher version code
 * than this build. A single fixed APK path under the external "update" directory is shared by the
 * check, the download and the install. update() first tries a cached APK, and if checkLocalFile
 * rejects it, downloads the required version to the same path. It then runs the same check again
 * before prompting the install or showing a warning.
 */
package it.fenletec.gea5.common;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;

import it.fenletec.gea5.BuildConfig;
import it.fenletec.gea5.R;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;

public class UpdateHelper {

    private Context context;
    private File file;

    public UpdateHelper(Context context) {
        this.context = context;

        // Fixed location, so an APK downloaded in one run can be reused by a later run if it still
        // matches.
        file = new File(context.getExternalFilesDir("update"), "update.apk");
    }

    /**
     * A cached APK is accepted only if it parses, has this app's package name, carries the same
     * signing set as the installed app and has exactly the required version code. Any older or
     * newer cached build is rejected and overwritten by the next download.
     */
    private boolean checkLocalFile() {
        if(file.exists() == false)
            return false;

        PackageInfo pi = context.getPackageManager().getPackageArchiveInfo(file.getPath(), PackageManager.GET_SIGNATURES);
        if(pi == null) {
            return false;
        }
        else if(!context.getPackageName().equals(pi.packageName) || !hasSameSignatures(pi)) {
            return false;
        }
        else {
            if(pi.versionCode == AppContext.Letturista.app_version_code)
                return true;
            else
                return false;
        }
    }

    /**
     * Compares the archive's signatures with the installed package's as sets, so order does not
     * matter. Null or empty on either side, or the installed package not being found, counts as a
     * mismatch.
     */
    private boolean hasSameSignatures(PackageInfo archiveInfo) {
        Signature[] archiveSignatures = archiveInfo.signatures;
        if(archiveSignatures == null || archiveSignatures.length == 0)
            return false;
        try {
            PackageInfo installed = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
            if(installed.signatures == null || installed.signatures.length == 0)
                return false;
            return new HashSet<>(Arrays.asList(installed.signatures)).equals(new HashSet<>(Arrays.asList(archiveSignatures)));
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    private void installUpdate() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.alert_update_title);
        builder.setMessage(R.string.alert_update_message_download);
        // Not cancelable: the user can only confirm, which hands the APK to the system installer.
        builder.setCancelable(false);
        builder.setPositiveButton(android.R.string.ok, (dialog, which) -> {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                Uri fileUri = FileProvider.getUriForFile(context,
                        context.getApplicationContext().getPackageName() + ".fileprovider",
                        file);
                intent.setDataAndType(fileUri, "application/vnd.android.package-archive");
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            } else {
                intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
            }

            context.startActivity(intent);
        });
        builder.show();
    }

    public void update() {
        if(AppContext.Letturista == null)
            return;
        // Version codes up to this build's never update from here.
        if(AppContext.Letturista.app_version_code <= BuildConfig.VERSION_CODE)
            return;

        if(checkLocalFile()==true) {
            installUpdate();
        }
        else {
            String baseAddress = ServerAddress.Update.getServerAddress();
            if(baseAddress == null)
                return;

            // Strips the 11 characters of "update.json", so a base ending in update.json becomes
            // its prefix, and version code 57 then downloads as that prefix followed by 57.apk.
            if (baseAddress.endsWith("update.json"))
                baseAddress = baseAddress.substring(0, baseAddress.length() - 11);

            String srvAddress = baseAddress + AppContext.Letturista.app_version_code + ".apk";

            // The download result is ignored; the re-check of the file decides between installing
            // and warning.
            FileDownloaderAsyncTask downloader = new FileDownloaderAsyncTask(context, srvAddress, file, (result) -> {
                if(checkLocalFile() == true) {
                    installUpdate();
                }
                else {
                    UIHelper.showWarningAlert(context, context.getString(R.string.wrn_failed_update_application));
                }
            });
            // Runs on the thread pool rather than AsyncTask's default serial executor, so it is
            // not queued behind other tasks.
            downloader.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }
}
