package it.fenletec.gea5.activities.reading.mode_linear;

import android.os.Bundle;

import it.fenletec.gea5.R;
import it.fenletec.gea5.activities.reading.navigation.geo.FragmentPageViewBase;
import it.fenletec.gea5.common.reading.ReadingContext;
import it.fenletec.gea5.db.ReadingsDAO;

/**
 * The reading list of the linear mode (page 2). Opened from the map, it lists the readings the
 * map put in ReadingContext.listReadings.
 */
public class LinearReadingFragment extends FragmentPageViewBase {
    private static final String ARG_FROM_MAP = "from_map";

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
    protected int getLayoutId() {
        return R.layout.activity_nav_list_user;
    }

    @Override
    public void reloadFragment() {
        if (mListView == null)
            return;
        boolean fromMap = getArguments() != null && getArguments().getBoolean(ARG_FROM_MAP);
        if (fromMap && ReadingContext.listReadings != null)
            showReadings(ReadingContext.listReadings);
        else
            showReadings(ReadingsDAO.getLinearListReading());
    }
}
