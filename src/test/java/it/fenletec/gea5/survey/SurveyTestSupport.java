/*
 * Builds database fixtures and view helpers for the survey tests under Robolectric. data() sets
 * the AppContext globals, then saves the ente, form 5, configuration 1, the prese and the
 * erogazione through presa() and erogazione(), and returns the configuration. The view helpers
 * chain together: fragment() finds a fragment in an activity, list() runs pending main-looper work
 * and lays out that fragment's list, and title() reads the text of one laid-out row.
 */
package it.fenletec.gea5.survey;

import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import it.fenletec.gea5.R;
import it.fenletec.gea5.TestDevice;
import it.fenletec.gea5.common.AppContext;
import it.fenletec.gea5.common.GPSHelper;
import it.fenletec.gea5.db.entities.ConfigurazioneCensimentoPrese;
import it.fenletec.gea5.db.entities.Dispositivo;
import it.fenletec.gea5.db.entities.Form;
import it.fenletec.gea5.db.entities.Letturista;
import it.fenletec.gea5.db.entities.PuntoErogazione;
import it.fenletec.gea5.db.entities.PuntoPresa;

import org.robolectric.RuntimeEnvironment;

import java.util.Date;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

/**
 * Ente 1 with an active water configuration (no generated codes, one photo per presa, form 5 for
 * prese with a required "materiale" and an optional integer "profondita"); prese PP100, PP200,
 * PP300, and erogazione PE1 under PP100.
 */
final class SurveyTestSupport {
    /**
     * Saved as the config_xml of form 5 in data(), so tests can rely on exactly one required
     * string field and one optional int field.
     */
    static final String FORM_XML = "<form>"
            + "<field name=\"materiale\" label=\"Materiale\" type=\"string\" required=\"true\"/>"
            + "<field name=\"profondita\" label=\"Profondità\" type=\"int\"/>"
            + "</form>";

    private SurveyTestSupport() {
    }

    static ConfigurazioneCensimentoPrese data() {
        AppContext.Dispositivo = new Dispositivo();
        AppContext.Letturista = new Letturista();
        AppContext.Letturista.letturista_numero = 7;
        AppContext.gpsHelper = new GPSHelper(RuntimeEnvironment.getApplication(), null);

        TestDevice.ente(1, "ACQUA SPA");

        Form form = new Form();
        form.form_id = 5;
        form.config_xml = FORM_XML;
        form.save();

        ConfigurazioneCensimentoPrese config = new ConfigurazioneCensimentoPrese();
        config.configurazione_id = 1;
        config.ente_id = 1;
        config.fornitura = "A";
        config.campo_collegamento = "matricola";
        config.foto_punto_presa = 1;
        config.attiva = true;
        config.punto_presa_form_id = 5;
        config.save();

        presa("PP100");
        presa("PP200");
        presa("PP300");
        erogazione("PE1", "PP100");
        return config;
    }

    /**
     * Each presa gets ente 1 and fornitura "A", matching configuration 1, and the current time.
     */
    static PuntoPresa presa(String id) {
        PuntoPresa p = new PuntoPresa();
        p.punto_presa_id = id;
        p.ente_id = 1;
        p.fornitura = "A";
        p.data_ora = new Date();
        p.save();
        return p;
    }

    static PuntoErogazione erogazione(String id, String presaId) {
        PuntoErogazione e = new PuntoErogazione();
        e.punto_erogazione_id = id;
        e.punto_presa_id = presaId;
        e.data_ora = new Date();
        e.save();
        return e;
    }

    /**
     * Searches only the fragments of the activity's support fragment manager, not child fragments;
     * an AssertionError fails the test when none matches.
     */
    static <T extends Fragment> T fragment(FragmentActivity activity, Class<T> type) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments())
            if (type.isInstance(f))
                return type.cast(f);
        throw new AssertionError("no " + type.getSimpleName());
    }

    static RecyclerView list(Fragment fragment) {
        // Runs posted main-looper work, such as pending fragment transactions and adapter updates,
        // before the view is read.
        shadowOf(getMainLooper()).idle();
        RecyclerView list = fragment.getView().findViewById(R.id.list);
        // Robolectric does not lay out views by itself; without this 480x800 pass the RecyclerView
        // binds no rows and view holder lookups give null.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        return list;
    }

    /**
     * Needs list() first; a position outside the 800-pixel laid-out area has no view holder and
     * throws NullPointerException.
     */
    static String title(RecyclerView list, int position) {
        return ((android.widget.TextView) list.findViewHolderForAdapterPosition(position).itemView
                .findViewById(R.id.title)).getText().toString();
    }
}
