package it.fenletec.gea5.activities.reading;

import java.util.List;

import it.fenletec.gea5.activities.reading.navigation.geo.FragmentPageViewReadings;
import it.fenletec.gea5.db.ReadingsDAO;
import it.fenletec.gea5.db.entities.Lettura;

/**
 * The readings found with AppContext.Filters.searchParams, shown over ViewPagerActivity's pages
 * or under ReadingSearchActivity's form; a tap opens the reading. Nothing found shows
 * noElementText.
 */
public class FragmentSearchLetture extends FragmentPageViewReadings {
    /** Shown by ReadingSearchActivity rather than over the pager. */
    public boolean isSearchActivity;

    public static FragmentSearchLetture newInstance() {
        return new FragmentSearchLetture();
    }

    @Override
    protected boolean isSearchList() {
        return true;
    }

    @Override
    protected List<Lettura> loadReadings() {
        return ReadingsDAO.getSearchListReading();
    }
}
