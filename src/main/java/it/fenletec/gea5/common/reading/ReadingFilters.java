/*
 * Holds the filter state of the reading lists as public mutable fields that the screens set
 * directly. clearAll gives every field the value of a new instance. isFilterEnabled reports
 * whether any filters-screen value narrows the lists, and toString gives a short summary of
 * navigation, sort and that flag. clearAll does not touch searchParams.
 */
package it.fenletec.gea5.common.reading;

import java.util.Date;
import java.util.List;

import it.fenletec.gea5.db.entities.CaricoTerminale;

/**
 * Filters of the reading lists: the navigation choices (lavorazione, ente, comune, indirizzo,
 * civico, zona), the values set in the filters screen and the sort order.
 */
public class ReadingFilters {
    // navigation
    public int progressivo;
    public int sequenza;
    public int lettura_id;
    public int enteId;
    /**
     * Navigation strings start as "" rather than null, and clearAll puts "" back.
     */
    public String ente = "";
    public String zona = "";
    public String localita = "";
    public String comune = "";
    public String indirizzo = "";
    public String civico = "";

    // value lists (null = not set)
    public List<String> enteIds;
    public List<String> fornituraIds;
    public List<String> periodicitaIds;
    public List<String> accessibilitaIds;
    public List<String> localitaIds;
    public List<String> indirizzoIds;

    // toggles
    public boolean includiAccessibili;
    public boolean mostraNonTrattati;
    public boolean showSostituzioni;
    public boolean showFirstReadingDone;
    public boolean showOutOfPlan;
    public boolean showAppointments;
    public boolean showRadioCode;
    public boolean showNoRadioCode;
    public boolean showOnlyRead;
    public boolean civiciPari;
    public boolean civiciDispari;
    public boolean avvisiRilasciati;
    public boolean avvisiDaRilasciare;
    public boolean avvisiWithoutDate;
    public boolean oldestReading;

    /**
     * Counts as a filter only when it is not empty; isFilterEnabled never reads mTimeEnd.
     */
    public String mDateEnd;
    public String mTimeEnd;
    public Date avvisoDate;
    public CaricoTerminale caricoTerminale;

    /**
     * Sort and paging are zero after clearAll, and none of them affects isFilterEnabled.
     */
    public int sortType;
    public int limitCount;
    public int limitOffset;

    /**
     * Created with the instance; clearAll keeps the same object and its values.
     */
    public ReadingSearchParams searchParams = new ReadingSearchParams();

    /** Clears every filter: navigation, filters screen values and sort order. */
    public void clearAll() {
        // Navigation defaults come from a fresh instance, so they always match the field
        // initializers. A field added to the class is not reset unless it is also listed here.
        ReadingFilters empty = new ReadingFilters();
        progressivo = empty.progressivo;
        sequenza = empty.sequenza;
        lettura_id = empty.lettura_id;
        enteId = empty.enteId;
        ente = empty.ente;
        zona = empty.zona;
        localita = empty.localita;
        comune = empty.comune;
        indirizzo = empty.indirizzo;
        civico = empty.civico;
        // The lists go back to null, their "not set" state. Only the references change, so lists
        // the caller still holds are left as they are.
        enteIds = null;
        fornituraIds = null;
        periodicitaIds = null;
        accessibilitaIds = null;
        localitaIds = null;
        indirizzoIds = null;
        includiAccessibili = false;
        mostraNonTrattati = false;
        showSostituzioni = false;
        showFirstReadingDone = false;
        showOutOfPlan = false;
        showAppointments = false;
        showRadioCode = false;
        showNoRadioCode = false;
        showOnlyRead = false;
        civiciPari = false;
        civiciDispari = false;
        avvisiRilasciati = false;
        avvisiDaRilasciare = false;
        avvisiWithoutDate = false;
        oldestReading = false;
        mDateEnd = null;
        mTimeEnd = null;
        avvisoDate = null;
        caricoTerminale = null;
        sortType = 0;
        limitCount = 0;
        limitOffset = 0;
    }

    /** True while any value of the filters screen narrows the lists. */
    public boolean isFilterEnabled() {
        // Navigation, sort and paging fields are not counted. An empty list counts the same as
        // null. For example, with enteIds = [], mDateEnd = "" and every toggle false, the result
        // is false.
        return notEmpty(enteIds) || notEmpty(fornituraIds) || notEmpty(periodicitaIds)
                || notEmpty(accessibilitaIds) || notEmpty(localitaIds) || notEmpty(indirizzoIds)
                || includiAccessibili || mostraNonTrattati || showSostituzioni || showFirstReadingDone
                || showOutOfPlan || showAppointments || showRadioCode || showNoRadioCode || showOnlyRead
                || civiciPari || civiciDispari || avvisiRilasciati || avvisiDaRilasciare
                || oldestReading || avvisoDate != null || caricoTerminale != null
                || (mDateEnd != null && !mDateEnd.isEmpty());
    }

    private static boolean notEmpty(List<String> list) {
        return list != null && !list.isEmpty();
    }

    @Override
    public String toString() {
        // Lists and toggles are not printed one by one; only the isFilterEnabled result stands for
        // them.
        return "ReadingFilters{progressivo=" + progressivo + ", enteId=" + enteId + ", ente=" + ente
                + ", zona=" + zona + ", localita=" + localita + ", comune=" + comune
                + ", indirizzo=" + indirizzo + ", civico=" + civico + ", sortType=" + sortType
                + ", filterEnabled=" + isFilterEnabled() + "}";
    }
}
