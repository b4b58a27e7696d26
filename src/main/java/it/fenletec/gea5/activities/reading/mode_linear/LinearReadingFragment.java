/*
 * Chooses where the linear list comes from. A fragment created with newInstance(true) shows the
 * list the map left in ReadingContext.listReadings, as it is. Every other case loads
 * ReadingsDAO.getLinearListReading().
 */
package it.fenletec.gea5.activities.reading.mode_linear;

import android.os.Bundle;

import java.util.List;

import it.fenletec.gea5.activities.reading.navigation.geo.FragmentPageViewReadings;
import it.fenletec.gea5.common.reading.ReadingContext;
import it.fenletec.gea5.db.ReadingsDAO;
import it.fenletec.gea5.db.entities.Lettura;

/**
 * The reading list of the linear mode (page 2). Opened from the map, it lists the readings the
 * map put in ReadingContext.listReadings.
 */
public class LinearReadingFragment extends FragmentPageViewReadings {
    private static final String ARG_FROM_MAP = "from_map";

    /**
     * Normal entry point, not opened from the map.
     */
    public static LinearReadingFragment newInstance() {
        return newInstance(false);
    }

    public static LinearReadingFragment newInstance(boolean fromMap) {
        LinearReadingFragment fragment = new LinearReadingFragment();
        Bundle args = new Bundle();
        args.putBoolean(ARG_FROM_MAP, fromMap);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected List<Lettura> loadReadings() {
        // Missing arguments count as not opened from the map.
        boolean fromMap = getArguments() != null && getArguments().getBoolean(ARG_FROM_MAP);
        // Even when opened from the map, a null shared list falls back to the DAO query.
        if (fromMap && ReadingContext.listReadings != null)
            return ReadingContext.listReadings;
        return ReadingsDAO.getLinearListReading();
    }
}
