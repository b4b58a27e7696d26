package it.fenletec.gea5.common.reading;

import java.util.List;

import it.fenletec.gea5.db.ReadingsDAO;
import it.fenletec.gea5.db.entities.Catalogo;
import it.fenletec.gea5.db.entities.Locazione;

/**
 * The catalogue and location lists the reading screens show in their combos, per ente.
 */
public class ReadingDataCache {

    public static List<Catalogo> getCataloghiForSpinner(int enteId, String campo) {
        return ReadingsDAO.getCataloghiForSpinner(enteId, campo);
    }

    /** Locations of the ente for the given accessibility (posizione), plus those valid for all ("*"). */
    public static List<Locazione> getLocazioniForSpinner(int enteId, String posizione) {
        return ReadingsDAO.getLocazioniForSpinner(enteId, posizione);
    }
}
