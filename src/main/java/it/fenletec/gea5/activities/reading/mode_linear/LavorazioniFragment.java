/*
 * First pager page: lists the lavorazioni from ReadingsDAO under the current filters. A selection
 * writes its code as progressivo into both AppContext.Filters and OldFilters, then moves to page
 * 1.
 */
package it.fenletec.gea5.activities.reading.mode_linear;

import it.fenletec.gea5.common.AppContext;
import it.fenletec.gea5.db.ReadingsDAO;
import it.fenletec.gea5.db.entities.ItemListRaggruppamenti;
import it.fenletec.gea5.activities.reading.navigation.geo.FragmentPageViewBase;

/** Page 0: the lavorazioni (work orders); a tap narrows the readings to one (progressivo). */
public class LavorazioniFragment extends FragmentPageViewBase {

    @Override
    public void reloadFragment() {
        // Before the view exists there is no list to fill.
        if (mListView == null)
            return;
        showGroups(ReadingsDAO.getLavorazioni(AppContext.Filters));
    }

    @Override
    protected void onGroupSelected(ItemListRaggruppamenti item) {
        // Code "0" is "all the lavorazioni".
        int progressivo;
        // A code that is not numeric falls back to 0, the same value as the "all" entry.
        try {
            progressivo = Integer.parseInt(item.codice);
        } catch (NumberFormatException e) {
            progressivo = 0;
        }
        // Filters and OldFilters get the same value.
        AppContext.Filters.progressivo = progressivo;
        AppContext.OldFilters.progressivo = progressivo;
        moveToPage(1);
    }
}
