/*
 * Seeds a fixed set of enti, appalti, lavorazioni and readings through the entities' save methods,
 * after wiping the static filter, search and reading state. It also gives the tests small helpers
 * to open the pager, switch navigation mode, and read or tap the rows of a list. Each helper that
 * acts on the UI idles afterwards, so pages and lists are settled before the caller asserts. Rows
 * are built from the adapter without a recycled view, so reading them does not depend on what is
 * on screen.
 */
package it.fenletec.gea5.nav;

import android.app.Activity;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;

import it.fenletec.gea5.R;
import it.fenletec.gea5.TestDevice;
import it.fenletec.gea5.activities.reading.navigation.geo.ViewPagerActivity;
import it.fenletec.gea5.common.AppContext;
import it.fenletec.gea5.common.reading.ReadingContext;
import it.fenletec.gea5.common.reading.ReadingSearchParams;
import it.fenletec.gea5.db.entities.Appalto;
import it.fenletec.gea5.db.entities.Lavorazione;
import it.fenletec.gea5.db.entities.Lettura;

import static it.fenletec.gea5.TestDevice.idle;
import static it.fenletec.gea5.TestDevice.text;

/**
 * Readings of two enti, two comuni and several streets, and helpers to read the pager's pages.
 * Ente 1 (ACQUA SPA, lavorazione 10): ROMA VIA APPIA 1 done, VIA APPIA 3 to do, VIA CASSIA 10
 * impossible, MILANO VIA DANTE 5 to do. Ente 2 (GAS SPA, lavorazione 20): ROMA VIA APPIA 7 to do.
 */
final class NavTestSupport {
    private NavTestSupport() {
    }

    /**
     * Resets both filter sets, the search params and ReadingContext before inserting, so filters
     * or a current reading from an earlier test don't carry over. Callers run it before opening
     * any screen.
     */
    static void readings() {
        AppContext.Filters.clearAll();
        AppContext.OldFilters.clearAll();
        AppContext.Filters.searchParams = new ReadingSearchParams();
        ReadingContext.clear();
        ente(1, "ACQUA SPA", 10, "Giugno");
        ente(2, "GAS SPA", 20, "Luglio");
        // Arguments are id, ente, progressivo, comune, street, number, stato, eseguita, customer,
        // serial, customer code, sequenza and zona. LET with E counts as done, LET with N as
        // impossible, and CAR as not done, which gives the first ente its counts of 4/1/2/1.
        lettura(1, 1, 10, "ROMA", "VIA APPIA", "1", "LET", "E", "Rossi Mario", "A1001", 501, 1, 1);
        lettura(2, 1, 10, "ROMA", "VIA APPIA", "3", "CAR", "", "Bianchi Anna", "A1002", 502, 2, 1);
        lettura(3, 1, 10, "ROMA", "VIA CASSIA", "10", "LET", "N", "Verdi Luca", "A1003", 503, 3, 2);
        lettura(4, 1, 10, "MILANO", "VIA DANTE", "5", "CAR", "", "Neri Paolo", "B2001", 504, 4, 2);
        lettura(5, 2, 20, "ROMA", "VIA APPIA", "7", "CAR", "", "Gialli Sara", "G3001", 505, 1, 3);
    }

    /**
     * Each ente gets an appalto and a lavorazione with the ente's own id, so ids 1 and 2 line up
     * across the three tables.
     */
    private static void ente(int id, String name, int progressivo, String lavorazione) {
        TestDevice.ente(id, name);
        Appalto appalto = TestDevice.appalto(id, id, "ACQUA");
        appalto.navigation_route = 1;
        appalto.save();
        Lavorazione lav = new Lavorazione();
        lav.lavorazione_id = id;
        lav.lavorazione_ente = id;
        lav.lavorazione_nome = lavorazione;
        // The same progressivo, 10 or 20, is given to every lettura of this ente.
        lav.lavorazione_progressivo = progressivo;
        lav.save();
    }

