/*
 * Receives Bluetooth adapter state changes, the user's refusal to turn Bluetooth on, and a
 * device's connection, disconnection or connection error, the last two with a text cause.
 */
package it.fenletec.walk_by.bluetooth;

import android.bluetooth.BluetoothDevice;

/**
 * Bluetooth adapter state and receiver connection events.
 */
public interface WalkByBluetoothConnectionCallBack {
    void onBluetoothTurningOn();
    void onBluetoothOn();
    void onBluetoothTurningOff();
    void onBluetoothOff();
    void onUserDeniedActivation();
    void onDeviceConnected(BluetoothDevice device);
    void onDeviceDisconnected(BluetoothDevice device, String cause);
    void onConnectionError(BluetoothDevice device, String cause);
}
