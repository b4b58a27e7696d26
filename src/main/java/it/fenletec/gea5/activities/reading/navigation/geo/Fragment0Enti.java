/*
 * Lists the enti that match AppContext.Filters. On a tap it stores the chosen ente's id and name
 * in both Filters and OldFilters, then moves the pager to page 2.
 */
package it.fenletec.gea5.activities.reading.navigation.geo;

import it.fenletec.gea5.common.AppContext;
import it.fenletec.gea5.db.ReadingsDAO;
import it.fenletec.gea5.db.entities.ItemListRaggruppamenti;

/** Page 1: the enti; a tap narrows the readings to one ente. */
public class Fragment0Enti extends FragmentPageViewBase {

    @Override
    public void reloadFragment() {
        if (mListView == null)
            return;
        showGroups(ReadingsDAO.getEnti(AppContext.Filters));
    }

    @Override
    protected void onGroupSelected(ItemListRaggruppamenti item) {
        // Code "0" is "all the enti".
        int enteId = Integer.parseInt(item.codice);
        // Code "12" stores 12 and its description. Code "0", or any code not above zero, stores 0
        // and an empty name, so no ente name stays set; codice must parse as a decimal integer.
        String ente = enteId > 0 ? item.descrizione : "";
        AppContext.Filters.enteId = enteId;
        AppContext.OldFilters.enteId = enteId;
        AppContext.Filters.ente = ente;
        AppContext.OldFilters.ente = ente;
        moveToPage(2);
    }
}
