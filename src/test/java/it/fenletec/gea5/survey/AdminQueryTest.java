/*
 * Drives the query screen against two stored prese. A valid SELECT fills a header row and a list
 * whose row views hold one TextView per column. A query on an unknown table shows its error as a
 * toast, and the screen's own button runs a filtered query. All three runs share one activity and
 * one ListView, so each check reads the adapter as the latest run left it.
 */
package it.fenletec.gea5.survey;

import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import it.fenletec.gea5.R;
import it.fenletec.gea5.TestDevice;
import it.fenletec.gea5.activities.query.QueryActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AdminQueryTest {

    @Test
    public void queryListsRowsAndAWrongOneShowsItsError() {
        // Two rows give the ORDER BY something to sort and the WHERE clause something to leave
        // out.
        SurveyTestSupport.presa("PP100");
        SurveyTestSupport.presa("PP200");
        QueryActivity activity = Robolectric.buildActivity(QueryActivity.class).setup().get();
        EditText query = activity.findViewById(R.id.query_text);
        // the field the user types in has the focus (Robolectric keeps the activity's focus apart)
        shadowOf(activity).setCurrentFocus(query);

        // Aliasing Id as _id makes it column 0 and punto_presa_id column 1, which is why the
        // header and row checks read child 1.
        query.setText("SELECT Id AS _id, punto_presa_id FROM punti_presa ORDER BY punto_presa_id");
        // The handler is called directly with a null view argument.
        activity.onFabClicked(null);

        LinearLayout headers = activity.findViewById(R.id.query_headers_container);
        assertEquals("punto_presa_id", ((TextView) headers.getChildAt(1)).getText().toString());
        ListView rows = activity.findViewById(R.id.query_list_view);
        assertEquals(2, rows.getAdapter().getCount());
        // Passing a null convertView builds a fresh row view. Child 1 holds PP100 because the
        // ORDER BY puts it first.
        LinearLayout first = (LinearLayout) rows.getAdapter().getView(0, null, rows);
        assertEquals("PP100", ((TextView) first.getChildAt(1)).getText().toString());

        query.setText("SELECT * FROM no_such_table");
        activity.onFabClicked(null);

        // Only the prefix is checked, so whatever error text follows it can vary.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Errore durante"));

        // A text value keeps its capitals; pressed on the screen's button
        query.setText("SELECT Id AS _id, punto_presa_id FROM punti_presa WHERE punto_presa_id = 'PP200'");
        // The adapter of the same ListView is read again, so the count reflects this third query:
        // only PP200 matches.
        TestDevice.press(activity.getWindow().getDecorView(), "Esegui");
        assertEquals(1, rows.getAdapter().getCount());
    }
}
