/*
 * Walks the supply-point pager. The presa list shows the three prese from the shared data, and the
 * search field filters them. A QR scan result becomes the search. Tapping a presa moves the pager
 * to the delivery-point page, which lists that presa's delivery points, and their edit button
 * starts the delivery-point screen with the point's id. Each list is fetched again after the
 * search changes.
 */
package it.fenletec.gea5.survey;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import it.fenletec.gea5.R;
import it.fenletec.gea5.activities.puntiprese.PuntiErogazioneFragment;
import it.fenletec.gea5.activities.puntiprese.PuntiPagerActivity;
import it.fenletec.gea5.activities.puntiprese.PuntiPresaFragment;
import it.fenletec.gea5.activities.puntiprese.PuntoErogazioneActivity;
import it.fenletec.gea5.activities.qrcode.QrCodeActivity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SurveyListTest {

    @Before
    public void setUp() {
        SurveyTestSupport.data();
    }

    @Test
    public void listsSearchesAndOpensSupplyPoints() {
        PuntiPagerActivity activity = Robolectric.buildActivity(PuntiPagerActivity.class).setup().get();
        // Both fragments are looked up once; their RecyclerViews are fetched again after each
        // change.
        PuntiPresaFragment prese = SurveyTestSupport.fragment(activity, PuntiPresaFragment.class);
        PuntiErogazioneFragment erogazioni = SurveyTestSupport.fragment(activity, PuntiErogazioneFragment.class);

        RecyclerView list = SurveyTestSupport.list(prese);
        // All three prese from the shared data are listed, with PP100 first.
        assertEquals(3, list.getAdapter().getItemCount());
        assertEquals("PP100", SurveyTestSupport.title(list, 0));

        ((EditText) activity.findViewById(R.id.searchText)).setText("200");
        // Fetched again after typing, so the count reflects the filter: "200" matches only PP200.
        list = SurveyTestSupport.list(prese);
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals("PP200", SurveyTestSupport.title(list, 0));

        // the code read by the camera becomes the search
        activity.onSearchPresaOrErogazioneButtonClicked(null);
        // The search button starts the QR screen for a result; receiveResult below plays back what
        // that screen returns.
        Intent scan = shadowOf(activity).getNextStartedActivity();
        assertEquals(QrCodeActivity.class.getName(), scan.getComponent().getClassName());
        // The scanned text travels in the "result" extra and replaces the search, leaving only
        // PP100.
        shadowOf(activity).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("result", "PP100"));
        list = SurveyTestSupport.list(prese);
        assertEquals(1, list.getAdapter().getItemCount());
        // Clicking the row chooses the presa whose delivery points the second page lists.
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        // Page index 1 is the delivery-point page.
        assertEquals(1, ((ViewPager) activity.findViewById(R.id.pager_id)).getCurrentItem());
        RecyclerView erogList = SurveyTestSupport.list(erogazioni);
        assertEquals(1, erogList.getAdapter().getItemCount());
        assertEquals("PE1", SurveyTestSupport.title(erogList, 0));

        erogList.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.editButton).performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(PuntoErogazioneActivity.class.getName(), started.getComponent().getClassName());
        // The id travels as punto_erogazione_id, the extra that opens the delivery-point screen in
        // edit mode.
        assertEquals("PE1", started.getStringExtra("punto_erogazione_id"));
    }
}
