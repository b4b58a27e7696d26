package it.fenletec.gea5.common.reading;

import androidx.fragment.app.Fragment;

import com.google.android.gms.maps.model.Marker;

import java.util.List;

import it.fenletec.gea5.activities.reading.FragmentSearchLetture;
import it.fenletec.gea5.activities.reading.content.ReadingContentFragment;
import it.fenletec.gea5.config.reading.ReadingConfig;
import it.fenletec.gea5.db.entities.Lettura;

/**
 * State of the reading navigation shared by the list pages, the search and the reading screens.
 */
public class ReadingContext {
    /** Readings shown by ReadingActivity's pager. */
    public static List<Lettura> letture;
    /** Readings of the list page last shown (linear list, map selection). */
    public static List<Lettura> listReadings;
    /** Index in letture of the reading shown by ReadingActivity. */
    public static int currentLetturaIdx;
    /** List position to open and to restore. */
    public static int currentPosition;
    /** 0 single (linear), 1 multi, 2 route, 3 defalchi, 4 map. */
    public static int readingModeType;
    public static boolean readingModeLinear = true;

    public static FragmentSearchLetture searchFragment;
    public static ReadingContentFragment currentContentFragment;
    public static Fragment currentExtraFragment;
    public static Lettura beforeTheSearchReading;
    public static Marker selectedMarker;
    public static ReadingConfig config;

    private static Lettura currentLettura;
    /** The letture list that currentLetturaIdx refers to. */
    private static List<Lettura> indexedLetture;

    /**
     * The reading at currentLetturaIdx in letture. A newly assigned letture list starts at
     * currentPosition. Without a list, the reading last set with setCurrentLettura.
     */
    public static Lettura getCurrentLettura() {
        if (letture == null || letture.isEmpty())
            return currentLettura;
        if (letture != indexedLetture) {
            indexedLetture = letture;
            currentLetturaIdx = currentPosition;
        }
        if (currentLetturaIdx >= 0 && currentLetturaIdx < letture.size())
            return letture.get(currentLetturaIdx);
        return currentLettura;
    }

    public static void setCurrentLettura(Lettura lettura) {
        currentLettura = lettura;
        indexedLetture = letture;
        currentLetturaIdx = (letture != null && lettura != null) ? letture.indexOf(lettura) : -1;
    }

    /** Forgets the whole navigation state (leaving the readings). */
    public static void clear() {
        letture = null;
        listReadings = null;
        currentLetturaIdx = 0;
        currentPosition = 0;
        readingModeType = 0;
        readingModeLinear = true;
        searchFragment = null;
        currentContentFragment = null;
        currentExtraFragment = null;
        beforeTheSearchReading = null;
        selectedMarker = null;
        currentLettura = null;
        indexedLetture = null;
    }
}
