package it.fenletec.gea5.common;

import android.location.Location;

/**
 * Holds the listener through which GPSHelper hands each new position to the screen that set
 * itself as parent.
 */
public class GPSHelperOldAPI {

    public interface IGPSHelper {
        void OnLocationChanged(Location location);
    }
}
