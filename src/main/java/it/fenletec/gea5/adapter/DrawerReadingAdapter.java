/*
 * Binds the readings drawer in a RecyclerView: one header row, then one row per title, with
 * icons[k] going with titles[k]. Taps on the header button and on the rows report their adapter
 * position through OnItemSelectedListener. The header's spinner reports a change of navigation
 * mode through onSpinnerSelected. The public counters and the mode are read each time the header
 * is bound.
 */
package it.fenletec.gea5.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import it.fenletec.gea5.R;

/**
 * The readings drawer: position 0 is the header (readings done and to do, navigation mode
 * spinner), position k the row of titles[k - 1].
 */
public class DrawerReadingAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public interface OnItemSelectedListener {
        void onItemSelected(View view, int position);

        void onSpinnerSelected(View view, int position, String selected);
    }

    private static final int TYPE_HEADER = 0;
    private static final int TYPE_ITEM = 1;
    /** Navigation mode of each spinner entry: single, multi, map, route. */
    private static final int[] SPINNER_MODES = {0, 1, 4, 2};

    /**
     * Shown as set; a new value appears on screen only when the header is bound again.
     */
    public int mReadingTodo;
    public int mReadingDone;
    /** ReadingContext.readingModeType of the pager. */
    public int mReadingNavigationSelected;

    private final Context context;
    private final int[] titles;
    private final int[] icons;
    private final List<String> specialItems;
    private OnItemSelectedListener listener;

    /**
     * lettureEffettuate feeds the done counter and lettureDaEffettuare the to-do counter; icons
     * must hold at least as many entries as titles.
     */
    public DrawerReadingAdapter(Context context, int[] titles, int[] icons, List<String> specialItems, int lettureEffettuate, int lettureDaEffettuare) {
        this.context = context;
        this.titles = titles;
        this.icons = icons;
        this.specialItems = specialItems;
        this.mReadingDone = lettureEffettuate;
        this.mReadingTodo = lettureDaEffettuare;
    }

    public void setOnItemClickListener(OnItemSelectedListener listener) {
        this.listener = listener;
    }

    @Override
    public int getItemViewType(int position) {
        return position == 0 ? TYPE_HEADER : TYPE_ITEM;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        int layout = viewType == TYPE_HEADER ? R.layout.drawer_header_view : R.layout.drawer_item_row;
        View view = LayoutInflater.from(parent.getContext()).inflate(layout, parent, false);
        // Empty holder: each bind looks up the views by id on itemView.
        return new RecyclerView.ViewHolder(view) {
        };
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        View view = holder.itemView;
        if (position == 0) {
            ((TextView) view.findViewById(R.id.drawer_header_text_first_value)).setText(String.valueOf(mReadingDone));
            ((TextView) view.findViewById(R.id.drawer_header_text_second_value)).setText(String.valueOf(mReadingTodo));
            // The header button is reported as position 0, the header's own position.
            view.findViewById(R.id.drawer_header_button).setOnClickListener(v -> itemSelected(v, 0));
            bindSpinner(view.findViewById(R.id.drawer_spinner_navigation));
        } else {
            ((TextView) view.findViewById(R.id.drawerRowText)).setText(titles[position - 1]);
            ((ImageView) view.findViewById(R.id.drawerRowIcon)).setImageResource(icons[position - 1]);
            // The position is read at click time, not at bind time, so it stays current after
            // items move.
            view.setOnClickListener(v -> itemSelected(v, holder.getAdapterPosition()));
        }
    }

    /**
     * The spinner shows the pager's mode. Only a choice of another mode reaches the listener, so
     * showing the current one does not rebuild the pager.
     */
    private void bindSpinner(Spinner spinner) {
        // The old listener is removed first, so setting the adapter and the selection during a
        // rebind cannot reach it.
        spinner.setOnItemSelectedListener(null);
        ArrayAdapter<String> adapter = new ArrayAdapter<>(context, R.layout.spinner_item_nav, specialItems);
        spinner.setAdapter(adapter);
        // Mode 4 (map), for example, selects entry 2; passing false avoids animating the change.
        spinner.setSelection(spinnerIndexOf(mReadingNavigationSelected), false);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The spinner can report the entry it already shows, for instance after a rebind;
                // a choice that matches the current mode is ignored.
                if (position == spinnerIndexOf(mReadingNavigationSelected))
                    return;
                // The mode is updated before the listener runs, so the listener already sees the
                // new mode: choosing entry 3 sets mode 2.
                mReadingNavigationSelected = SPINNER_MODES[position];
                if (listener != null)
                    listener.onSpinnerSelected(view, position, specialItems.get(position));
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    private int spinnerIndexOf(int mode) {
        // Only entries present both in SPINNER_MODES and in specialItems count. With two spinner
        // items, mode 4 finds no match and falls back to entry 0, as any unknown mode does.
        for (int i = 0; i < SPINNER_MODES.length && i < specialItems.size(); i++)
            if (SPINNER_MODES[i] == mode)
                return i;
        return 0;
    }

    private void itemSelected(View view, int position) {
        if (listener != null)
            listener.onItemSelected(view, position);
    }

    @Override
    public int getItemCount() {
        // The extra row is the header.
        return titles.length + 1;
    }
}
