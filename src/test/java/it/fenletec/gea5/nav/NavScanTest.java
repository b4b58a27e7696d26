/*
 * Covers the pager's two ways of opening a reading from a code. The QR button launches
 * QrCodeActivity, and an OK result carrying a meter serial opens that reading. The NFC button is
 * shown only when an outside app with a launcher entry is installed. It launches that app in read
 * mode, and the app's OK result carries JSON whose detachment_number is matched to a reading in
 * the same way. Results are handed back through TestDevice.result.
 */
package it.fenletec.gea5.nav;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

import it.fenletec.gea5.R;
import it.fenletec.gea5.TestDevice;
import it.fenletec.gea5.activities.qrcode.QrCodeActivity;
import it.fenletec.gea5.activities.reading.ReadingActivity;
import it.fenletec.gea5.activities.reading.navigation.geo.ViewPagerActivity;
import it.fenletec.gea5.common.reading.ReadingContext;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Job 7: a scanned QR code, or a tag read by the outside NFC app, opens its reading. */
@RunWith(RobolectricTestRunner.class)
public class NavScanTest {

    @Before
    public void setUp() {
        NavTestSupport.readings();
    }

    /**
     * Checks that ReadingActivity was started and that the reading context's list begins with the
     * expected reading.
     */
    private static void assertOpened(Activity activity, int letturaId) {
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(ReadingActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(letturaId, ReadingContext.letture.get(0).lettura_id);
    }

    @Test
    public void scannedCodeOpensItsReading() {
        ViewPagerActivity activity = NavTestSupport.pager();
        // Without the NFC app installed, the NFC button stays hidden.
        assertEquals(View.GONE, activity.findViewById(R.id.nfcFab).getVisibility());
        activity.findViewById(R.id.fab).performClick();
        // The scanner is started for a result under request code 5100.
        assertEquals(5100, shadowOf(activity).peekNextStartedActivityForResult().requestCode);
        assertEquals(QrCodeActivity.class.getName(),
                shadowOf(activity).peekNextStartedActivityForResult().intent.getComponent().getClassName());

        // In the fixture, serial A1003 belongs to reading 3.
        TestDevice.result(activity, Activity.RESULT_OK, new Intent().putExtra("result", "A1003"));
        assertOpened(activity, 3);
    }

    @Test
    public void nfcButtonShowsWithTheNfcAppAndItsTagOpensTheReading() {
        ComponentName nfcApp = new ComponentName("com.idnova.cryptonfc", "com.idnova.cryptonfc.MainActivity");
        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        // The app is registered with a MAIN/LAUNCHER filter before the pager is built, so the
        // pager finds it when it sets up the NFC button.
        pm.addActivityIfNotPresent(nfcApp);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        pm.addIntentFilterForActivity(nfcApp, launcher);

        ViewPagerActivity activity = NavTestSupport.pager();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.nfcFab).getVisibility());
        activity.findViewById(R.id.nfcFab).performClick();
        Intent read = shadowOf(activity).peekNextStartedActivityForResult().intent;
        assertEquals("com.idnova.cryptonfc", read.getComponent().getPackageName());
        // The launch targets the app's package and asks for a read through the ACTION_TYPE extra.
        assertEquals("ACTION_TYPE_READ", read.getStringExtra("ACTION_TYPE"));

        // A successful read returns STATUS OK and DATA_READ JSON. Serial B2001 belongs to reading
        // 4.
        TestDevice.result(activity, Activity.RESULT_OK, new Intent().putExtra("STATUS", "OK")
                .putExtra("DATA_READ", "{\"detachment_number\":\"B2001\"}"));
        assertOpened(activity, 4);
    }
}
