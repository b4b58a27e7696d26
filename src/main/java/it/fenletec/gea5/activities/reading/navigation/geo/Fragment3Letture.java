package it.fenletec.gea5.activities.reading.navigation.geo;

import it.fenletec.gea5.R;
import it.fenletec.gea5.db.ReadingsDAO;

/** Last page of the multi-level and route modes: the readings left by the filters. */
public class Fragment3Letture extends FragmentPageViewBase {

    @Override
    protected int getLayoutId() {
        return R.layout.activity_nav_list_user;
    }

    @Override
    public void reloadFragment() {
        if (mListView == null)
            return;
        showReadings(ReadingsDAO.getListaLetture());
    }
}
