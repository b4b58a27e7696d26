/*
 * A shared list screen: a subclass supplies the query (load), the row texts (title, detail) and
 * how to forward a tap to its listener type L, while this class owns the RecyclerView, the item
 * list and the empty-state text. refresh is the single reload path: it runs on onResume and
 * whenever the configuration or the search text changes, replaces the items with load() and
 * redraws. The listener is taken from the host context in onAttach and dropped in onDetach, and
 * the row click handlers read it when tapped.
 */
package it.fenletec.gea5.activities.puntiprese;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import it.fenletec.gea5.R;
import it.fenletec.gea5.db.entities.ConfigurazioneCensimentoPrese;
import it.fenletec.gea5.utils.SharedPreferencesStorage;

import java.util.ArrayList;
import java.util.List;

/**
 * A list page of PuntiPagerActivity: the items that load() gives for the chosen configuration and
 * search text, a row each (title, detail, edit button). Tapping a row selects the item, its edit
 * button asks to modify it; both go to the activity when it is a listener of type L.
 */
public abstract class PuntiListFragment<T, L> extends Fragment {

    /**
     * Package-private so the subclasses' newInstance methods can set them; refresh does nothing
     * while configurazione is null.
     */
    ConfigurazioneCensimentoPrese configurazione;
    SharedPreferencesStorage sharedPreferences;
    /**
     * Null until setSearchString is called; load receives it as it is.
     */
    String searchString;
    /**
     * Checks the host at runtime in onAttach, since the type L is erased.
     */
    private final Class<L> listenerType;
    private final int listLayout;
    private final int itemLayout;
    /**
     * Null when the host does not implement L, or after detach; taps are then ignored.
     */
    private L listener;
    /**
     * The adapter's backing list; refresh refills this same instance.
     */
    private final List<T> items = new ArrayList<>();
    private Adapter adapter;
    private TextView emptyText;

    PuntiListFragment(Class<L> listenerType, int listLayout, int itemLayout) {
        this.listenerType = listenerType;
        this.listLayout = listLayout;
        this.itemLayout = itemLayout;
    }

    /** The items to show now. */
    abstract List<T> load();

    abstract String title(T item);

    abstract String detail(T item);

    abstract void select(L listener, T item);

    abstract void requestModification(L listener, T item);

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // A host that is not an L is accepted; the list then only shows the items.
        if (listenerType.isInstance(context))
            listener = listenerType.cast(context);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Clearing it keeps taps that arrive after detach from reaching the detached activity.
        listener = null;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(listLayout, container, false);
        emptyText = view.findViewById(R.id.noElementText);
        RecyclerView list = view.findViewById(R.id.list);
        // A new adapter per view reads the same items list, so items loaded for an earlier view
        // show until the next refresh.
        list.setLayoutManager(new LinearLayoutManager(getContext()));
        adapter = new Adapter();
        list.setAdapter(adapter);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Back from the edit screens the list shows what was saved there.
        refresh();
    }

    public void setConfigurazione(ConfigurazioneCensimentoPrese configurazione) {
        this.configurazione = configurazione;
        refresh();
    }

    public void setSearchString(String search) {
        this.searchString = search;
        refresh();
    }

    public void refresh() {
        // Until the view exists there is nothing to show; onResume loads the list.
        if (adapter == null || configurazione == null)
            return;
        // load() runs on the calling thread, and its result replaces the whole list;
        // notifyDataSetChanged redraws every row because no finer change is tracked.
        items.clear();
        items.addAll(load());
        adapter.notifyDataSetChanged();
        // With zero items the noElementText view is shown instead.
        emptyText.setVisibility(items.isEmpty() ? View.VISIBLE : View.GONE);
    }

    private class Adapter extends RecyclerView.Adapter<Adapter.Holder> {

        class Holder extends RecyclerView.ViewHolder {
            final TextView title;
            final TextView detail;
            final View editButton;

            Holder(View view) {
                super(view);
                title = view.findViewById(R.id.title);
                detail = view.findViewById(R.id.textView1);
                editButton = view.findViewById(R.id.editButton);
            }
        }

        @NonNull
        @Override
        public Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new Holder(LayoutInflater.from(parent.getContext()).inflate(itemLayout, parent, false));
        }

        /**
         * Click handlers are set on every bind, so a recycled row always forwards the item it now
         * shows.
         */
        @Override
        public void onBindViewHolder(@NonNull Holder holder, int position) {
            T item = items.get(position);
            holder.title.setText(title(item));
            holder.detail.setText(detail(item));
            holder.itemView.setOnClickListener(v -> {
                // listener is read when the tap happens, not at bind time, so a detach in between
                // drops the tap.
                if (listener != null)
                    select(listener, item);
            });
            holder.editButton.setOnClickListener(v -> {
                if (listener != null)
                    requestModification(listener, item);
            });
        }

        @Override
        public int getItemCount() {
            return items.size();
        }
    }
}
