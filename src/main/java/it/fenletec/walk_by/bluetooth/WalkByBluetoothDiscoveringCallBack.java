package it.fenletec.walk_by.bluetooth;

import android.bluetooth.BluetoothDevice;

/**
 * Discovery events while the receiver is being looked for.
 */
public interface WalkByBluetoothDiscoveringCallBack {
    void onDiscoveryStarted();
    void onDiscoveryFinished();
    void onDeviceFound(BluetoothDevice device);
    void onDevicePaired(BluetoothDevice device);
    void onDeviceUnpaired(BluetoothDevice device);
}
