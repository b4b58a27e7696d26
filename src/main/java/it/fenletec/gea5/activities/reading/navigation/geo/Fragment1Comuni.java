package it.fenletec.gea5.activities.reading.navigation.geo;

import it.fenletec.gea5.common.AppContext;
import it.fenletec.gea5.db.ReadingsDAO;
import it.fenletec.gea5.db.entities.ItemListRaggruppamenti;

/** Page 2 (multi-level): the comuni and their localita; a tap narrows the readings to one. */
public class Fragment1Comuni extends FragmentPageViewBase {
    /** The comune, followed by the localita when it differs. */
    @Override
    protected String groupLabel(ItemListRaggruppamenti item) {
        if (item.descrizione == null || item.descrizione.isEmpty() || item.descrizione.equals(item.comune))
            return item.comune;
        return item.comune + " - " + item.descrizione;
    }

    @Override
    public void reloadFragment() {
        if (mListView == null)
            return;
        showGroups(ReadingsDAO.getComuni(AppContext.Filters));
    }

    @Override
    protected void onGroupSelected(ItemListRaggruppamenti item) {
        AppContext.Filters.comune = item.comune;
        AppContext.OldFilters.comune = item.comune;
        String localita = item.descrizione == null ? "" : item.descrizione;
        AppContext.Filters.localita = localita;
        AppContext.OldFilters.localita = localita;
        moveToPage(3);
    }
}
