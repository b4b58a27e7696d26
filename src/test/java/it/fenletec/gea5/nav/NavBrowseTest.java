/*
 * Drives the readings pager through Robolectric in its linear, multi-level and route navigation
 * modes. Each test taps group rows on the current page until a list of readings appears. It then
 * checks the next page, the reading screen that was started and the saved filters. setUp seeds the
 * shared fixture and opens a fresh pager, so each test starts on the first page with no filters.
 * Group rows carry the counts total/done/not done/impossible, as NavTestSupport.groups formats
 * them.
 */
package it.fenletec.gea5.nav;

import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;

import it.fenletec.gea5.R;
import it.fenletec.gea5.TestDevice;
import it.fenletec.gea5.activities.reading.ReadingActivity;
import it.fenletec.gea5.activities.reading.navigation.geo.ViewPagerActivity;
import it.fenletec.gea5.common.AppContext;
import it.fenletec.gea5.common.reading.ReadingContext;

import static it.fenletec.gea5.nav.NavTestSupport.currentList;
import static it.fenletec.gea5.nav.NavTestSupport.groups;
import static it.fenletec.gea5.nav.NavTestSupport.readings;
import static it.fenletec.gea5.nav.NavTestSupport.tap;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Job 1: the pager's pages in each navigation mode, narrowing, going back, opening a reading. */
@RunWith(RobolectricTestRunner.class)
public class NavBrowseTest {
    private ViewPagerActivity activity;

    @Before
    public void setUp() {
        // Seeding comes first because the pager's first page is already filled when pager()
        // returns.
        NavTestSupport.readings();
        activity = NavTestSupport.pager();
    }

    @Test
    public void linearModeListsLavorazioniEntiThenReadingsAndOpensOne() {
        // In the default mode, the first ente's lavorazione counts 4 readings: 1 done (reading 1),
        // 2 not done (readings 2 and 4) and 1 impossible (reading 3). The 'all' row shows no
        // counts.
        assertEquals(Arrays.asList("Lav. Giugno 4/1/2/1", "Lav. Luglio 1/0/1/0", "Tutte le lavorazioni"), groups(currentList(activity)));
        tap(currentList(activity), "Lav. Giugno");
        assertEquals(Arrays.asList("ACQUA SPA 4/1/2/1", "Tutti gli enti"), groups(currentList(activity)));
        tap(currentList(activity), "ACQUA SPA");
        // Readings appear in sequenza order 1 to 4, so the third reading tapped below sits at
        // index 2.
        assertEquals(Arrays.asList("Rossi Mario", "Bianchi Anna", "Verdi Luca", "Neri Paolo"), readings(currentList(activity)));

        tap(currentList(activity), "Verdi Luca");
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(ReadingActivity.class.getName(), started.getComponent().getClassName());
        // The tapped row's index, 2, is passed to the reading screen, and reading 3 becomes the
        // reading context's current lettura.
        assertEquals(2, started.getIntExtra("POSITION_LIST", -1));
        assertEquals(3, ReadingContext.getCurrentLettura().lettura_id);

        // Going back resets the ente filter to 0 and shows the enti page again.
        activity.onBackPressed();
        TestDevice.idle();
        assertEquals(0, AppContext.OldFilters.enteId);
        assertEquals(Arrays.asList("ACQUA SPA 4/1/2/1", "Tutti gli enti"), groups(currentList(activity)));
    }

    @Test
    public void multiLevelModeNarrowsByEnteComuneStreet() {
        NavTestSupport.mode(activity, 1);
        tap(currentList(activity), "Tutte le lavorazioni");
        // With every lavorazione chosen, the second ente also appears, with its one not-done
        // reading.
        assertEquals(Arrays.asList("ACQUA SPA 4/1/2/1", "GAS SPA 1/0/1/0", "Tutti gli enti"), groups(currentList(activity)));
        tap(currentList(activity), "ACQUA SPA");
        // Rome holds readings 1, 2 and 3: one done, one not done and one impossible.
        assertEquals(Arrays.asList("MILANO 1/0/1/0", "ROMA 3/1/1/1"), groups(currentList(activity)));
        tap(currentList(activity), "ROMA");
        assertEquals(Arrays.asList("VIA APPIA 2/1/1/0", "VIA CASSIA 1/0/0/1"), groups(currentList(activity)));
        tap(currentList(activity), "VIA APPIA");
        assertEquals(Arrays.asList("Rossi Mario", "Bianchi Anna"), readings(currentList(activity)));

        // Going back from the readings empties the street filter but keeps the comune, so the
        // other Rome street can be tapped next.
        activity.onBackPressed();
        TestDevice.idle();
        assertEquals("", AppContext.OldFilters.indirizzo);
        tap(currentList(activity), "VIA CASSIA");
        assertEquals(Collections.singletonList("Verdi Luca"), readings(currentList(activity)));
    }

    @Test
    public void routeModeNarrowsByZone() {
        NavTestSupport.mode(activity, 3);
        tap(currentList(activity), "Tutte le lavorazioni");
        tap(currentList(activity), "ACQUA SPA");
        // Route mode groups the readings by zona: zone 1 holds readings 1 and 2, and zone 2 holds
        // readings 3 and 4.
        assertEquals(Arrays.asList("1 2/1/1/0", "2 2/0/1/1"), groups(currentList(activity)));
        tap(currentList(activity), "2");
        assertEquals(Arrays.asList("Verdi Luca", "Neri Paolo"), readings(currentList(activity)));

        // Pressing the route tab's label on the tab strip drops the zone filter.
        TestDevice.press(activity.findViewById(R.id.pager_tab_strip), activity.getString(R.string.pager_route));
        TestDevice.idle();
        assertEquals("", AppContext.OldFilters.zona);
    }
}
