package it.fenletec.gea5.nav;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

import it.fenletec.gea5.R;
import it.fenletec.gea5.TestDevice;
import it.fenletec.gea5.activities.reading.filter.ReadingFilterActivity;
import it.fenletec.gea5.activities.reading.navigation.geo.ViewPagerActivity;

import static it.fenletec.gea5.TestDevice.text;
import static it.fenletec.gea5.nav.NavTestSupport.currentList;
import static it.fenletec.gea5.nav.NavTestSupport.readings;
import static it.fenletec.gea5.nav.NavTestSupport.tap;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job 6: ReadingFilterActivity, started with its intent, picks the enti that the lists keep; its
 * result reaches the pages as the filters' results do (request 60001).
 */
@RunWith(RobolectricTestRunner.class)
public class NavFilterListTest {

    @Test
    public void checkedEntiAreTheOnesTheListsKeep() {
        NavTestSupport.readings();
        ViewPagerActivity pager = NavTestSupport.pager();
        tap(currentList(pager), "Tutte le lavorazioni");
        tap(currentList(pager), "Tutti gli enti");
        assertEquals(5, readings(currentList(pager)).size());

        Intent intent = new Intent(pager, ReadingFilterActivity.class)
                .putExtra(ReadingFilterActivity.PARAM_FILTER_TYPE, ReadingFilterActivity.FILTER_TYPE_ENTE);
        pager.startActivityForResult(intent, 60001);
        ReadingFilterActivity filter = Robolectric.buildActivity(ReadingFilterActivity.class, intent).setup().get();
        ListView list = filter.findViewById(R.id.filterList);
        assertEquals("GAS SPA", text(list.getAdapter().getView(1, null, list), R.id.listboxCheckTxtValue));
        assertEquals("(1)", text(list.getAdapter().getView(1, null, list), R.id.listboxCheckTxtCounter));
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        filter.filterBtnApplyClick(null);

        Intent result = shadowOf(filter).getResultIntent();
        assertEquals(Collections.singletonList("2"), result.getStringArrayListExtra(ReadingFilterActivity.RESULT_SELECTED_IDS));
        TestDevice.result(pager, Activity.RESULT_OK, result);
        assertEquals(Collections.singletonList("Gialli Sara"), readings(currentList(pager)));
    }
}
