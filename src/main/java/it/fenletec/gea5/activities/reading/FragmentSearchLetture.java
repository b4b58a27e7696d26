package it.fenletec.gea5.activities.reading;

import it.fenletec.gea5.R;
import it.fenletec.gea5.activities.reading.navigation.geo.FragmentPageViewBase;
import it.fenletec.gea5.db.ReadingsDAO;

/**
 * The readings found with AppContext.Filters.searchParams, shown over ViewPagerActivity's pages
 * or under ReadingSearchActivity's form; a tap opens the reading. Nothing found shows
 * noElementText.
 */
public class FragmentSearchLetture extends FragmentPageViewBase {
    /** Shown by ReadingSearchActivity rather than over the pager. */
    public boolean isSearchActivity;

    public static FragmentSearchLetture newInstance() {
        return new FragmentSearchLetture();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_nav_list_user;
    }

    @Override
    protected boolean isSearchList() {
        return true;
    }

    @Override
    public void reloadFragment() {
        if (mListView == null)
            return;
        showReadings(ReadingsDAO.getSearchListReading());
    }
}
