/*
 * Edits the user settings held in AppContext.UserSettings. initView copies the current values into
 * check boxes and spinners, and the save button copies them back and persists them through save.
 * The printer spinner is filled from the bonded Bluetooth devices and is filled again after the
 * user agrees to turn Bluetooth on. When the radio model is MADDALENA and its spinner differs from
 * the value seen at start, saving asks whether to restart. restart relaunches the app by
 * scheduling MainMenuActivity and then exiting the process.
 */
package it.fenletec.gea5.activities.usersettings;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.Spinner;

import it.fenletec.gea5.BuildConfig;
import it.fenletec.gea5.R;
import it.fenletec.gea5.activities.common.BaseActivity;
import it.fenletec.gea5.activities.main.MainMenuActivity;
import it.fenletec.gea5.activities.reading.printer.BluetoothDeviceListFragment;
import it.fenletec.gea5.common.AppContext;
import it.fenletec.gea5.common.JavaHelper;
import it.fenletec.gea5.common.LogHelper;
import it.fenletec.gea5.common.UIHelper;
import it.fenletec.wmbus.config.RadioModel;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Lets the user set camera, search, volume, printer and radio options.
 */
public class UserSettingsActivity extends BaseActivity {

    private int apiAndroidVersion;
    /**
     * Request code that onActivityResult matches to recognise the answer from the Bluetooth enable
     * prompt.
     */
    private int REQUEST_ENABLE_BT = 1000;
    private Button mButtonAddPrinter;
    /**
     * Radio setting captured by initView; on save it is compared with the spinner to decide
     * whether a restart prompt is needed.
     */
    private int startValueMaddalenaRadio;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_settings);
        initView();
        LogHelper.logActivityNavigation(UserSettingsActivity.class);

    }

    private void initView() {
        try {

            Resources.getSystem().getIdentifier("btn_check_holo_dark", "drawable", "android");

            CheckBox autoClosePreview = findViewById(R.id.userSettingAutoClosePreviewCheckBox);
            // Each control is preset from the stored value; the spinners use the stored number as
            // a list position, so it must be a valid index into the matching string array.
            autoClosePreview.setChecked(AppContext.UserSettings.cameraAutoClosePreview);

            Spinner searchModeCombo = findViewById(R.id.userSettingSearchModeSpinner);
            ArrayAdapter<String> searchModeDataAdapter = new ArrayAdapter<>(this, R.layout.usersettings_spinner_item, getResources().getStringArray(R.array.search_modes));
            searchModeDataAdapter.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);
            searchModeCombo.setAdapter(searchModeDataAdapter);
            searchModeCombo.setSelection(AppContext.UserSettings.matricolaSearchMode);

            Spinner volumeModeCombo = findViewById(R.id.userSettingVolumeModeSpinner);
            ArrayAdapter<String> volumeModeDataAdapter = new ArrayAdapter<>(this, R.layout.usersettings_spinner_item, getResources().getStringArray(R.array.volume_modes));
            volumeModeDataAdapter.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);
            volumeModeCombo.setAdapter(volumeModeDataAdapter);
            volumeModeCombo.setSelection(AppContext.UserSettings.volumeSettings.volumeMode);
//---------------------------------BLUETOOTH------------------------------------------------------------------------------------
            preparePrinterConfig();
            BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            // No prompt appears on a device without an adapter; there the printer list keeps only
            // its empty entry.
            if (mBluetoothAdapter != null && !mBluetoothAdapter.isEnabled()) {
                Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                // Starts an activity that asks the user to turn Bluetooth on
                startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
            }


            mButtonAddPrinter = findViewById(R.id.settings_button_add_printer);
            // mClickListener is a field initializer, so it is already set when initView runs.
            mButtonAddPrinter.setOnClickListener(mClickListener);
//---------------------------------BLUETOOTH------------------------------------------------------------------------------------
            CheckBox checkBoxLetturaSound = findViewById(R.id.checkBoxLetturaSound);
            // Both check boxes are preset from AppContext.VolumeSettings, while
            // userSettingBtnSaveClick writes AppContext.UserSettings.volumeSettings.
            checkBoxLetturaSound.setChecked(AppContext.VolumeSettings.letturaSound);

            CheckBox checkBoxBtDisconnectedSound = findViewById(R.id.checkBoxBtDisconnectedSound);
            checkBoxBtDisconnectedSound.setChecked(AppContext.VolumeSettings.disconnectedBluetoothSound);

            Spinner maddalenaModeCombo = findViewById(R.id.maddalenaSpinner);
            ArrayAdapter<String> maddalenaModeDataAdapter = new ArrayAdapter<>(this, R.layout.usersettings_spinner_item, getResources().getStringArray(R.array.maddalena_modes));
            maddalenaModeDataAdapter.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);
            maddalenaModeCombo.setAdapter(maddalenaModeDataAdapter);
            maddalenaModeCombo.setSelection(AppContext.UserSettings.maddalenaRadio);

            startValueMaddalenaRadio = AppContext.UserSettings.maddalenaRadio;
            // On other radio models the radio row is emptied but the spinner is still filled; the
            // save path ignores it by checking the same model.
            if (BuildConfig.radioModel != RadioModel.MADDALENA){
                LinearLayout layout = findViewById(R.id.maddalenaLinearLayout);
                layout.removeAllViews();}

        } catch (Exception ex) {
            logException(ex, UIHelper.MessageTypes.Alert);
        }
    }
