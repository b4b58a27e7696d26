package it.fenletec.walk_by.bluetooth.mbwblue;

import android.bluetooth.BluetoothDevice;
import android.util.Log;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.disposables.CompositeDisposable;

import it.fenletec.walk_by.bluetooth.BTService;

import java.util.concurrent.TimeUnit;

public class MbwblueBTService extends BTService {

    private boolean gen3;
    /**
     * CRC table used for calculations.
     */
    private static final int[] crcTable={};

    public MbwblueBTService(BluetoothDevice device, String radioModel) {
        super(device, radioModel);
    }

    public void setupGen3(boolean gen3) {
        this.gen3 = gen3;
    }

    @Override
    protected void initCommunication() {
        requestDeviceInfo();
    }

    // 1. Ask for device info
    public void requestDeviceInfo() {
        byte[] bufWrite = new byte[6];
        bufWrite[0]=0x01;
        bufWrite[1]=(byte)0xFE;
        bufWrite[2]=0x06;
        bufWrite[3]=0x09;
        bufferWrite(bufWrite);
        Log.i(TAG,"INIT COMMUNICATIONS");
    }

    // 3. Send enable Receiver Mode command
    public void sendReceiverMode(){
        byte[] bufWrite = new byte[7];
        bufWrite[0]=0x01;
        bufWrite[1]=(byte)0xFE;
        bufWrite[2]=0x07;
        bufWrite[3]=0x15;
        bufWrite[4]=0x00;
        bufferWrite(bufWrite);
        Log.i(TAG,"SEND RECEIVER MODE");
    }

    // 4. Enable reception
    // 5. Begin loop requesting data
    public void beginDataRead () {
        requestData();
        // Async request more data
        compositeDisposable = new CompositeDisposable();
        compositeDisposable.add(Observable.interval(100, TimeUnit.MILLISECONDS).timeInterval()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(aLong -> {
                    requestData();
                }));
    }

    public void requestData() {
        byte[] bufWrite = new byte[6];
        bufWrite[0]=0x01;
        bufWrite[1]=(byte)0xFE;
        bufWrite[2]=0x06;
        bufWrite[3]= (byte) (gen3 ? 0x40 : 0x10);
        bufferWrite(bufWrite);
        Log.i(TAG,"REQUEST INFO");
    }

    private void bufferWrite(byte[] message) {
        addCRC(message);
        write(message);
    }


    private static void addCRC(byte[] dataframe)  {
        int cks = 0;
        for(int i = 0; i < (dataframe.length - 2); i++){
            int intToPush = dataframe[i];
            if (intToPush < 0) {
                intToPush = intToPush + 256;
            }
            cks = ((cks << 8) & 0xFF00) ^ (crcTable[((cks >> 8) ^ intToPush) & 0x00FF]);
        }
        dataframe[dataframe.length-2] = (byte) ((cks >> 8) & 0xFF);
        dataframe[dataframe.length-1] = (byte) (cks & 0xFF);
    }

}
