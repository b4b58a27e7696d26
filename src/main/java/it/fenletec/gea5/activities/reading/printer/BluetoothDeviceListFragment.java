/*
 * Shows the paired devices and the devices discovered nearby in one list, and asks to pair when an
 * unpaired one is tapped. The devices list and the adapter's names stay in the same order, because
 * refreshNames rebuilds the names from devices. A broadcast receiver is registered with the view
 * and unregistered when the view is destroyed. It adds each discovered device and refreshes the
 * check marks when a bond state changes.
 */
package it.fenletec.gea5.activities.reading.printer;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

import it.fenletec.gea5.R;

/**
 * Lists the paired Bluetooth devices and those found nearby; choosing a device that is not
 * paired yet asks to pair it, so it can then be chosen as printer in the user settings.
 */
@SuppressLint("MissingPermission")
public class BluetoothDeviceListFragment extends Fragment {

    /**
     * Entry i here is row i of the list, and the click handler relies on this order.
     */
    private final List<BluetoothDevice> devices = new ArrayList<>();
    private ArrayAdapter<String> adapter;
    private BluetoothAdapter bluetoothAdapter;

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (BluetoothDevice.ACTION_FOUND.equals(intent.getAction())) {
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                // Skips devices already listed, such as a paired device that discovery reports
                // again.
                if (device != null && !devices.contains(device)) {
                    devices.add(device);
                    refreshNames();
                }
            } else if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(intent.getAction())) {
                refreshNames();
            }
        }
    };

    public static BluetoothDeviceListFragment newInstance() {
        return new BluetoothDeviceListFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_bluetooth_list, container, false);
        // Null when the device has no Bluetooth adapter; search then shows an empty list.
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        adapter = new ArrayAdapter<>(requireContext(), R.layout.bluetooth_list_item, new ArrayList<>());
        ListView list = view.findViewById(R.id.bluet_device_list);
        list.setAdapter(adapter);
        list.setOnItemClickListener((parent, v, position, id) -> askBond(devices.get(position)));

        view.findViewById(R.id.bluet_device_button_back).setOnClickListener(v -> getParentFragmentManager().popBackStack());
        view.findViewById(R.id.bluet_device_button_refresh).setOnClickListener(v -> search());

        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        // Registered before search starts discovery, so the first results are not missed.
        requireContext().registerReceiver(receiver, filter);

        search();
        return view;
    }

    @Override
    public void onDestroyView() {
        // Mirrors the registration in onCreateView, and discovery is stopped so it does not keep
        // running once the list is gone.
        requireContext().unregisterReceiver(receiver);
        if (bluetoothAdapter != null)
            bluetoothAdapter.cancelDiscovery();
        super.onDestroyView();
    }

    /** Lists the paired devices again and starts looking for others nearby. */
    private void search() {
        devices.clear();
        if (bluetoothAdapter != null) {
            devices.addAll(bluetoothAdapter.getBondedDevices());
            // A running discovery is cancelled first, so the refresh button restarts the scan from
            // scratch.
            bluetoothAdapter.cancelDiscovery();
            bluetoothAdapter.startDiscovery();
        }
        refreshNames();
    }

    private void refreshNames() {
        adapter.clear();
        for (BluetoothDevice device : devices) {
            String name = device.getName() != null ? device.getName() : device.getAddress();
            // Paired devices get a check mark after the name, or after the address when the name
            // is null.
            if (device.getBondState() == BluetoothDevice.BOND_BONDED)
                name += " \u2713";
            adapter.add(name);
        }
        adapter.notifyDataSetChanged();
    }

    private void askBond(BluetoothDevice device) {
        // Tapping a device that is already paired does nothing.
        if (device.getBondState() == BluetoothDevice.BOND_BONDED)
            return;
        String name = device.getName() != null ? device.getName() : device.getAddress();
        new AlertDialog.Builder(requireContext())
                .setTitle(R.string.bluetooth_bond_title)
                .setMessage(getString(R.string.bluetooth_bond_text, name))
                .setPositiveButton(R.string.std_ok, (dialog, which) -> device.createBond())
                .setNegativeButton(R.string.std_cancel, null)
                .show();
    }
}
