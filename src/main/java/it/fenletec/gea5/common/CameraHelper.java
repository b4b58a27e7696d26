package it.fenletec.gea5.common;

import android.hardware.Camera;

public class CameraHelper {

    /**
     * Opens the first back-facing camera, or returns null when it is missing or in use.
     */
    public static Camera getCameraInstance() {
        Camera c = null;
        try {
            c = Camera.open();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return c;
    }
}
