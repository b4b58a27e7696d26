/*
 * Tests both search paths. The first is the pager's search box: its hits appear in a fragment
 * tagged 'search', and tapping a hit opens the reading. The second is ReadingSearchActivity: it
 * returns its ReadingSearchParams as the activity result and shows its hits in a fragment tagged
 * 'extra'. Each test starts from the freshly seeded fixture. Hits are read with the same row
 * helpers used for the pager's pages.
 */
package it.fenletec.gea5.nav;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import androidx.fragment.app.FragmentActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;

import it.fenletec.gea5.R;
import it.fenletec.gea5.TestDevice;
import it.fenletec.gea5.activities.reading.ReadingActivity;
import it.fenletec.gea5.activities.reading.ReadingSearchActivity;
import it.fenletec.gea5.activities.reading.navigation.geo.ViewPagerActivity;
import it.fenletec.gea5.common.reading.ReadingContext;
import it.fenletec.gea5.common.reading.ReadingSearchParams;

import static it.fenletec.gea5.nav.NavTestSupport.readings;
import static it.fenletec.gea5.nav.NavTestSupport.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 3 and 4: the pager's quick search by meter serial and ReadingSearchActivity. */
@RunWith(RobolectricTestRunner.class)
public class NavSearchTest {

    @Before
    public void setUp() {
        NavTestSupport.readings();
    }

    /**
     * Finds the fragment by its tag and returns its generic list. A missing tag, or a fragment
     * without a view, throws.
     */
    private static ListView results(FragmentActivity activity, String tag) {
        return activity.getSupportFragmentManager().findFragmentByTag(tag).requireView().findViewById(R.id.genericListView);
    }

    private static ListView quickSearch(ViewPagerActivity activity, String serial) {
        ((EditText) activity.findViewById(R.id.pagerTxtSearchText)).setText(serial);
        // The search starts when the view labelled with the search string is pressed. Idling
        // afterwards puts the results fragment in place.
        TestDevice.press(activity.getWindow().getDecorView(), activity.getString(R.string.search));
        TestDevice.idle();
        return results(activity, "search");
    }

    @Test
    public void quickSearchFindsBySerialAndOpensTheReading() {
        ViewPagerActivity activity = NavTestSupport.pager();
        // '1002' is only part of reading 2's serial A1002, so the quick search matches inside the
        // serial.
        ListView list = quickSearch(activity, "1002");
        assertEquals(Collections.singletonList("Bianchi Anna"), readings(list));

        tap(list, "Bianchi Anna");
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(ReadingActivity.class.getName(), started.getComponent().getClassName());
        // Tapping the hit opens ReadingActivity with reading 2 as the current lettura.
        assertEquals(2, ReadingContext.getCurrentLettura().lettura_id);
    }

    private ListView search(int field, String value) {
        ReadingSearchActivity activity = Robolectric.buildActivity(ReadingSearchActivity.class).setup().get();
        // Every call clears the form, fills a single field and searches, so each call in a test
        // exercises one field.
        TestDevice.press(activity.getWindow().getDecorView(), activity.getString(R.string.clear_search));
        ((EditText) activity.findViewById(field)).setText(value);
        TestDevice.press(activity.getWindow().getDecorView(), activity.getString(R.string.search));
        TestDevice.idle();
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        ReadingSearchParams sent = (ReadingSearchParams) shadowOf(activity).getResultIntent().getSerializableExtra(ReadingSearchActivity.RESULT_SEARCH_PARAMS);
        // The returned params must carry the typed value in one of the five search fields.
        assertTrue(Arrays.asList(sent.nominativo, sent.codiceUtente, sent.pdr, sent.matricola, sent.progressiveOrder).contains(value));
        return results(activity, "extra");
    }

    @Test
    public void searchFindsByEachFieldAndSaysWhenNothingMatches() {
        // Lower-case 'verdi' finds reading 3, so the name match ignores case.
        assertEquals(Collections.singletonList("Verdi Luca"), readings(search(R.id.readingSearchTxtNominativo, "verdi")));
        assertEquals(Collections.singletonList("Neri Paolo"), readings(search(R.id.readingSearchTxtCodiceUtente, "504")));
        // Reading 5 belongs to the second ente, so this search is not limited to the first ente.
        assertEquals(Collections.singletonList("Gialli Sara"), readings(search(R.id.readingSearchTxtPDR, "PDR505")));
        assertEquals(Collections.singletonList("Rossi Mario"), readings(search(R.id.readingSearchTxtMatricola, "A1001")));
        // '103' is reading 3's ordine_utenti, which the fixture sets to 100 plus the id.
        assertEquals(Collections.singletonList("Verdi Luca"), readings(search(R.id.readingSearchTxtProgressiveCode, "103")));

        ListView list = search(R.id.readingSearchTxtNominativo, "Nessuno");
        // With no match, the list is empty and the no-element text beside it is shown.
        assertEquals(0, list.getAdapter().getCount());
        assertTrue(((View) list.getParent()).findViewById(R.id.noElementText).isShown());
    }
}
