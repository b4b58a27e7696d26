/*
 * Base of the pager's pages. It inflates the layout given by getLayoutId, binds the list and its
 * empty text, and calls reloadFragment once the view exists and again on every activity result.
 * Subclasses load their data and pass it either to showGroups, whose taps go to onGroupSelected
 * and usually moveToPage, or to showReadings, whose taps go to openReading. The state shared
 * between pages lives in AppContext.Filters and ReadingContext; the fragment only holds its views
 * between onViewCreated and onDestroyView.
 */
package it.fenletec.gea5.activities.reading.navigation.geo;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import java.util.List;

import it.fenletec.gea5.R;
import it.fenletec.gea5.activities.reading.ReadingActivity;
import it.fenletec.gea5.adapter.LettureListAdapter;
import it.fenletec.gea5.common.AppContext;
import it.fenletec.gea5.common.reading.ReadingContext;
import it.fenletec.gea5.db.entities.ItemListRaggruppamenti;
import it.fenletec.gea5.db.entities.Lettura;

/**
 * A page of the readings pager: a list of groups (with their done, not done and impossible
 * counts) that narrows AppContext.Filters, or a list of readings that opens ReadingActivity.
 * Pages with readings (FragmentPageViewReadings) inflate activity_nav_list_user, the others activity_nav_list.
 */
public abstract class FragmentPageViewBase extends Fragment {
    /**
     * Non-null only while the view exists. Each reload path shown checks it, because
     * reloadFragment can also be reached from onActivityResult or from callbacks after the view is
     * gone.
     */
    protected ListView mListView;
    protected TextView mEmptyText;

    public abstract void reloadFragment();

    /** Layout of the page. */
    protected int getLayoutId() {
        return R.layout.activity_nav_list;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(getLayoutId(), container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mListView = view.findViewById(R.id.genericListView);
        mEmptyText = view.findViewById(R.id.noElementText);
        // The empty text takes the list's place whenever the adapter has no rows, for example when
        // the filters leave nothing.
        mListView.setEmptyView(mEmptyText);
        // The reload comes last: before the views are found, reloadFragment would return without
        // doing anything.
        reloadFragment();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Cleared so that later reloads, such as one from onActivityResult, stop at the null check
        // instead of touching a dead view.
        mListView = null;
        mEmptyText = null;
    }

    /** The filters changed (request 60001, forwarded by ViewPagerActivity): the page reloads. */
    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        reloadFragment();
    }

    // ---- groups ----

    protected void showGroups(List<ItemListRaggruppamenti> items) {
        if (mListView == null)
            return;
        // The listener closes over the same items list given to the adapter, so a row's position
        // is also its index in items.
        mListView.setAdapter(new GroupAdapter(requireContext(), items));
        mListView.setOnItemClickListener((parent, view, position, id) -> onGroupSelected(items.get(position)));
    }

    /** A group was tapped: the page narrows the filters and moves on. */
    protected void onGroupSelected(ItemListRaggruppamenti item) {
    }

    /** Moves the pager to the given page, adding it if needed. */
    protected void moveToPage(int page) {
        if (getActivity() instanceof ViewPagerActivity)
            ((ViewPagerActivity) getActivity()).setCurrentItem(page, true);
    }

    // ---- readings ----

    protected void showReadings(List<Lettura> letture) {
        if (mListView == null)
            return;
        ReadingContext.listReadings = letture;
        mListView.setAdapter(new LettureListAdapter(requireContext(), letture));
        mListView.setOnItemClickListener((parent, view, position, id) -> openReading(letture, position));
        // The saved position is restored only when it fits the new list. With 4 readings and a
        // saved position of 6, the list stays at its top; position 0 needs no call.
        if (ReadingContext.currentPosition > 0 && ReadingContext.currentPosition < letture.size())
            mListView.setSelection(ReadingContext.currentPosition);

        View root = getView();
        TextView done = root == null ? null : root.findViewById(R.id.reading_stat_done_value);
        TextView total = root == null ? null : root.findViewById(R.id.reading_stat_total_value);
        // Only layouts that have both counters fill them. Five readings, three of them with stato
        // "LET", show 3 done out of 5 total.
        if (done != null && total != null) {
            int count = 0;
            for (Lettura l : letture)
                if ("LET".equals(l.stato))
                    count++;
            done.setText(String.valueOf(count));
            total.setText(String.valueOf(letture.size()));
        }
    }

