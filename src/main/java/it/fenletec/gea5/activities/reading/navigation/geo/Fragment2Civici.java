package it.fenletec.gea5.activities.reading.navigation.geo;

import it.fenletec.gea5.common.AppContext;
import it.fenletec.gea5.db.ReadingsDAO;
import it.fenletec.gea5.db.entities.ItemListRaggruppamenti;

/** Page 4 (multi-level, appalti with flag_sezione_civici): the house numbers; a tap narrows the readings to one. */
public class Fragment2Civici extends FragmentPageViewBase {

    @Override
    public void reloadFragment() {
        if (mListView == null)
            return;
        showGroups(ReadingsDAO.getCivici(AppContext.Filters));
    }

    @Override
    protected void onGroupSelected(ItemListRaggruppamenti item) {
        AppContext.Filters.civico = item.descrizione;
        AppContext.OldFilters.civico = item.descrizione;
        moveToPage(5);
    }
}
