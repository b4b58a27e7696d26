package it.fenletec.gea5.start;

import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import it.fenletec.gea5.R;
import it.fenletec.gea5.TestDevice;
import it.fenletec.gea5.activities.activation.ActivationActivity;
import it.fenletec.gea5.activities.lockpin.LockPinActivity;
import it.fenletec.gea5.activities.main.MainMenuActivity;
import it.fenletec.gea5.common.AppContext;
import it.fenletec.gea5.utils.SharedPreferencesStorage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StartMainMenuTest {

    @Before
    public void setUp() {
        AppContext.Dispositivo = null;
        AppContext.Letturista = null;
        TestDevice.grantPermissions();
    }

    private static List<String> started(MainMenuActivity menu) {
        List<String> names = new ArrayList<>();
        Intent i;
        while ((i = shadowOf(menu).getNextStartedActivity()) != null)
            names.add(0, i.getComponent() != null ? i.getComponent().getClassName() : i.getAction());
        return names;
    }

    /** Fresh install: plain preferences are moved into the encrypted store, then the lock and
     *  the activation screen open over the menu. */
    @Test
    public void freshInstallMigratesPreferencesAndAsksForActivation() {
        Context ctx = TestDevice.app();
        ctx.getSharedPreferences("old_settings", Context.MODE_PRIVATE).edit().putString("k", "v").commit();

        MainMenuActivity menu = Robolectric.buildActivity(MainMenuActivity.class).setup().get();

        assertFalse(new File(ctx.getApplicationInfo().dataDir, "shared_prefs/old_settings.xml").exists());
        assertEquals("v", new SharedPreferencesStorage(ctx, "old_settings_crypt").get("k", (String) null));
        List<String> started = started(menu);
        int lock = started.indexOf(LockPinActivity.class.getName());
        int activation = started.indexOf(ActivationActivity.class.getName());
        assertTrue(started.toString(), lock >= 0 && activation > lock);
    }

    /** Activated device: only the lock opens, and the menu shows terminal number and version. */
    @Test
    public void activatedDeviceShowsMenuBehindTheLock() {
        StartTestSupport.storeActivatedDevice();

        MainMenuActivity menu = Robolectric.buildActivity(MainMenuActivity.class).setup().get();

        List<String> started = started(menu);
        assertTrue(started.toString(), started.contains(LockPinActivity.class.getName()));
        assertFalse(started.toString(), started.contains(ActivationActivity.class.getName()));
        assertEquals("42", ((TextView) menu.findViewById(R.id.main_terminal_number_value)).getText().toString());
        assertTrue(((TextView) menu.findViewById(R.id.mainTxtVersion)).getText().toString().startsWith("V. "));
        assertEquals(TestDevice.UID, AppContext.Dispositivo.uid);
    }
}
