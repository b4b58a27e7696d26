/*
 * Lets the user pick a Bluetooth device through WalkBySdk. onCreateView fills the list with the
 * paired devices and registers the dialog as discovering callback, so onDeviceFound adds scanned
 * devices to the same list. A tap goes to choose, which either keeps the result at once or starts
 * pairing and waits for onDevicePaired. onDismiss removes the callback, stops a scan that is still
 * running and hands result to the listener.
 */
package it.fenletec.gea5.custom_view;

import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import it.fenletec.gea5.R;
import it.fenletec.walk_by.WalkBySdk;
import it.fenletec.walk_by.bluetooth.WalkByBluetooth;
import it.fenletec.walk_by.bluetooth.WalkByBluetoothDiscoveringCallBack;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the paired devices and those found by the scan that WalkByBluetooth.enable() started.
 * A tapped device that is not paired is paired first. The listener gets the chosen device, or
 * null when the dialog closes without a choice.
 */
public class DiscoveringDialog extends DialogFragment implements WalkByBluetoothDiscoveringCallBack {

    public interface OnResultListener {
        void onResult(BluetoothDevice device);
    }

    private OnResultListener onResultListener;
    /**
     * devices and the adapter stay aligned by index because add appends to both, so a clicked
     * position maps to devices.get(position).
     */
    private final List<BluetoothDevice> devices = new ArrayList<>();
    private ArrayAdapter<String> adapter;
    /**
     * The device whose pairing choose started; onDevicePaired accepts only this one, so the
     * pairing of another device does not close the dialog.
     */
    private BluetoothDevice pairing;
    /**
     * Stays null unless a bonded device was chosen or the pairing finished, so the listener gets
     * null when the user leaves without a choice.
     */
    private BluetoothDevice result;
    // enable() started a scan before the dialog opened; the library ends it by itself when the
    // discovery finishes, and stopScanning() would then fail on an unregistered receiver.
    private boolean scanning = true;

    public void setOnResultListener(OnResultListener onResultListener) {
        this.onResultListener = onResultListener;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.discovering_dialog, container, false);
        adapter = new ArrayAdapter<>(requireContext(), android.R.layout.simple_list_item_1);
        ListView list = view.findViewById(R.id.bluet_device_list);
        list.setAdapter(adapter);
        list.setOnItemClickListener((parent, v, position, id) -> choose(devices.get(position)));

        view.findViewById(R.id.bluet_device_button_refresh).setOnClickListener(v -> {
            // A new scan starts only after onDiscoveryFinished has cleared scanning, so a second
            // scan is not started while one is still running.
            if (!scanning) {
                scanning = true;
                WalkBySdk.Bluetooth().startScanning();
            }
        });
        view.findViewById(R.id.bluet_device_button_back).setOnClickListener(v -> dismiss());

        WalkByBluetooth bluetooth = WalkBySdk.Bluetooth();
        for (BluetoothDevice device : bluetooth.getPairedDevices()) {
            add(device);
        }
        bluetooth.registerDiscoveringCallBack(this);
        return view;
    }

    private void choose(BluetoothDevice device) {
        if (device.getBondState() == BluetoothDevice.BOND_BONDED) {
            result = device;
            dismiss();
        } else {
            pairing = device;
            WalkBySdk.Bluetooth().pairDevice(device);
        }
    }

    private void add(BluetoothDevice device) {
        // Skips a device that is already listed, e.g. a paired one that the scan finds again;
        // contains compares with BluetoothDevice.equals.
        if (devices.contains(device)) {
            return;
        }
        devices.add(device);
        adapter.add(device.getName() + "\n" + device.getAddress());
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        super.onDismiss(dialog);
        WalkBySdk.Bluetooth().unregisterDiscoveringCallback();
        if (scanning) {
            scanning = false;
            WalkBySdk.Bluetooth().stopScanning();
        }
        // The listener is cleared after the call, so the result is delivered at most once.
        if (onResultListener != null) {
            onResultListener.onResult(result);
            onResultListener = null;
        }
    }

    @Override
    public void onDiscoveryStarted() {
    }

    @Override
    public void onDiscoveryFinished() {
        scanning = false;
    }

    @Override
    public void onDeviceFound(BluetoothDevice device) {
        add(device);
    }

    @Override
    public void onDevicePaired(BluetoothDevice device) {
        if (device.equals(pairing)) {
            result = device;
            dismiss();
        }
    }

    @Override
    public void onDeviceUnpaired(BluetoothDevice device) {
    }
}
