package it.fenletec.gea5.imager;

import android.app.Activity;
import android.view.KeyEvent;

/**
 * Reads codes from the built-in imager of a rugged handheld. The imager types the code as key
 * events and ends it with Enter; the host passes its keys here and gets the whole code through
 * scannerResult.
 */
public class ImagerScanner {

    public static final String TYPE_KEYBOARD = "KEYBOARD";

    private final ImagerScannerListener listener;
    private final StringBuilder buffer = new StringBuilder();
    private boolean started;

    public ImagerScanner(Activity host, ImagerScannerListener listener) {
        this.listener = listener;
    }

    /**
     * Takes one key of the code. Returns true when the key belonged to a code.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (!started || event == null)
            return false;
        if (keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER) {
            if (buffer.length() == 0)
                return false;
            String barcode = buffer.toString();
            buffer.setLength(0);
            listener.scannerResult(TYPE_KEYBOARD, "", barcode);
            return true;
        }
        int c = event.getUnicodeChar();
        if (c == 0 || Character.isISOControl(c))
            return false;
        buffer.append((char) c);
        return true;
    }

    public void onResume() {
        buffer.setLength(0);
        started = true;
        listener.scannerStarted(true);
    }

    public void onPause() {
        buffer.setLength(0);
        started = false;
        listener.scannerStopped(true);
    }

    public interface ImagerScannerListener {
        void scannerStarted(boolean success);

        void scannerStopped(boolean success);

        void scannerResult(String type, String symbology, String barcode);
    }
}
