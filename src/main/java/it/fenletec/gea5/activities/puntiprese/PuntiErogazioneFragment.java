/*
 * Lists punti erogazione on top of PuntiListFragment, switching its source between one presa and
 * the whole configuration. request stores the presa and reloads; load picks the query from that
 * state, and title and detail format each row. Taps go to the hosting activity when it implements
 * OnListFragmentInteractionListener.
 */
package it.fenletec.gea5.activities.puntiprese;

import it.fenletec.gea5.R;
import it.fenletec.gea5.db.PreseDAO;
import it.fenletec.gea5.db.entities.ConfigurazioneCensimentoPrese;
import it.fenletec.gea5.db.entities.PuntoErogazione;
import it.fenletec.gea5.db.entities.PuntoPresa;
import it.fenletec.gea5.utils.SharedPreferencesStorage;

import java.util.List;

/**
 * The punti erogazione of the requested presa or, with none requested, of the whole
 * configuration; filtered by the search text. A row's edit button asks to modify it.
 */
public class PuntiErogazioneFragment extends PuntiListFragment<PuntoErogazione, PuntiErogazioneFragment.OnListFragmentInteractionListener> {

    /**
     * The host activity implements this to receive row taps and edit-button taps.
     */
    public interface OnListFragmentInteractionListener {
        void onSelected(PuntoErogazione erogazione);

        void onRequestModification(PuntoErogazione erogazione);
    }

    /**
     * Null means the configuration-wide list.
     */
    private PuntoPresa requested;

    public PuntiErogazioneFragment() {
        super(OnListFragmentInteractionListener.class, R.layout.fragment_puntoerogazione_list, R.layout.puntoerogazione_list_item);
    }

    /**
     * The configuration and preferences are set on the fields directly rather than through
     * arguments.
     */
    public static PuntiErogazioneFragment newInstance(ConfigurazioneCensimentoPrese configurazione, SharedPreferencesStorage sharedPreferences) {
        PuntiErogazioneFragment fragment = new PuntiErogazioneFragment();
        fragment.configurazione = configurazione;
        fragment.sharedPreferences = sharedPreferences;
        return fragment;
    }

    /**
     * Shows only the punti erogazione of this presa; null goes back to the whole configuration.
     */
    public void request(PuntoPresa presa) {
        this.requested = presa;
        // refresh does nothing until the view and the configuration exist, so a presa requested
        // earlier takes effect on the next onResume.
        refresh();
    }

    public PuntoPresa getRequested() {
        return requested;
    }

    @Override
    List<PuntoErogazione> load() {
        // Only the configuration-wide query uses the saved "preseSortType" (0 when unset); the
        // per-presa query passes false instead.
        if (requested != null)
            return PreseDAO.getPuntiErogazioneByPresaId(requested.punto_presa_id, searchString, false);
        return PreseDAO.getPuntiErogazione(configurazione, searchString, sharedPreferences.get("preseSortType", 0));
    }

    @Override
    String title(PuntoErogazione erogazione) {
        return erogazione.punto_erogazione_id;
    }

    @Override
    String detail(PuntoErogazione erogazione) {
        // Presa id 12 with campo_collegato A gives "12 - A"; without campo_collegato it gives just
        // "12".
        return erogazione.campo_collegato != null
                ? erogazione.punto_presa_id + " - " + erogazione.campo_collegato
                : erogazione.punto_presa_id;
    }

    @Override
    void select(OnListFragmentInteractionListener listener, PuntoErogazione erogazione) {
        listener.onSelected(erogazione);
    }

    @Override
    void requestModification(OnListFragmentInteractionListener listener, PuntoErogazione erogazione) {
        listener.onRequestModification(erogazione);
    }
}
