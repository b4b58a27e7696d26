/*
 * Runs UpdateHelper.update() from the admin screen. Setup serves an APK body from the local
 * server, points update_server at update/update.json there and sets the installed version code.
 * Robolectric's package manager is told what archive info the downloaded file carries. With
 * another package name, the test expects a failure dialog and no install; with the app's own
 * package, it expects an install intent after the dialog is confirmed. Both tests poll for the
 * dialog with waitFor before asserting.
 */
package it.fenletec.gea5.survey;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;

import androidx.appcompat.app.AlertDialog;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.File;
import java.nio.file.Files;

import it.fenletec.gea5.R;
import it.fenletec.gea5.TestDevice;
import it.fenletec.gea5.activities.admin.AdminActivity;
import it.fenletec.gea5.common.AppContext;
import it.fenletec.gea5.common.UpdateHelper;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * The update check against the company server stand-in, which serves update/377.apk. What the
 * platform reads from the downloaded archive (package, signers, version) is given to
 * Robolectric's package manager for the file's path.
 */
@RunWith(RobolectricTestRunner.class)
public class AdminUpdateTest {

    /**
     * The installed package and the archive get the same signer, so the two tests differ only in
     * the archive's package name.
     */
    private static final Signature SIGNER = new Signature("30820122300d");
    /**
     * Arbitrary content, compared later with the file on disk to show the download arrived intact.
     */
    private static final byte[] APK = "apk bytes".getBytes();

    @Rule
    public TestDevice.Server server = new TestDevice.Server();

    private Activity activity;
    private File downloaded;

    @Before
    public void setUp() throws Exception {
        // The folder is created first because Files.write does not create missing parent folders.
        new File(server.data, "update").mkdirs();
        Files.write(new File(server.data, "update/377.apk").toPath(), APK);
        AdminTestSupport.activatedDevice(null);
        AppContext.Dispositivo.update_server = server.url() + "update/update.json";
        // 377 matches the archive's versionCode and the served file name update/377.apk.
        AppContext.Letturista.app_version_code = 377;

        activity = Robolectric.buildActivity(AdminActivity.class).setup().get();
        // The installed package's signatures are set so the archive's SIGNER has something to be
        // compared with.
        shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName()).signatures =
                new Signature[]{SIGNER};
        // The path the download is expected at; archive() registers its package info under this
        // same path.
        downloaded = new File(activity.getExternalFilesDir("update"), "update.apk");
    }

    /**
     * Registers archive info for the download path before update() runs, because the package
     * manager looks archive info up by file path.
     */
    private void archive(String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.versionCode = 377;
        info.signatures = new Signature[]{SIGNER};
        ShadowPackageManager pm = shadowOf(activity.getPackageManager());
        pm.setPackageArchiveInfo(downloaded.getPath(), info);
    }

    @Test
    public void downloadedFileOfAnotherPackageIsRefused() throws Exception {
        archive("com.example.other");

        new UpdateHelper(activity).update();

        TestDevice.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        // The file was downloaded whole, yet the package mismatch leads to the failed-update
        // warning.
        assertArrayEquals(APK, Files.readAllBytes(downloaded.toPath()));
        assertEquals(activity.getString(R.string.wrn_failed_update_application),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // A refused archive starts no install activity.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void downloadedUpdateIsOfferedForInstall() throws Exception {
        archive(activity.getPackageName());

        new UpdateHelper(activity).update();

        TestDevice.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The positive button's handler runs only when the looper is idled.
        shadowOf(getMainLooper()).idle();
        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        // A VIEW intent with the package-archive MIME type hands the downloaded file to the
        // platform's installer.
        assertEquals("application/vnd.android.package-archive", install.getType());
    }
}