//---------------------------------BLUETOOTH------------------------------------------------------------------------------------
    private void preparePrinterConfig() {
        Set<BluetoothDevice> pairedDevices = getBondedDevices();
        List<String> values = new ArrayList<>();
        // Index 0 holds an empty entry, so position 0 is the default and stands for no printer;
        // saving it stores an empty device name.
        int select_position = 0;
        values.add("");
        if (pairedDevices != null) {
            for (BluetoothDevice device : pairedDevices) {
                // Devices with no name are left out, since names are both shown and compared with
                // the saved device name.
                if (JavaHelper.isNullOrEmpty(device.getName()))
                    continue;
                values.add(device.getName());
                // The position is taken after adding, so it points at this name: with paired names
                // A and B and saved name B, the list is "", A, B and the position is 2. If names
                // repeat, the last match wins.
                if(AppContext.UserSettings.deviceName.equals(device.getName()))
                    select_position=values.size()-1;
            }
        }

        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, values);
        dataAdapter.setDropDownViewResource(
                android.R.layout.simple_dropdown_item_1line);
        ((Spinner) findViewById(R.id.userSettingCombo)).setAdapter(dataAdapter);
        // With only the empty entry there is nothing to select beyond the default.
        if(values.size()>1)
            ((Spinner) findViewById(R.id.userSettingCombo)).setSelection(select_position);

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The printer list was built while Bluetooth was off: it is built again once it is on.
        if (requestCode == REQUEST_ENABLE_BT && resultCode == RESULT_OK)
            preparePrinterConfig();
    }

    /**
     * Closes without writing anything, so edits made on screen are dropped.
     */
    public void userSettingBtnCancelClick(View view) {
        finish();
    }

    public void userSettingBtnSaveClick(View view) {
        try {

            // All values are written into AppContext.UserSettings before any save, so each branch
            // below persists the same state.
            AppContext.UserSettings.cameraAutoClosePreview = ((CheckBox) findViewById(R.id.userSettingAutoClosePreviewCheckBox)).isChecked();
            // The selected item is not null here because the printer list always has its empty
            // entry.
            AppContext.UserSettings.deviceName = ((Spinner) findViewById(R.id.userSettingCombo)).getSelectedItem().toString();
            AppContext.UserSettings.matricolaSearchMode = ((Spinner) findViewById(R.id.userSettingSearchModeSpinner)).getSelectedItemPosition();
            AppContext.UserSettings.volumeSettings.volumeMode = ((Spinner) findViewById(R.id.userSettingVolumeModeSpinner)).getSelectedItemPosition();
            AppContext.UserSettings.volumeSettings.letturaSound = ((CheckBox) findViewById(R.id.checkBoxLetturaSound)).isChecked();
            AppContext.UserSettings.volumeSettings.disconnectedBluetoothSound = ((CheckBox) findViewById(R.id.checkBoxBtDisconnectedSound)).isChecked();
            if (BuildConfig.radioModel == RadioModel.MADDALENA){
                // Unchanged radio: save and close with no prompt.
                if(startValueMaddalenaRadio == ((Spinner)findViewById(R.id.maddalenaSpinner)).getSelectedItemPosition()){
                    save();
                    finish();

                }else {
                    // The new radio value is stored and saved before the prompt, so it is kept
                    // whichever answer is given; dismissing the dialog another way leaves the
                    // screen open with the settings already saved.
                    AppContext.UserSettings.maddalenaRadio = ((Spinner) findViewById(R.id.maddalenaSpinner)).getSelectedItemPosition();
                    save();
                    AlertDialog dialog = new AlertDialog.Builder(this)

                            .setTitle(R.string.maddalena_title_alert)
                            .setMessage(R.string.maddalena_descritpion_alert)

                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .setPositiveButton(R.string.maddalena_yes_alert, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    // Yes relaunches the app through restart.
                                    restart();
                                }
                            })
                            .setNegativeButton(R.string.maddalena_no_alert, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    // No saves once more, though nothing has changed since the
                                    // save above, and closes.
                                    save();
                                    finish();
                                }
                            })
                            .show();


                }
            }else {
            save();
            finish();

        }
        } catch (Exception ex) {
            logException(ex, UIHelper.MessageTypes.Alert);
        }
    }

    private void restart() {
        Intent mStartActivity = new Intent(this, MainMenuActivity.class);
        int mPendingIntentId = 123456;
        // FLAG_CANCEL_CURRENT drops any earlier pending intent with this request code, and
        // FLAG_IMMUTABLE is needed because recent Android versions reject a PendingIntent without
        // a mutability flag.
        PendingIntent mPendingIntent = PendingIntent.getActivity(this, mPendingIntentId,    mStartActivity,
                PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        AlarmManager mgr = (AlarmManager) getSystemService(this.ALARM_SERVICE);
        // The alarm fires 100 ms from now, giving System.exit time to end the process before
        // MainMenuActivity is started anew.
        mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 100, mPendingIntent);
        // Ends the whole process, not just this activity; no code after this runs.
        System.exit(0);
    }

    private void save() {
        // Persists the in-memory AppContext.UserSettings, using this activity as context.
        AppContext.UserSettings.save(this);
    }



//---------------------------------BLUETOOTH------------------------------------------------------------------------------------
    private Set<BluetoothDevice> getBondedDevices() {
        // Returns null when there is no adapter; preparePrinterConfig checks for that.
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter != null) {
            return adapter.getBondedDevices();
        }
        return null;
    }

    /**
     * Opens the device list as a fragment over R.id.frame, tagged "list". The back stack entry
     * lets Back remove it, and commitAllowingStateLoss lets the commit go through even after the
     * activity state is saved.
     */
    private View.OnClickListener mClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            BluetoothDeviceListFragment fragment = BluetoothDeviceListFragment.newInstance();
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.frame, fragment, "list")
                    .addToBackStack(null)
                    .commitAllowingStateLoss();
        }
    };

//---------------------------------BLUETOOTH------------------------------------------------------------------------------------

}
