package it.fenletec.gea5.common;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class InternetHelper {

    private final Context context;

    public InternetHelper(Context context) {
        this.context = context;
    }

    /**
     * True when the active network is connected.
     */
    public boolean isAccessToInternet() {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null)
            return false;
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}
