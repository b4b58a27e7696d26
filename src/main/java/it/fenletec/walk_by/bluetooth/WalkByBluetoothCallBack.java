package it.fenletec.walk_by.bluetooth;

import it.fenletec.walk_by.bluetooth.entity.WalkByModel;

import java.util.HashMap;
import java.util.List;

public interface WalkByBluetoothCallBack {

    /**
     * Callback used to recover information from the device
     *
     * @param dev_id device id of the meter
     * @param info map where the key is the info type, value the info content
     * @param typeCode type of the meter
     * @param frame the received frame
     * @param status status of the response
     */
    void onAdditionalInfoReceived(String dev_id, HashMap<String, String> info, String typeCode, String frame, int status);

    /**
     * Callback used to recover readings from meter
     *
     * @param readings  list of all the models
     * @param frame the frame string
     */
    void onMessageReceived(List<WalkByModel> readings, String frame);

    /**
     * Callback used to recover the failure that the device has encountered
     * @param details type of error
     */
    void onErrorLog(String details);

    /**
     * Callback used for frame sniffer
     * @param frame received frame
     * @param dev_id device id of the meter
     * @param typeCode type of the meter
     */
    void sniffer(String frame, String dev_id, String typeCode);
}
