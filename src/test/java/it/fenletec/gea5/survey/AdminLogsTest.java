package it.fenletec.gea5.survey;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.impl.DefaultFtpServer;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.ClearTextPasswordEncryptor;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.apache.ftpserver.ftplet.UserManager;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import it.fenletec.gea5.R;
import it.fenletec.gea5.TestDevice;
import it.fenletec.gea5.activities.maintenance.MaintenanceActivity;
import it.fenletec.gea5.common.AppContext;
import it.fenletec.gea5.common.LogHelper;
import it.fenletec.gea5.common.UtilityHelper;
import it.fenletec.gea5.services.LogSenderService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Sending the logs to the crash report server: an FTP server on 127.0.0.1 whose account is in
 * the device's crash_report_server address.
 */
@RunWith(RobolectricTestRunner.class)
public class AdminLogsTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private FtpServer ftp;
    private File home;

    @Before
    public void setUp() throws Exception {
        home = folder.newFolder("ftp");
        FtpServerFactory factory = new FtpServerFactory();
        ListenerFactory listener = new ListenerFactory();
        listener.setServerAddress("127.0.0.1");
        listener.setPort(0);
        factory.addListener("default", listener.createListener());
        PropertiesUserManagerFactory users = new PropertiesUserManagerFactory();
        users.setPasswordEncryptor(new ClearTextPasswordEncryptor());
        UserManager userManager = users.createUserManager();
        BaseUser user = new BaseUser();
        user.setName("gea");
        user.setPassword("crash-pass");
        user.setHomeDirectory(home.getAbsolutePath());
        user.setAuthorities(Collections.singletonList(new WritePermission()));
        userManager.save(user);
        BaseUser reader = new BaseUser();
        reader.setName("reader");
        reader.setPassword("crash-pass");
        reader.setHomeDirectory(home.getAbsolutePath());
        userManager.save(reader);
        factory.setUserManager(userManager);
        ftp = factory.createServer();
        ftp.start();
        int port = ((DefaultFtpServer) ftp).getListener("default").getPort();

        AdminTestSupport.activatedDevice(null);
        AppContext.Dispositivo.crash_report_server = "ftp://gea:crash-pass@127.0.0.1:" + port + "/";
    }

    @After
    public void tearDown() {
        ftp.stop();
    }

    @Test
    public void logsArriveAsZipAndASecondSendIsRefused() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        UtilityHelper.LogStep(app, "GEA_STEP", "step before sending");
        MaintenanceActivity activity = Robolectric.buildActivity(MaintenanceActivity.class).setup().get();

        TestDevice.press(activity.getWindow().getDecorView(), activity.getString(R.string.maintenanceSendLogs));
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(LogSenderService.class.getName(), service.getComponent().getClassName());
        LogSenderService sender = Robolectric.buildService(LogSenderService.class, service).create().startCommand(0, 1).get();

        TestDevice.press(activity.getWindow().getDecorView(), activity.getString(R.string.maintenanceSendLogs));
        assertEquals("L'invio dei log è già in corso.", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedService());

        TestDevice.waitFor(() -> !LogSenderService.isRunning());
        assertTrue(shadowOf(sender).isStoppedBySelf());
        assertEquals("Invio log completato con successo!", notifiedText(app));
        File[] zips = home.listFiles((dir, name) -> name.endsWith(".zip"));
        assertEquals(1, zips.length);
        assertTrue(zips[0].getName().startsWith("12_"));
        List<String> names = new ArrayList<>();
        String steps = null;
        try (ZipFile zip = new ZipFile(zips[0])) {
            for (ZipEntry entry : Collections.list(zip.entries())) {
                names.add(entry.getName());
                if (entry.getName().startsWith("steps_"))
                    steps = new String(zip.getInputStream(entry).readAllBytes(), StandardCharsets.UTF_8);
            }
        }
        assertTrue(names.toString(), names.contains("gea5.db"));
        assertTrue(names.toString(), steps != null && steps.contains("step before sending"));
    }

    @Test
    public void anUploadTheServerRefusesIsReportedAsFailedAndKeepsTheArchive() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // an account that may not write
        AppContext.Dispositivo.crash_report_server = AppContext.Dispositivo.crash_report_server.replace("gea:", "reader:");
        MaintenanceActivity activity = Robolectric.buildActivity(MaintenanceActivity.class).setup().get();

        TestDevice.press(activity.getWindow().getDecorView(), activity.getString(R.string.maintenanceSendLogs));
        Robolectric.buildService(LogSenderService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        TestDevice.waitFor(() -> !LogSenderService.isRunning());

        assertEquals("Invio log fallito!", notifiedText(app));
        assertEquals(0, home.listFiles().length);
        File logs = new File(LogHelper.getLogFileDirectoryPath(app)).getParentFile();
        assertEquals(1, logs.listFiles((dir, name) -> name.endsWith(".zip")).length);
    }

    private static String notifiedText(Application app) {
        Notification notification = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(1);
        return String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TEXT));
    }
}
