package it.fenletec.gea5;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import it.fenletec.server.CompanyServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app the way Android does, with Robolectric as its host. First the stand-ins from
 * stubs/: the company server on a copy of stubs/server-data, and the Firestore stand-in reading
 * stubs/firestore (whose company code DEMO points at that server). Then the Application from the
 * manifest, then the launcher activity from its launcher intent, following each activity it
 * starts. Prints the activity on top and its texts and saves a picture of it as target/start.png.
 * Not a test (surefire's default includes skip it): run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        File data = new File("target/start-server-data");
        copy(new File("stubs/server-data"), data);
        CompanyServer.start(data, CompanyServer.DEFAULT_PORT);
        System.setProperty("gea.firestore.dir", "stubs/firestore");

        android.app.Application context = RuntimeEnvironment.getApplication();
        // What the user grants at the first start, and the device's id that Android gives.
        TestDevice.grantPermissions();
        TestDevice.deviceId("5a1e0c3d9b7f2468");

        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Activity top = null;
        for (int i = 0; intent != null && i < 10; i++) {
            Class<? extends Activity> type =
                    Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            top = Robolectric.buildActivity(type, intent).setup().get();
            shadowOf(getMainLooper()).idle();
            // The activity started last comes first and goes on top; intents for other apps
            // (no component of this app) have no screen here.
            intent = null;
            for (Intent next; (next = shadowOf(top).getNextStartedActivity()) != null; ) {
                if (intent == null && next.getComponent() != null) intent = next;
            }
        }
        System.out.println("Activity on top: " + top.getClass().getName());
        View root = top.getWindow().getDecorView();
        printTexts(root);
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1),
                Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File(System.getProperty("start.png", "target/start.png"));
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen saved: " + png.getAbsolutePath());
    }

    private static void copy(File from, File to) throws java.io.IOException {
        to.mkdirs();
        for (File file : from.listFiles()) {
            java.nio.file.Files.copy(file.toPath(), new File(to, file.getName()).toPath(),
                    java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        }
    }

    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
