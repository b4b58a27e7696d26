/*
 * Drives a polled link to the device: at start it sends a reset command, and once beginDataRead is
 * called it sends a data request at once and then every second. Each outgoing frame goes through
 * sendMessage, which hands the raw bytes to the inherited write.
 */
package it.fenletec.walk_by.bluetooth.maddalena_arrow;

import android.bluetooth.BluetoothDevice;
import android.util.Log;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.disposables.CompositeDisposable;

import it.fenletec.walk_by.bluetooth.BTService;

import java.util.concurrent.TimeUnit;

public class MaddalenaArrowCollectBTService extends BTService {

    public MaddalenaArrowCollectBTService(BluetoothDevice device, String radioModel) {
        super(device, radioModel);
    }

    @Override
    protected void initCommunication() {
        // This reset is the whole start step for this device; data requests begin only when
        // beginDataRead is called.
        resetRadioCache();
    }

    private void resetRadioCache() {
        sendMessage(new byte[]{});
        Log.i(TAG, "RESET CACHE");
    }

    public void beginDataRead() {
        // Observable.interval emits its first tick only after one second, so the first request is
        // sent here without waiting.
        askWMBusMessages();
        compositeDisposable = new CompositeDisposable();
        // Each tick is moved to the Android main thread before writing, and timeInterval's
        // elapsed-time value is ignored by the lambda. The subscription is held in
        // compositeDisposable, so disposing it stops the polling.
        compositeDisposable.add(
                        Observable.interval(1, TimeUnit.SECONDS)
                                .timeInterval()
                                .observeOn(AndroidSchedulers.mainThread())
                                .subscribe(aLong -> askWMBusMessages())
        );
    }

    private void askWMBusMessages() {
        sendMessage(new byte[]{});
        Log.i(TAG, "REQUEST INFO");
    }


    public void sendMessage(byte[] message){

        String hexString = "";

        for(byte m : message) {
            hexString = Integer.toHexString(0xFF & m);
            if(hexString.length() == 1)
                hexString = "0"+hexString;
        }
        write(message);
    }

    private static int calculateCRC(byte[] dataframe, byte[] dataBuffer) {
        int cks = 0;
        for(int i = 0; i < dataframe.length; i++){
            cks+= dataframe[i] & 0xFF;
        }
        for(int i = 0; i < dataBuffer.length; i++){
            cks+= dataBuffer[i] & 0xFF;
        }
        cks = (0x100-cks);
        return cks;
    }
}
