/*
 * Builds the shared fixture for the editor tests, and offers helpers that open the reading screen
 * and answer spinners and dialogs. data resets the static ReadingContext, the AppContext filters
 * and the device state, then writes the contract, configuration, segnalazioni and readings.
 * letture loads readings 1 to 3 into ReadingContext.letture, and readingActivity calls it before
 * opening ReadingActivity at a list position. data must run first, since the other helpers look
 * the readings up by id.
 */
package it.fenletec.gea5.editor;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import it.fenletec.gea5.TestDevice;
import it.fenletec.gea5.activities.reading.ReadingActivity;
import it.fenletec.gea5.common.AppContext;
import it.fenletec.gea5.common.reading.ReadingContext;
import it.fenletec.gea5.db.ReadingsDAO;
import it.fenletec.gea5.db.entities.Appalto;
import it.fenletec.gea5.db.entities.Configurazione;
import it.fenletec.gea5.db.entities.Dispositivo;
import it.fenletec.gea5.db.entities.Lettura;
import it.fenletec.gea5.db.entities.LetturaRilevazione;
import it.fenletec.gea5.db.entities.Letturista;
import it.fenletec.gea5.db.entities.Segnalazione;

import static it.fenletec.gea5.TestDevice.idle;

/**
 * Ente 1 with appalto 1 (water) and its reading configuration (value, segnalazione, new serial);
 * readings 1..3 to do, each with one rilevazione whose previous reading is 100 and whose limits are
 * 100..200 (2 and 3 are sub-meters of 1); segnalazioni "10" (meter not reachable, no value) and
 * "20" (broken seal, with value).
 */
final class EditorTestSupport {
    /**
     * Minimal configuration: a value field, a segnalazione spinner bound to segn1 and a text field
     * bound to matricola_nuova. Tests may insert more elements before its closing tag.
     */
    static final String CONFIG_XML = "<ReadingConfig>"
            + "<Lettura Label=\"Lettura\"/>"
            + "<Segnalazioni Label=\"Segnalazione\" FieldName=\"segn1\"/>"
            + "<Censimento Label=\"Matricola nuova\" FieldName=\"matricola_nuova\"/>"
            + "</ReadingConfig>";
    /**
     * Button ids for clickDialog: the platform's positive and negative dialog buttons.
     */
    static final int YES = DialogInterface.BUTTON_POSITIVE;
    static final int NO = DialogInterface.BUTTON_NEGATIVE;

    private EditorTestSupport() {
    }

    static Appalto data() {
        // The static context is cleared first, so no state from an earlier test carries into this
        // one.
        ReadingContext.clear();
        AppContext.Filters.clearAll();
        AppContext.gpsHelper = null;
        // A device at sede 1 and letturista number 7. The segnalazioni are written for sede 1, and
        // a saved reading records 7 as its terminale.
        AppContext.Dispositivo = new Dispositivo();
        AppContext.Dispositivo.sede_id = 1;
        AppContext.Letturista = new Letturista();
        AppContext.Letturista.letturista_numero = 7;

        TestDevice.ente(1, "ACQUA SPA");
        Appalto appalto = TestDevice.appalto(1, 1, "A");
        Configurazione config = new Configurazione();
        config.configurazione_id = 1;
        config.ente_id = 1;
        config.appalto_id = 1;
        config.lavorazione_id = 1;
        config.config_xml = CONFIG_XML;
        config.save();

        // Code 10 has flag_non_lettura 1 and is accepted with no value; code 20 has flag_lettura 1
        // and is refused with no value.
        segnalazione("10", "Contatore non raggiungibile", 0, 1);
        segnalazione("20", "Sigillo rotto", 1, 0);
        for (int id = 1; id <= 3; id++)
            lettura(id);
        return appalto;
    }

    static void segnalazione(String codice, String descrizione, int flagLettura, int flagNonLettura) {
        Segnalazione s = new Segnalazione();
        // The id is the code parsed as a number, so a code that is not a number throws
        // NumberFormatException.
        s.segnalazione_id = Integer.parseInt(codice);
        s.ente_id = 1;
        s.sede_id = 1;
        s.codice = codice;
        s.descrizione = descrizione;
        s.flag_lettura = flagLettura;
        s.flag_non_lettura = flagNonLettura;
        s.A = 1;
        s.save();
    }

    private static void lettura(int id) {
        Lettura l = new Lettura();
        l.lettura_id = id;
        l.ente_id = 1;
        l.appalto_id = 1;
        l.lavorazione_id = 1;
        l.stato = "CAR";
        l.fornitura = "A";
        l.acc = "A";
        l.utente = "Utente " + id;
        l.indirizzo = "VIA ROMA";
        l.civico = String.valueOf(id);
        l.matricola = "M00" + id;
        // Readings 2 and 3 name reading 1's serial M001 as their parent meter, which makes them
        // its sub-meters.
        l.matricola_contatore_padre = id == 1 ? null : "M001";
        l.sequenza = id;
        l.save();
        LetturaRilevazione r = TestDevice.rilevazione(id, id, null);
        // Previous reading 100 with limits 100..200: a typed 150 is in range, while 500 is over
        // the maximum.
        r.lettura_precedente_ditta = "100";
        r.limite_minimo = "100";
        r.limite_massimo = "200";
        r.lunghezza_max = 5;
        r.save();
    }

    /** The readings as the list hands them to the reading screen. */
    static List<Lettura> letture() {
        List<Lettura> letture = new ArrayList<>();
        for (int id = 1; id <= 3; id++)
            letture.add(ReadingsDAO.getLetturaById(id));
        // Stored in ReadingContext, where the screens look up a reading by its index; index = id -
        // 1, so index 0 is reading 1.
        ReadingContext.letture = letture;
        return letture;
    }

    static ReadingActivity readingActivity(int position) {
        letture();
        // POSITION_LIST is the index into ReadingContext.letture, so position 0 opens reading 1.
        Intent intent = new Intent().putExtra("POSITION_LIST", position);
        ReadingActivity activity = Robolectric.buildActivity(ReadingActivity.class, intent).setup().get();
        idle();
        return activity;
    }

    /** Selects the item of the spinner whose text starts with prefix. */
    static void select(Spinner spinner, String prefix) {
        // Matches on the start of each item's text, so a code such as 20 finds its entry; the
        // first matching item wins.
        for (int i = 0; i < spinner.getCount(); i++)
            if (spinner.getItemAtPosition(i).toString().startsWith(prefix)) {
                spinner.setSelection(i);
                // Idling lets any posted selection callback run before the caller goes on.
                idle();
                return;
            }
        // Fails the test when no item matches, instead of leaving the current selection in place.
        throw new AssertionError("no item " + prefix);
    }

    /** The message of the dialog shown last, or null. */
    static String dialogMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A dismissed latest dialog counts as none, so a check made after the dialog closed gets
        // null.
        if (dialog == null || !dialog.isShowing())
            return null;
        TextView message = dialog.findViewById(android.R.id.message);
        return message == null ? null : message.getText().toString();
    }

    static void clickDialog(int which) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The latest dialog may be an AndroidX or a platform AlertDialog; each needs its own cast
        // to reach getButton.
        if (dialog instanceof AlertDialog)
            ((AlertDialog) dialog).getButton(which).performClick();
        else
            ((android.app.AlertDialog) dialog).getButton(which).performClick();
        idle();
    }
}