    private static void lettura(int id, int ente, int progressivo, String comune, String indirizzo, String civico,
                                String stato, String eseguita, String utente, String matricola, long codiceUtente,
                                int sequenza, int zona) {
        Lettura l = new Lettura();
        l.lettura_id = id;
        l.ente_id = ente;
        // The appalto and lavorazione ids are taken from the ente id, matching what ente()
        // created.
        l.appalto_id = ente;
        l.lavorazione_id = ente;
        l.progressivo = progressivo;
        l.comune = comune;
        l.indirizzo = indirizzo;
        l.civico = civico;
        l.stato = stato;
        l.lettura_eseguita = eseguita;
        l.utente = utente;
        l.matricola = matricola;
        l.codice_utente = codiceUtente;
        // Derived values: customer code 505 gives PDR505, and id 3 gives ordine_utenti 103. The
        // search tests look these up.
        l.pdr = "PDR" + codiceUtente;
        l.sequenza = sequenza;
        l.ordine_utenti = 100 + id;
        l.zona = zona;
        l.save();
    }

    /** The readings pager, started as the main menu starts it. */
    static ViewPagerActivity pager() {
        // setup() takes the activity through creation to a resumed, visible state. Idling then
        // lets its pages fill their lists.
        ViewPagerActivity activity = Robolectric.buildActivity(ViewPagerActivity.class).setup().get();
        idle();
        return activity;
    }

    /** Chooses a navigation mode in the drawer's spinner (0 single, 1 multi, 2 map, 3 route). */
    static void mode(Activity activity, int index) {
        Spinner spinner = activity.findViewById(R.id.drawer_spinner_navigation);
        // The idle lets whatever the selection triggers run before the caller reads the list.
        spinner.setSelection(index);
        idle();
    }

    /** The list of the pager's current page. */
    static ListView currentList(Activity activity) {
        ViewPager pager = activity.findViewById(R.id.viewPagerContent);
        // Asks the adapter for the fragment at the current position and takes its list.
        // requireView throws if that fragment has no view.
        Fragment page = ((FragmentStatePagerAdapter) pager.getAdapter()).getItem(pager.getCurrentItem());
        return page.requireView().findViewById(R.id.genericListView);
    }

    /** Group rows as "label total/done/not done/impossible". */
    static List<String> groups(ListView list) {
        List<String> rows = new ArrayList<>();
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            View row = adapter.getView(i, null, list);
            String text = text(row, R.id.figlio);
            // Counts are appended only when the count view is visible, so rows such as 'all
            // lavorazioni' come back as the bare label.
            if (row.findViewById(R.id.figlio_count).getVisibility() == View.VISIBLE)
                text += " " + text(row, R.id.figlio_count) + "/" + text(row, R.id.stat_num_lette) + "/"
                        + text(row, R.id.stat_num_non_trattate) + "/" + text(row, R.id.stat_num_non_lette);
            rows.add(text);
        }
        return rows;
    }

    /** Reading rows as their customer names. */
    static List<String> readings(ListView list) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            rows.add(text(list.getAdapter().getView(i, null, list), R.id.letturaTitolo));
        return rows;
    }

    /** Taps the row whose group label or customer is text. */
    static void tap(ListView list, String text) {
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            View row = adapter.getView(i, null, list);
            // Group rows carry figlio and reading rows carry letturaTitolo. Only the label is
            // compared, so callers pass 'ROMA', not 'ROMA 3/1/1/1'.
            TextView label = row.findViewById(R.id.figlio);
            if (label == null)
                label = row.findViewById(R.id.letturaTitolo);
            if (text.equals(label.getText().toString())) {
                // Only the first matching row is tapped; the idle lets its effects finish before
                // the caller goes on.
                list.performItemClick(row, i, adapter.getItemId(i));
                idle();
                return;
            }
        }
        // Reached when no row matched: the test fails and names the missing label.
        throw new AssertionError("no row " + text);
    }
}
