/*
 * Callback contract for a Bluetooth wM-Bus link: connection lifecycle events, error text and
 * codes, raw hex chunks as they arrive, and messages that fully or partly decoded.
 */
package it.fenletec.walk_by.bluetooth;

import android.bluetooth.BluetoothDevice;

import it.fenletec.wmbus.WMBusMessage;

public interface BTCallback {
    void deviceDisconnected(BluetoothDevice device, String msg);
    void deviceConnected(BluetoothDevice device);
    void connectionError(BluetoothDevice device, String msg);
    void errorLog(String msg);
    void messageSaving(WMBusMessage message, String buffer);
    void notifyError(int error);
    void hexArrived(String hexMessage);
    void sniffer(String hexMessage, String deviceId, String manufacturer);
}
