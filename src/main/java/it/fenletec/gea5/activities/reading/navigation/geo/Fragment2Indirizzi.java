/*
 * Lists the streets left by AppContext.Filters; a tap copies the street's description into the
 * indirizzo of Filters and OldFilters and moves the pager to page 4.
 */
package it.fenletec.gea5.activities.reading.navigation.geo;

import it.fenletec.gea5.common.AppContext;
import it.fenletec.gea5.db.ReadingsDAO;
import it.fenletec.gea5.db.entities.ItemListRaggruppamenti;

/** Page 3 (multi-level): the streets; a tap narrows the readings to one. */
public class Fragment2Indirizzi extends FragmentPageViewBase {
    /**
     * Plain factory: the page takes no arguments and reads what it shows from AppContext.Filters
     * when it reloads.
     */
    public static Fragment2Indirizzi newInstance() {
        return new Fragment2Indirizzi();
    }

    @Override
    public void reloadFragment() {
        if (mListView == null)
            return;
        showGroups(ReadingsDAO.getIndirizzi(AppContext.Filters));
    }

    @Override
    protected void onGroupSelected(ItemListRaggruppamenti item) {
        AppContext.Filters.indirizzo = item.descrizione;
        AppContext.OldFilters.indirizzo = item.descrizione;
        moveToPage(4);
    }
}
