package it.fenletec.gea5.activities.reading.camera;

import it.fenletec.gea5.common.JavaHelper;

/**
 * Photo screen of the newer screens: it takes the same extras and returns the same results as
 * CameraActivity, and saves the photo in the folder given by "folder" when there is one.
 */
public class Camera2Activity extends CameraActivity {

    public static final String PARAM_FOLDER = "folder";

    @Override
    protected String getPhotosDirectory() {
        String folder = getIntent().getStringExtra(PARAM_FOLDER);
        return JavaHelper.isNullOrEmpty(folder) ? super.getPhotosDirectory() : folder;
    }
}
