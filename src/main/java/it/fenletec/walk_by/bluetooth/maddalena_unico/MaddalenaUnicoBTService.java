/*
 * Service for this device whose only start step logs and writes one fixed command, the bytes
 * HexUtils decodes from a hex literal; it adds no polling of its own.
 */
package it.fenletec.walk_by.bluetooth.maddalena_unico;

import android.bluetooth.BluetoothDevice;
import android.util.Log;

import it.fenletec.walk_by.bluetooth.BTService;
import it.fenletec.wmbus.HexUtils;

public class MaddalenaUnicoBTService extends BTService {

    public MaddalenaUnicoBTService(BluetoothDevice device, String radioModel) {
        super(device, radioModel);
    }

    @Override
    protected void initCommunication() {
        Log.i(TAG, "INIT COMMUNICATIONS");
        write(HexUtils.hexToBytes(""));
    }
}
