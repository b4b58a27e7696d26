/*
 * The readings page of the geo ViewPagerActivity must update itself when a frame for one of its
 * readings arrives. The stored reading gets a comune and an address so that it appears at the end
 * of the multi-level navigation. After connecting, the pager is opened in multi-level mode and
 * drilled down four lists by clicking the first row of each. Then the frame is sent, and the wait
 * ends once the page's done counter reads 1. The row must then carry the done colour.
 */
package it.fenletec.gea5.radio;

import android.graphics.drawable.ColorDrawable;
import android.widget.ListView;
import android.widget.Spinner;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import it.fenletec.gea5.R;
import it.fenletec.gea5.TestDevice;
import it.fenletec.gea5.activities.reading.navigation.geo.Fragment3Letture;
import it.fenletec.gea5.activities.reading.navigation.geo.ViewPagerActivity;
import it.fenletec.gea5.db.ReadingsDAO;
import it.fenletec.gea5.db.entities.Lettura;

import static org.junit.Assert.assertEquals;

/** Job 4: the readings page open in the pager shows the reading done as soon as its frame is received. */
@RunWith(RobolectricTestRunner.class)
public class RadioReadingsPageTest extends RadioTestSupport {

    @Test
    public void readingsPageShowsTheReadingReceivedDone() throws Exception {
        // Creates ente 3 with a name, giving the navigation an ente row to pick.
        TestDevice.ente(3, "ACQUA SPA");
        Lettura lettura = ReadingsDAO.getLetturaByMatricolaRadio(SERIAL);
        lettura.comune = "ROMA";
        lettura.indirizzo = "VIA APPIA";
        lettura.save();
        connectThroughWalkByButton();

        // multi-level mode: lavorazione, ente, comune, street, then the readings
        ViewPagerActivity pager = Robolectric.buildActivity(ViewPagerActivity.class).setup().get();
        ((Spinner) pager.findViewById(R.id.drawer_spinner_navigation)).setSelection(1);
        // Lets the spinner selection take effect before the first list is read.
        TestDevice.idle();
        // Always clicking row 0 works only because the stored reading is the sole entry at each of
        // the four levels.
        for (int level = 0; level < 4; level++) {
            ListView list = currentPage(pager).requireView().findViewById(R.id.genericListView);
            list.performItemClick(list.getAdapter().getView(0, null, list), 0, list.getAdapter().getItemId(0));
            TestDevice.idle();
        }
        Fragment3Letture page = (Fragment3Letture) currentPage(pager);
        ListView list = page.requireView().findViewById(R.id.genericListView);
        // The row background is compared to this colour resource after the update.
        int done = ContextCompat.getColor(pager, R.color.colorReadingDone);

        receiveFrame(RadioFrames.meterFrame(SERIAL, MANUFACTURER, 0, KEY, RadioFrames.records("12345678", 0)),
                () -> TestDevice.text(page.requireView(), R.id.reading_stat_done_value).equals("1"));
        // The page still lists the one reading; the frame changes it and adds no row.
        assertEquals(1, list.getCount());
        // The row view is rebuilt from the adapter, so its background reflects the updated
        // reading.
        assertEquals(done, ((ColorDrawable) list.getAdapter().getView(0, null, list).getBackground()).getColor());
    }

    /**
     * Asks the pager's adapter for the fragment at the current position.
     */
    private static Fragment currentPage(ViewPagerActivity pager) {
        ViewPager viewPager = pager.findViewById(R.id.viewPagerContent);
        return ((FragmentStatePagerAdapter) viewPager.getAdapter()).getItem(viewPager.getCurrentItem());
    }
}
