package it.fenletec.gea5.common.reading;

import java.io.Serializable;

/**
 * Values typed in the reading search: each non-empty one narrows the search list
 * (ReadingsDAO.createFromSearchReading).
 */
public class ReadingSearchParams implements Serializable {
    public String nominativo;
    public String codiceUtente;
    public String pdr;
    public String matricola;
    public String progressiveOrder;
}
