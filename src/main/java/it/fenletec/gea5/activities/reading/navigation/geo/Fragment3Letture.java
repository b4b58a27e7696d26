package it.fenletec.gea5.activities.reading.navigation.geo;

import java.util.List;

import it.fenletec.gea5.db.ReadingsDAO;
import it.fenletec.gea5.db.entities.Lettura;

/** Last page of the multi-level and route modes: the readings left by the filters. */
public class Fragment3Letture extends FragmentPageViewReadings {

    @Override
    protected List<Lettura> loadReadings() {
        return ReadingsDAO.getListaLetture();
    }
}
