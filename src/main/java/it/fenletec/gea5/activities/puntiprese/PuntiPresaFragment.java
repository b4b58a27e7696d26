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
import it.fenletec.gea5.db.PreseDAO;
import it.fenletec.gea5.db.entities.ConfigurazioneCensimentoPrese;
import it.fenletec.gea5.db.entities.PuntoPresa;
import it.fenletec.gea5.utils.SharedPreferencesStorage;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The punti presa of the chosen configuration, filtered by the search text and sorted by the
 * saved "preseSortType". Tapping a row selects the presa; its edit button asks to modify it.
 */
public class PuntiPresaFragment extends Fragment {

    public interface OnListFragmentInteractionListener {
        void onSelected(PuntoPresa presa);

        void onRequestModification(PuntoPresa presa);
    }

    private ConfigurazioneCensimentoPrese configurazione;
    private SharedPreferencesStorage sharedPreferences;
    private String searchString;
    private OnListFragmentInteractionListener listener;
    private final List<PuntoPresa> items = new ArrayList<>();
    private Adapter adapter;
    private TextView emptyText;

    public static PuntiPresaFragment newInstance(ConfigurazioneCensimentoPrese configurazione, SharedPreferencesStorage sharedPreferences) {
        PuntiPresaFragment fragment = new PuntiPresaFragment();
        fragment.configurazione = configurazione;
        fragment.sharedPreferences = sharedPreferences;
        return fragment;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        if (context instanceof OnListFragmentInteractionListener)
            listener = (OnListFragmentInteractionListener) context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_puntopresa_list, container, false);
        emptyText = view.findViewById(R.id.noElementText);
        RecyclerView list = view.findViewById(R.id.list);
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
        items.clear();
        items.addAll(PreseDAO.getPuntiPresa(configurazione, searchString, sharedPreferences.get("preseSortType", 0)));
        adapter.notifyDataSetChanged();
        emptyText.setVisibility(items.isEmpty() ? View.VISIBLE : View.GONE);
    }

    private class Adapter extends RecyclerView.Adapter<Adapter.Holder> {

        private final SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.ITALY);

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
            return new Holder(LayoutInflater.from(parent.getContext()).inflate(R.layout.puntopresa_list_item, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull Holder holder, int position) {
            PuntoPresa presa = items.get(position);
            holder.title.setText(presa.punto_presa_id);
            holder.detail.setText(presa.data_ora != null ? dateFormat.format(presa.data_ora) : "");
            holder.itemView.setOnClickListener(v -> {
                if (listener != null)
                    listener.onSelected(presa);
            });
            holder.editButton.setOnClickListener(v -> {
                if (listener != null)
                    listener.onRequestModification(presa);
            });
        }

        @Override
        public int getItemCount() {
            return items.size();
        }
    }
}