    /** True for the lists of search results. */
    protected boolean isSearchList() {
        return false;
    }

    /** Opens ReadingActivity on the reading at position, with the whole list to swipe through. */
    protected void openReading(List<Lettura> letture, int position) {
        // The list, the position and the current reading go into ReadingContext before the launch;
        // the intent itself carries only the position and two flags.
        ReadingContext.letture = letture;
        ReadingContext.currentPosition = position;
        ReadingContext.setCurrentLettura(letture.get(position));
        AppContext.Filters.lettura_id = letture.get(position).lettura_id;
        Intent intent = new Intent(getActivity(), ReadingActivity.class);
        intent.putExtra("POSITION_LIST", position);
        intent.putExtra("MODE_NAVIGATION", true);
        intent.putExtra("READING_SEARCH", isSearchList());
        // Inside ViewPagerActivity the launch goes through its launchPopUpAndRefreshViewPager;
        // under any other host the activity is started directly.
        if (getActivity() instanceof ViewPagerActivity)
            ((ViewPagerActivity) getActivity()).launchPopUpAndRefreshViewPager(intent);
        else
            startActivity(intent);
    }

    /** Text of the group's row. */
    protected String groupLabel(ItemListRaggruppamenti item) {
        return item.descrizione;
    }

    /** One row_address per group. */
    private class GroupAdapter extends ArrayAdapter<ItemListRaggruppamenti> {
        GroupAdapter(Context context, List<ItemListRaggruppamenti> items) {
            super(context, R.layout.row_address, items);
        }

        @NonNull
        @Override
        public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
            // Rows are recycled. Every field is set again below, and setText also resets
            // visibility, so a row that was hidden for a code "0" group shows its counts again
            // when it is reused for another group.
            View row = convertView != null ? convertView
                    : LayoutInflater.from(getContext()).inflate(R.layout.row_address, parent, false);
            ItemListRaggruppamenti item = getItem(position);
            setText(row, R.id.padre, item.padre);
            setText(row, R.id.figlio, groupLabel(item));
            setText(row, R.id.figlio_count, String.valueOf(item.totali));
            setText(row, R.id.stat_num_lette, String.valueOf(item.letture));
            // The untreated count is what remains of the total: 10 readings with 6 read and 1
            // impossible give 3.
            setText(row, R.id.stat_num_non_trattate, String.valueOf(item.totali - item.letture - item.impossibili));
            setText(row, R.id.stat_num_non_lette, String.valueOf(item.impossibili));
            setText(row, R.id.stat_acc_a_value, String.valueOf(item.letture_acc_a));
            setText(row, R.id.stat_acc_n_value, String.valueOf(item.letture_acc_n));
            setText(row, R.id.stat_acc_p_value, String.valueOf(item.letture_acc_p));
            // The "all" rows (code "0") carry no counts.
            if ("0".equals(item.codice)) {
                row.findViewById(R.id.figlio_count).setVisibility(View.GONE);
                row.findViewById(R.id.stat_num_lette).setVisibility(View.GONE);
                row.findViewById(R.id.stat_num_non_trattate).setVisibility(View.GONE);
                row.findViewById(R.id.stat_num_non_lette).setVisibility(View.GONE);
            }
            // The accuracy row shows only when at least one of the three accuracy counts is
            // positive.
            boolean acc = item.letture_acc_a + item.letture_acc_n + item.letture_acc_p > 0;
            row.findViewById(R.id.row_stat_acc).setVisibility(acc ? View.VISIBLE : View.GONE);
            return row;
        }

        private void setText(View row, int id, String text) {
            TextView view = row.findViewById(id);
            view.setText(text);
            // A null or empty text hides its view, so a group with no padre shows no parent line.
            view.setVisibility(text == null || text.isEmpty() ? View.GONE : View.VISIBLE);
        }
    }
}
