package it.fenletec.gea5.start;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.Spinner;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowDialog;

import java.util.Collections;

import it.fenletec.gea5.R;
import it.fenletec.gea5.TestDevice;
import it.fenletec.gea5.activities.reading.printer.BluetoothDeviceListFragment;
import it.fenletec.gea5.activities.usersettings.UserSettingsActivity;
import it.fenletec.gea5.common.AppContext;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StartUserSettingsTest {

    private BluetoothDevice printer;

    @Before
    public void setUp() {
        printer = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
        shadowOf(printer).setName("Printer-1");
        shadowOf(printer).setBondState(BluetoothDevice.BOND_BONDED);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Collections.singleton(printer));
    }

    /** Stored settings fill the screen; the values chosen are stored by Save and read back at
     *  the next start. */
    @Test
    public void loadsAndSavesUserSettings() {
        AppContext.UserSettings.cameraAutoClosePreview = true;
        AppContext.UserSettings.deviceName = "Printer-1";
        AppContext.UserSettings.volumeSettings.volumeMode = 1;
        AppContext.UserSettings.save(TestDevice.app());
        AppContext.UserSettings.deviceName = "";
        AppContext.loadUserSettings(TestDevice.app());

        UserSettingsActivity a = Robolectric.buildActivity(UserSettingsActivity.class).setup().get();
        assertTrue(((CheckBox) a.findViewById(R.id.userSettingAutoClosePreviewCheckBox)).isChecked());
        Spinner printers = a.findViewById(R.id.userSettingCombo);
        assertEquals("Printer-1", printers.getSelectedItem());
        assertEquals(1, ((Spinner) a.findViewById(R.id.userSettingVolumeModeSpinner)).getSelectedItemPosition());

        ((Spinner) a.findViewById(R.id.userSettingVolumeModeSpinner)).setSelection(2);
        ((CheckBox) a.findViewById(R.id.checkBoxLetturaSound)).setChecked(false);
        printers.setSelection(0);
        StartTestSupport.click(a, R.string.std_ok);
        assertTrue(a.isFinishing());

        AppContext.UserSettings.volumeSettings.volumeMode = 0;
        AppContext.VolumeSettings.letturaSound = true;
        AppContext.loadUserSettings(TestDevice.app());
        assertEquals(2, AppContext.VolumeSettings.volumeMode);
        assertFalse(AppContext.UserSettings.volumeSettings.letturaSound);
        assertEquals("", AppContext.UserSettings.deviceName);
        assertTrue(AppContext.UserSettings.cameraAutoClosePreview);
    }

    /** Bluetooth off at the start (no paired device listed): once the user turns it on, the
     *  paired printer can be chosen. */
    @Test
    public void printersAreListedOnceBluetoothIsTurnedOn() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Collections.emptySet());
        UserSettingsActivity a = Robolectric.buildActivity(UserSettingsActivity.class).setup().get();

        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Collections.singleton(printer));
        Intent asked = TestDevice.result(a, Activity.RESULT_OK, null);
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, asked.getAction());
        assertEquals(2, ((Spinner) a.findViewById(R.id.userSettingCombo)).getCount());
    }

    /** "Add printer" lists paired and nearby devices; choosing a new one asks to pair it. */
    @Test
    public void addPrinterListsDevicesAndAsksToPair() {
        UserSettingsActivity a = Robolectric.buildActivity(UserSettingsActivity.class).setup().get();
        a.findViewById(R.id.settings_button_add_printer).performClick();
        shadowOf(getMainLooper()).idle();

        Fragment fragment = a.getSupportFragmentManager().findFragmentByTag("list");
        assertTrue(fragment instanceof BluetoothDeviceListFragment);
        ListView list = fragment.requireView().findViewById(R.id.bluet_device_list);
        assertEquals(1, list.getAdapter().getCount());

        BluetoothDevice zebra = ShadowBluetoothDevice.newInstance("66:77:88:99:AA:BB");
        shadowOf(zebra).setName("Zebra-2");
        a.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, zebra));
        shadowOf(getMainLooper()).idle();
        assertEquals(2, list.getAdapter().getCount());

        list.performItemClick(list, 1, 1);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(a.getString(R.string.bluetooth_bond_text, "Zebra-2"),
                ((android.widget.TextView) dialog.findViewById(android.R.id.message)).getText().toString());
    }
}
