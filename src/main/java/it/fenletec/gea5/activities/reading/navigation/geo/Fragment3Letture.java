/*
 * Shows the readings returned by ReadingsDAO.getListaLetture. When the build has a radio, it
 * listens for walk-by messages only between onResume and onPause. Each message only triggers a
 * reload on the UI thread, so the list shows what has been stored meanwhile; the other callbacks
 * of WalkByBluetoothCallBack do nothing.
 */
package it.fenletec.gea5.activities.reading.navigation.geo;

import android.app.Activity;

import java.util.HashMap;
import java.util.List;

import it.fenletec.gea5.BuildConfig;
import it.fenletec.gea5.db.ReadingsDAO;
import it.fenletec.gea5.db.entities.Lettura;
import it.fenletec.walk_by.WalkBySdk;
import it.fenletec.walk_by.bluetooth.WalkByBluetoothCallBack;
import it.fenletec.walk_by.bluetooth.entity.WalkByModel;
import it.fenletec.wmbus.config.RadioModel;

/**
 * Last page of the multi-level and route modes: the readings left by the filters. While resumed it
 * gets the walk-by readings after GeaApplication has saved them, and reloads to show them done.
 */
public class Fragment3Letture extends FragmentPageViewReadings implements WalkByBluetoothCallBack {

    @Override
    protected List<Lettura> loadReadings() {
        return ReadingsDAO.getListaLetture();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registration pairs with the unregistration in onPause under the same build check, so the
        // callback is held only while the page is resumed.
        if (BuildConfig.radioModel != RadioModel.NO_RADIO)
            WalkBySdk.Bluetooth().registerFragment3LettureCallback(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        if (BuildConfig.radioModel != RadioModel.NO_RADIO)
            WalkBySdk.Bluetooth().unregisterFragment3LettureCallback();
    }

    @Override
    public void onMessageReceived(List<WalkByModel> readings, String frame) {
        // getActivity is null once the fragment is detached; the message is then dropped, and the
        // next onViewCreated reloads anyway.
        Activity activity = getActivity();
        if (activity != null)
            activity.runOnUiThread(this::reloadFragment);
    }

    @Override
    public void onAdditionalInfoReceived(String dev_id, HashMap<String, String> info, String typeCode, String frame, int status) {
    }

    @Override
    public void onErrorLog(String details) {
    }

    @Override
    public void sniffer(String frame, String dev_id, String typeCode) {
    }
}
