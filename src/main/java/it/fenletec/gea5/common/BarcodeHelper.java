package it.fenletec.gea5.common;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;

import java.util.EnumMap;
import java.util.Map;

/**
 * Draws a code with ZXing. For 1-D codes the size is the width in pixels of one module; for a
 * data matrix it is the side of the square image.
 */
public class BarcodeHelper {

    private static final int BAR_HEIGHT_MODULES = 40;

    private final String contents;
    private final BarcodeFormat format;
    private final int size;

    public BarcodeHelper(String contents, BarcodeFormat format, int size) {
        this.contents = contents;
        this.format = format;
        this.size = size;
    }

    public Bitmap encodeAsBitmap() throws WriterException {
        BitMatrix matrix = new MultiFormatWriter().encode(contents, format, 0, 0, hints());
        int scale = Math.max(1, size);
        int width = matrix.getWidth() * scale;
        int height = Math.max(matrix.getHeight(), BAR_HEIGHT_MODULES) * scale;
        int[] pixels = new int[width * height];
        for (int y = 0; y < height; y++) {
            int my = Math.min(matrix.getHeight() - 1, y * matrix.getHeight() / height);
            for (int x = 0; x < width; x++) {
                pixels[y * width + x] = matrix.get(x / scale, my) ? Color.BLACK : Color.WHITE;
            }
        }
        return toBitmap(pixels, width, height);
    }

    public Bitmap encodeDataMatrixAsBitmap() throws WriterException {
        BitMatrix matrix = new MultiFormatWriter().encode(contents, BarcodeFormat.DATA_MATRIX, size, size, hints());
        int width = matrix.getWidth();
        int height = matrix.getHeight();
        int[] pixels = new int[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                pixels[y * width + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
            }
        }
        return toBitmap(pixels, width, height);
    }

    private Map<EncodeHintType, Object> hints() {
        Map<EncodeHintType, Object> hints = new EnumMap<>(EncodeHintType.class);
        hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
        return hints;
    }

    private static Bitmap toBitmap(int[] pixels, int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        return bitmap;
    }
}
