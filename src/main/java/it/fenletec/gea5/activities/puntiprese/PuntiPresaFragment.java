/*
 * Fills PuntiListFragment with punti presa: load queries by configuration, search text and the
 * saved sort type, title shows the presa id and detail its timestamp. Taps go to the host activity
 * when it implements OnListFragmentInteractionListener.
 */
package it.fenletec.gea5.activities.puntiprese;

import it.fenletec.gea5.R;
import it.fenletec.gea5.db.PreseDAO;
import it.fenletec.gea5.db.entities.ConfigurazioneCensimentoPrese;
import it.fenletec.gea5.db.entities.PuntoPresa;
import it.fenletec.gea5.utils.SharedPreferencesStorage;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

/**
 * The punti presa of the chosen configuration, filtered by the search text and sorted by the
 * saved "preseSortType". Tapping a row selects the presa; its edit button asks to modify it.
 */
public class PuntiPresaFragment extends PuntiListFragment<PuntoPresa, PuntiPresaFragment.OnListFragmentInteractionListener> {

    public interface OnListFragmentInteractionListener {
        void onSelected(PuntoPresa presa);

        void onRequestModification(PuntoPresa presa);
    }

    /**
     * A per-instance formatter giving day/month/year and 24-hour time; SimpleDateFormat keeps
     * mutable state, and here it is used only while rows are bound.
     */
    private final SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.ITALY);

    public PuntiPresaFragment() {
        super(OnListFragmentInteractionListener.class, R.layout.fragment_puntopresa_list, R.layout.puntopresa_list_item);
    }

    public static PuntiPresaFragment newInstance(ConfigurazioneCensimentoPrese configurazione, SharedPreferencesStorage sharedPreferences) {
        PuntiPresaFragment fragment = new PuntiPresaFragment();
        fragment.configurazione = configurazione;
        fragment.sharedPreferences = sharedPreferences;
        return fragment;
    }

    @Override
    List<PuntoPresa> load() {
        // The sort type falls back to 0 when "preseSortType" was never saved.
        return PreseDAO.getPuntiPresa(configurazione, searchString, sharedPreferences.get("preseSortType", 0));
    }

    @Override
    String title(PuntoPresa presa) {
        return presa.punto_presa_id;
    }

    @Override
    String detail(PuntoPresa presa) {
        // A presa without data_ora shows an empty detail line.
        return presa.data_ora != null ? dateFormat.format(presa.data_ora) : "";
    }

    @Override
    void select(OnListFragmentInteractionListener listener, PuntoPresa presa) {
        listener.onSelected(presa);
    }

    @Override
    void requestModification(OnListFragmentInteractionListener listener, PuntoPresa presa) {
        listener.onRequestModification(presa);
    }
}
