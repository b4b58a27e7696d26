package it.fenletec.gea5.common.reading;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.List;

import it.fenletec.gea5.db.ReadingsDAO;
import it.fenletec.gea5.db.entities.Lettura;

/**
 * Adds to ReadingActivity's list the readings that come before (TOP) or after (BOTTOM) it in the
 * list of the navigation mode.
 */
public class ReadingLoader {

    public enum Direction {TOP, BOTTOM}

    public interface OnLoadingCompletedListener {
        void loadingCompleted(Direction direction, int newCurrentIdx);
    }

    private static final int PAGE_SIZE = 20;

    private final OnLoadingCompletedListener listener;
    private final int readingModeType;

    public ReadingLoader(Context context, OnLoadingCompletedListener listener, int readingModeType) {
        this.listener = listener;
        this.readingModeType = readingModeType;
    }

    /**
     * Looks up the readings of the mode's list that lie beyond the first (TOP) or last (BOTTOM)
     * reading of letture and adds up to PAGE_SIZE of them there. The listener then gets the new
     * index of the current reading, or 0 when nothing was added. The work is posted to the main
     * thread, so the list changes together with the listener's notifyDataSetChanged and not
     * inside the pager's page change.
     */
    public void load(Direction direction, List<Lettura> letture) {
        new Handler(Looper.getMainLooper()).post(() -> listener.loadingCompleted(direction, addReadings(direction, letture)));
    }

    private int addReadings(Direction direction, List<Lettura> letture) {
        int added = 0;
        if (!letture.isEmpty()) {
            List<Lettura> all = loadModeList(letture.get(0));
            Lettura edge = direction == Direction.TOP ? letture.get(0) : letture.get(letture.size() - 1);
            int edgeIdx = indexOf(all, edge);
            if (edgeIdx >= 0) {
                if (direction == Direction.TOP) {
                    for (int i = edgeIdx - 1; i >= 0 && added < PAGE_SIZE; i--) {
                        if (indexOf(letture, all.get(i)) >= 0)
                            break;
                        letture.add(0, all.get(i));
                        added++;
                    }
                } else {
                    for (int i = edgeIdx + 1; i < all.size() && added < PAGE_SIZE; i++) {
                        if (indexOf(letture, all.get(i)) >= 0)
                            break;
                        letture.add(all.get(i));
                        added++;
                    }
                }
            }
        }
        if (added == 0)
            return 0;
        if (direction == Direction.TOP) {
            // the current reading, first of the list, moved down by the readings put before it
            ReadingContext.currentLetturaIdx += added;
            return added;
        }
        return letture.size() - 1 - added;
    }

    private List<Lettura> loadModeList(Lettura first) {
        switch (readingModeType) {
            case 0:
                return ReadingsDAO.getLinearListReading();
            case 3:
                return ReadingsDAO.getDefalchi(first.matricola_contatore_padre);
            default:
                return ReadingsDAO.getListaLetture();
        }
    }

    private static int indexOf(List<Lettura> list, Lettura lettura) {
        for (int i = 0; i < list.size(); i++)
            if (list.get(i).lettura_id == lettura.lettura_id)
                return i;
        return -1;
    }
}
