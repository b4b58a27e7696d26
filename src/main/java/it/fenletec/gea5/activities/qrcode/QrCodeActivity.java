/*
 * Opens the camera in onCreate, attaches it to a preview view, and decodes every preview frame
 * with ZXing until one yields a code. onResume and onPause start and stop the preview and its
 * frame callback, and onDestroy releases the camera. On a decode the screen returns the text under
 * RESULT with RESULT_OK and finishes; a missing camera or the back button leaves the result unset.
 */
package it.fenletec.gea5.activities.qrcode;

import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.widget.FrameLayout;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.LuminanceSource;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import it.fenletec.gea5.R;
import it.fenletec.gea5.activities.common.BaseActivity;
import it.fenletec.gea5.common.CameraHelper;
import it.fenletec.gea5.common.LogHelper;
import it.fenletec.gea5.controls.CameraPreview;

import java.util.EnumMap;
import java.util.Map;

/**
 * Scans a QR code or a barcode with the camera and returns its text as "result". Back returns
 * nothing.
 */
public class QrCodeActivity extends BaseActivity implements Camera.PreviewCallback {

    public static final String RESULT = "result";

    private Camera mCamera;
    /**
     * One reader is reused for every frame; its hints are set once in onCreate.
     */
    private final MultiFormatReader reader = new MultiFormatReader();
    /**
     * Set once a code is read, so frames still arriving before the activity closes are ignored.
     */
    private boolean decoded;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_qr_code);

        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        // TRY_HARDER gives up decoding speed in exchange for finding more codes.
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        reader.setHints(hints);

        mCamera = CameraHelper.getCameraInstance();
        if (mCamera == null) {
            // without a camera there is nothing to scan: the caller gets no result
            finish();
            return;
        }
        // Turns only the on-screen preview to portrait; the frame bytes stay in the sensor's
        // orientation, hence the rotated second attempt.
        mCamera.setDisplayOrientation(90);
        FrameLayout container = findViewById(R.id.cameraPreviewContainer);
        container.addView(new CameraPreview(this, mCamera));

        LogHelper.logActivityNavigation(QrCodeActivity.class);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (mCamera != null) {
            mCamera.setPreviewCallback(this);
            mCamera.startPreview();
        }
    }

    @Override
    protected void onPause() {
        if (mCamera != null) {
            // The callback is removed before stopping so no frames arrive while paused; onResume
            // sets it again.
            mCamera.setPreviewCallback(null);
            mCamera.stopPreview();
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mCamera != null) {
            // Releasing frees the camera for other apps; setting null keeps later lifecycle calls
            // from touching a released camera.
            mCamera.release();
            mCamera = null;
        }
    }

    /**
     * Decodes each preview frame (its luminance plane) as it is, then turned by 90 degrees for
     * barcodes held across a portrait screen. The first code found ends the screen.
     */
    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        if (decoded || data == null)
            return;
        Camera.Size size = camera.getParameters().getPreviewSize();
        int width = size.width;
        int height = size.height;
        // The Y plane alone needs width*height bytes; a shorter buffer cannot be read.
        if (data.length < width * height)
            return;
        Result result = decode(new PlanarYUVLuminanceSource(data, width, height, 0, 0, width, height, false));
        if (result == null)
            result = decode(new PlanarYUVLuminanceSource(rotate(data, width, height), height, width, 0, 0, height, width, false));
        if (result == null)
            return;

        decoded = true;
        Intent intent = new Intent();
        intent.putExtra(RESULT, result.getText());
        setResult(RESULT_OK, intent);
        finish();
    }

    private Result decode(LuminanceSource source) {
        try {
            // decodeWithState uses the readers prepared by setHints, instead of resetting the
            // hints each time as decode would.
            return reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source)));
        } catch (ReaderException e) {
            return null;
        } finally {
            // Resetting in finally clears the reader's state after both hits and misses.
            reader.reset();
        }
    }

    private static byte[] rotate(byte[] data, int width, int height) {
        // Copies only the luminance plane, turned 90 degrees clockwise: the pixel at column x, row
        // y goes to row x, column height-1-y of an image that is height wide. With width 4 and
        // height 3, pixel (0,0) lands at index 2, the right end of the new 3-wide first row.
        byte[] rotated = new byte[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                rotated[x * height + height - y - 1] = data[y * width + x];
            }
        }
        return rotated;
    }
}
