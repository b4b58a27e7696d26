/*
 * Shows the routes that match AppContext.Filters as groups. A tap writes the route's code into the
 * zona of both Filters and OldFilters and moves the pager to page 3, where the readings of that
 * zone are listed.
 */
package it.fenletec.gea5.activities.reading.mode_route;

import it.fenletec.gea5.common.AppContext;
import it.fenletec.gea5.db.ReadingsDAO;
import it.fenletec.gea5.db.entities.ItemListRaggruppamenti;
import it.fenletec.gea5.activities.reading.navigation.geo.FragmentPageViewBase;

/** Page 2 (route): the zone (giri); a tap narrows the readings to one. */
public class RouteFragment extends FragmentPageViewBase {

    @Override
    public void reloadFragment() {
        if (mListView == null)
            return;
        showGroups(ReadingsDAO.getRoutes(AppContext.Filters));
    }

    @Override
    protected void onGroupSelected(ItemListRaggruppamenti item) {
        AppContext.Filters.zona = item.codice;
        AppContext.OldFilters.zona = item.codice;
        moveToPage(3);
    }
}
