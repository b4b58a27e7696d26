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
import it.fenletec.gea5.db.entities.PuntoErogazione;
import it.fenletec.gea5.db.entities.PuntoPresa;
import it.fenletec.gea5.utils.SharedPreferencesStorage;

import java.util.ArrayList;
import java.util.List;

/**
 * The punti erogazione of the requested presa or, with none requested, of the whole
 * configuration; filtered by the search text. A row's edit button asks to modify it.
 */
public class PuntiErogazioneFragment extends Fragment {

    public interface OnListFragmentInteractionListener {
        void onSelected(PuntoErogazione erogazione);

        void onRequestModification(PuntoErogazione erogazione);
    }

    private ConfigurazioneCensimentoPrese configurazione;
    private SharedPreferencesStorage sharedPreferences;
    private String searchString;
    private PuntoPresa requested;
    private OnListFragmentInteractionListener listener;
    private final List<PuntoErogazione> items = new ArrayList<>();
    private Adapter adapter;
    private TextView emptyText;

    public static PuntiErogazioneFragment newInstance(ConfigurazioneCensimentoPrese configurazione, SharedPreferencesStorage sharedPreferences) {
        PuntiErogazioneFragment fragment = new PuntiErogazioneFragment();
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
        View view = inflater.inflate(R.layout.fragment_puntoerogazione_list, container, false);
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

    /**
     * Shows only the punti erogazione of this presa; null goes back to the whole configuration.
     */
    public void request(PuntoPresa presa) {
        this.requested = presa;
        refresh();
    }

    public PuntoPresa getRequested() {
        return requested;
    }

    public void refresh() {
        if (adapter == null || configurazione == null)
            return;
        items.clear();
        if (requested != null)
            items.addAll(PreseDAO.getPuntiErogazioneByPresaId(requested.punto_presa_id, searchString, false));
        else
            items.addAll(PreseDAO.getPuntiErogazione(configurazione, searchString, sharedPreferences.get("preseSortType", 0)));
        adapter.notifyDataSetChanged();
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
            return new Holder(LayoutInflater.from(parent.getContext()).inflate(R.layout.puntoerogazione_list_item, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull Holder holder, int position) {
            PuntoErogazione erogazione = items.get(position);
            holder.title.setText(erogazione.punto_erogazione_id);
            holder.detail.setText(erogazione.campo_collegato != null
                    ? erogazione.punto_presa_id + " - " + erogazione.campo_collegato
                    : erogazione.punto_presa_id);
            holder.itemView.setOnClickListener(v -> {
                if (listener != null)
                    listener.onSelected(erogazione);
            });
            holder.editButton.setOnClickListener(v -> {
                if (listener != null)
                    listener.onRequestModification(erogazione);
            });
        }

        @Override
        public int getItemCount() {
            return items.size();
        }
    }
}
