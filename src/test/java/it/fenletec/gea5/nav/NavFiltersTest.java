/*
 * Checks how ActivityNavFilters and ReadingSortActivity feed back into the pager's reading list.
 * Each test opens the pager on the first ente's four readings. It builds the filter screen from
 * the intent that the filter button launched. It then hands the screen's result back to the pager
 * with TestDevice.result, as the system would on return. Filters and the sort type live in the
 * static AppContext.Filters, so the pager's list follows that state once the result arrives.
 */
package it.fenletec.gea5.nav;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.widget.ToggleButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import it.fenletec.gea5.R;
import it.fenletec.gea5.TestDevice;
import it.fenletec.gea5.activities.reading.ReadingSortActivity;
import it.fenletec.gea5.activities.reading.navigation.geo.ActivityNavFilters;
import it.fenletec.gea5.activities.reading.navigation.geo.ViewPagerActivity;
import it.fenletec.gea5.common.AppContext;

import static it.fenletec.gea5.nav.NavTestSupport.currentList;
import static it.fenletec.gea5.nav.NavTestSupport.readings;
import static it.fenletec.gea5.nav.NavTestSupport.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 2 and 5: the navigation filters and the sort order change the pages' lists. */
@RunWith(RobolectricTestRunner.class)
public class NavFiltersTest {

    /**
     * Seeds the fixture, then taps 'all lavorazioni' and the first ente, which leaves the pager on
     * readings 1 to 4.
     */
    private ViewPagerActivity listOfAcqua() {
        NavTestSupport.readings();
        ViewPagerActivity activity = NavTestSupport.pager();
        tap(currentList(activity), "Tutte le lavorazioni");
        tap(currentList(activity), "ACQUA SPA");
        return activity;
    }

    /** Opens ActivityNavFilters from the pager's filter button. */
    private ActivityNavFilters openFilters(ViewPagerActivity activity) {
        activity.findViewById(R.id.buttonFilter).performClick();
        // The button starts the screen for a result. Peeking leaves the record in place, and
        // building from the same intent gives the screen the extras the pager sent.
        Intent intent = shadowOf(activity).peekNextStartedActivityForResult().intent;
        return Robolectric.buildActivity(ActivityNavFilters.class, intent).setup().get();
    }

    @Test
    public void filtersNarrowTheListAndRemovingThemRestoresIt() {
        ViewPagerActivity activity = listOfAcqua();
        ActivityNavFilters filters = openFilters(activity);
        ((ToggleButton) filters.findViewById(R.id.filtersOnlyRead)).setChecked(true);
        filters.filtersBtnReturn(null);
        assertTrue(filters.isFinishing());
        // The pager sees the change only when the result is delivered; there is no result intent
        // here.
        TestDevice.result(activity, shadowOf(filters).getResultCode(), null);
        assertEquals(Arrays.asList("Rossi Mario", "Verdi Luca"), readings(currentList(activity)));
        // While a filter is on, the filter button's background turns the light red holo colour.
        assertEquals(activity.getColor(android.R.color.holo_red_light),
                ((ColorDrawable) activity.findViewById(R.id.buttonFilter).getBackground()).getColor());

        filters = openFilters(activity);
        // Remove turns filtering off, and once its result reaches the pager all four readings come
        // back.
        filters.findViewById(R.id.filtersRemove).performClick();
        TestDevice.result(activity, shadowOf(filters).getResultCode(), null);
        assertFalse(AppContext.Filters.isFilterEnabled());
        assertEquals(4, readings(currentList(activity)).size());
    }

    @Test
    public void sortOrderChosenInReadingSortActivityOrdersTheList() {
        ViewPagerActivity activity = listOfAcqua();
        ActivityNavFilters filters = openFilters(activity);
        filters.findViewById(R.id.filtersOrdinamento).performClick();
        Intent sortIntent = shadowOf(filters).peekNextStartedActivityForResult().intent;
        ReadingSortActivity sort = Robolectric.buildActivity(ReadingSortActivity.class, sortIntent).setup().get();
        // Sequence is the preselected sort.
        assertTrue(sort.findViewById(R.id.sort_sequenza).isSelected());
        // Picking address finishes the sort screen at once. Passing its result to the filter
        // screen sets sortType to 1.
        sort.findViewById(R.id.sort_address).performClick();
        assertTrue(sort.isFinishing());
        TestDevice.result(filters, shadowOf(sort).getResultCode(), shadowOf(sort).getResultIntent());
        assertEquals(1, AppContext.Filters.sortType);
        filters.findViewById(R.id.filtersOrdinamento).performClick();
        // The sort screen is rebuilt from the first sort intent. Cancelling returns a result that
        // leaves sortType at 1.
        sort = Robolectric.buildActivity(ReadingSortActivity.class, sortIntent).setup().get();
        TestDevice.press(sort.getWindow().getDecorView(), sort.getString(R.string.std_cancel));
        TestDevice.result(filters, shadowOf(sort).getResultCode(), shadowOf(sort).getResultIntent());
        assertEquals(1, AppContext.Filters.sortType);

        filters.filtersBtnReturn(null);
        TestDevice.result(activity, Activity.RESULT_OK, null);
        // Address order puts the Milan reading first, then the Rome ones by street and number: VIA
        // APPIA 1, VIA APPIA 3, VIA CASSIA 10.
        assertEquals(Arrays.asList("Neri Paolo", "Rossi Mario", "Bianchi Anna", "Verdi Luca"), readings(currentList(activity)));
    }
}
