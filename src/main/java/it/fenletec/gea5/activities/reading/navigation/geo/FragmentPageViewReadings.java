package it.fenletec.gea5.activities.reading.navigation.geo;

import java.util.List;

import it.fenletec.gea5.R;
import it.fenletec.gea5.db.entities.Lettura;

/** A page of readings (layout activity_nav_list_user): reloading shows what loadReadings gives. */
public abstract class FragmentPageViewReadings extends FragmentPageViewBase {

    /** The readings of the page, read when it reloads with its view. */
    protected abstract List<Lettura> loadReadings();

    @Override
    protected int getLayoutId() {
        return R.layout.activity_nav_list_user;
    }

    @Override
    public void reloadFragment() {
        if (mListView == null)
            return;
        showReadings(loadReadings());
    }
}
