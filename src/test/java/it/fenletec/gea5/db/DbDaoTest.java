/*
 * Checks one main job of each data-access class against the database the Robolectric application
 * builds. Each test seeds rows through the shared TestDevice builders or the local helpers, calls
 * one DAO, and checks the size, order and fields of what comes back. The presa helper only builds
 * objects and does not save them; it is package-visible so DbRulesTest can reuse it. Tests that
 * change static settings in AppContext reset them in finally blocks, so the change cannot reach
 * other tests even when an assertion fails.
 */
package it.fenletec.gea5.db;

import static it.fenletec.gea5.TestDevice.appalto;
import static it.fenletec.gea5.TestDevice.ente;
import static it.fenletec.gea5.TestDevice.lettura;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.activeandroid.query.Select;

import it.fenletec.gea5.common.AppContext;
import it.fenletec.gea5.db.entities.Appalto;
import it.fenletec.gea5.db.entities.Attivita;
import it.fenletec.gea5.db.entities.ConfigurazioneCensimentoPrese;
import it.fenletec.gea5.db.entities.Dispositivo;
import it.fenletec.gea5.db.entities.Lettura;
import it.fenletec.gea5.db.entities.Letturista;
import it.fenletec.gea5.db.entities.ListboxItemWrapper;
import it.fenletec.gea5.db.entities.PuntoErogazione;
import it.fenletec.gea5.db.entities.PuntoPresa;
import it.fenletec.gea5.db.entities.RadioDato;
import it.fenletec.gea5.db.entities.Sniffer;
import it.fenletec.gea5.model.DisplayConfiguration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/** One test per DAO's main job, on the database the app's Application creates. */
@RunWith(RobolectricTestRunner.class)
public class DbDaoTest {

    @Test
    public void readingsDaoListsDoneReadingsInOrderAndCountsThem() {
        ente(1, "ACQUE");
        appalto(10, 1, "G");
        // The done list is expected as id 2 then id 1. That follows the third builder argument (1
        // before 2), not the id.
        Lettura located = lettura(1, "LET", 2, 1, 10);
        // Only reading 1 gets coordinates. The map queries below depend on this.
        located.latitudine = "45.1";
        located.longitudine = "9.2";
        located.flag_fuori_giro = 1;
        located.save();
        Lettura second = lettura(2, "LET", 1, 1, 10);
        second.flag_fuori_giro = 1;
        second.save();
        // An ASS reading and an SPE reading stay out of the done list, which is why its expected
        // size is 2.
        lettura(3, "ASS", 3, 1, 10);
        lettura(4, "SPE", 4, 1, 10);

        List<Lettura> done = ReadingsDAO.getListaLetture(true, false);

        assertEquals(2, done.size());
        assertEquals(2, done.get(0).lettura_id);
        assertEquals(1, done.get(1).lettura_id);
        assertEquals("ACQUE", done.get(0).ente_descrizione);
        // Both LET readings are done, but only the located one counts for the map, so the count is
        // 1.
        assertEquals(1, ReadingsDAO.getCountMapReadingsDone());
        // No RadioDato rows exist in this test, so no reading can be in alarm.
        assertEquals(0, ReadingsDAO.getCountMapReadingsWithAlarm());
        // The out-of-plan filter narrows the map's own query: only the located reading.
        try {
            AppContext.Filters.showOutOfPlan = true;
            assertEquals(1, ReadingsDAO.getMapReadings().size());
        } finally {
            AppContext.Filters.clearAll();
        }
    }

    @Test
    public void commonsDaoFindsDeviceLetturistaAndAppaltoConfiguration() {
        Dispositivo device = new Dispositivo();
        device.dispositivo_id = 7;
        device.uid = "UUID-1";
        device.rest_server = "http://127.0.0.1:8080/";
        // The device is stored under id 7 and looked up below by its uid, not by that id.
        CommonsDAO.createOrUpdateDispositivo(device);
        Letturista letturista = new Letturista();
        letturista.dispositivo_id = 7;
        letturista.letturista_numero = 12;
        CommonsDAO.saveOrUpdateLetturista(letturista);
        // The appalto is saved by the builder, changed, then saved again. The lookups below only
        // see the label and display configuration if the second save updates the same row.
        Appalto appalto = appalto(10, 1, "G");
        appalto.pdr_alternative_label = "POD";
        appalto.configurazione_visualizzazione_lista = new DisplayConfiguration();
        appalto.configurazione_visualizzazione_lista.title = new DisplayConfiguration.Row();
        appalto.configurazione_visualizzazione_lista.title.label = "Mat:";
        appalto.save();

        assertEquals("http://127.0.0.1:8080/", CommonsDAO.getDispositivoById("UUID-1").rest_server);
        assertEquals(12, CommonsDAO.getLetturista().letturista_numero);
        // This lookup is by appalto id 10, while the next one goes by ente id 1, the ente the
        // appalto was built with.
        assertEquals("POD", CommonsDAO.getPDRLabelByAppaltoId(10));
        assertEquals("Mat:", CommonsDAO.getAppaltoByEnteId(1).configurazione_visualizzazione_lista.title.label);
    }

    @Test
    public void preseDaoListsThePuntiOfAConfiguration() {
        CommonsDAO.createOrUpdatePuntiPresa(Collections.singletonList(presa("P12", "E1")));
        // The configuration is never saved. Only its ente_id and fornitura matter, and they match
        // the 1 and "G" that presa sets.
        ConfigurazioneCensimentoPrese config = new ConfigurazioneCensimentoPrese();
        config.ente_id = 1;
        config.fornitura = "G";

        // The search text "12" is part of the id P12, so the single stored presa matches.
        List<PuntoPresa> prese = PreseDAO.getPuntiPresa(config, "12", 0);
        // A null search text still returns the one erogazione belonging to the configuration's
        // presa.
        List<PuntoErogazione> erogazioni = PreseDAO.getPuntiErogazione(config, null, 0);

        assertEquals(1, prese.size());
        assertEquals("P12", prese.get(0).punto_presa_id);
        assertEquals(1, erogazioni.size());
        assertEquals("E1", erogazioni.get(0).punto_erogazione_id);
        assertEquals("P12", erogazioni.get(0).punto_presa_id);
    }

    @Test
    public void filtersDaoCountsReadingsPerEnte() {
        ente(1, "ACQUE");
        ente(2, "GAS");
        // Two ASS readings belong to ente 1 and one to ente 2. That gives the expected per-ente
        // counts of 2 and 1, with ente 1 listed first and its id returned as the string "1".
        lettura(1, "ASS", 1, 1, 10);
        lettura(2, "ASS", 2, 1, 10);
        lettura(3, "ASS", 3, 2, 10);

        List<ListboxItemWrapper> enti = FiltersDAO.getEnte();

        assertEquals(2, enti.size());
        assertEquals("1", enti.get(0).getId());
        assertEquals("ACQUE", enti.get(0).getDescription());
        assertEquals(2, enti.get(0).getCountRows());
        assertEquals(1, enti.get(1).getCountRows());
    }

    @Test
    public void statisticsDaoCountsReadingsAndAlarms() {
        // Only reading 1 carries a radio serial. The test expects "walkby" to select that reading
        // and "manual" to select the other LET reading.
        Lettura walkBy = lettura(1, "LET", 1, 1, 10);
        walkBy.matricola_radio = "R1";
        walkBy.save();
        lettura(2, "LET", 2, 1, 10);
        lettura(3, "ASS", 3, 1, 10);
        // Three radio data rows across two radios: R1 with ERROR_FLAGS 1 and STATUS 0, and R2 with
        // STATUS 5. The test expects 2 meters in alert.
        radioDato("R1", "ERROR_FLAGS", "1");
        radioDato("R1", "STATUS", "0");
        radioDato("R2", "STATUS", "5");

        assertEquals(2, StatisticsDAO.getLettureCount("LET", null, null, null, null, null, null));
        assertEquals(1, StatisticsDAO.getLettureCount("LET", null, null, null, null, null, "walkby"));
        assertEquals(1, StatisticsDAO.getLettureCount(null, "LET", null, null, null, null, "manual"));
        assertEquals(2, StatisticsDAO.getAlertMetersNr());
    }

    @Test
    public void attivitaDaoFindsNewestActivityAndSentOnesBeforeADate() {
        // The old activity is at 1000 ms and already sent. The new one is at 2000 ms and unsent.
        attivita("old", new Date(1000L), true);
        attivita("new", new Date(2000L), false);

        // Both activities share entity id "5". The newest by data_ora wins.
        assertEquals("new", AttivitaDAO.getLastByEntity(Lettura.class, "5").act_value);
        assertEquals("old", AttivitaDAO.getByEntityAndName(Lettura.class, "5", "old").act_value);
        // With a cutoff of 1500 ms, only the 1000 ms activity is older.
        assertEquals(1, AttivitaDAO.getOlderThan(new Date(1500L)).size());
        assertEquals("new", AttivitaDAO.getToSend().get(0).act_value);
    }

    @Test
    public void snifferDaoCountsFramesAndDropsOnesPastRetention() {
        // Today's timestamp is stored in the same dd/MM/yyyy-HH:mm:ss text form the sniffer rows
        // use.
        String now = new SimpleDateFormat("dd/MM/yyyy-HH:mm:ss").format(new Date());
        sniffer("A", now, 0);
        sniffer("A", now, 0);
        sniffer("B", now, 1);
        sniffer("A", "31/12/2020-10:00:00", 0);

        // The three unsent frames count whatever their date: the two from today plus the one from
        // 2020. The sent B frame is left out.
        assertEquals(3, SnifferDAO.getSnifferToSend().size());
        // All three unsent frames come from radio A, so there is one device id to send.
        assertEquals(1, SnifferDAO.getSnifferDeviceIdToSend().size());
        assertEquals(3, SnifferDAO.getSnifferTotalToday().size());
        // Today has frames from A and B, so there are two distinct devices.
        assertEquals(2, SnifferDAO.getSnifferDeviceIdTotalToday().size());
        try {
            AppContext.FirebaseSettings.snifferRetentionDays = 30;
            AppContext.FirebaseSettings.snifferMaxMessages = 3;
            // A 30-day retention removes the 2020 frame, which leaves 3 rows. That equals the
            // maximum of 3, so the limit counts as reached.
            SnifferDAO.deleteOldMessages();
            assertEquals(3, new Select().from(Sniffer.class).count());
            assertNull(new Select().from(Sniffer.class).where("data_ora_rilevazione = ?", "31/12/2020-10:00:00").executeSingle());
            assertTrue(Sniffer.isLimitReached());
        } finally {
            AppContext.FirebaseSettings.snifferRetentionDays = 0;
            AppContext.FirebaseSettings.snifferMaxMessages = 0;
        }
    }

    /**
     * Builds an unsaved presa with one erogazione that points back through punto_presa_id. Ente 1
     * and fornitura "G" match the configuration used in preseDaoListsThePuntiOfAConfiguration.
     */
    static PuntoPresa presa(String id, String erogazioneId) {
        PuntoPresa presa = new PuntoPresa();
        presa.punto_presa_id = id;
        presa.ente_id = 1;
        presa.fornitura = "G";
        presa.data_ora = new Date();
        PuntoErogazione erogazione = new PuntoErogazione();
        erogazione.punto_erogazione_id = erogazioneId;
        erogazione.punto_presa_id = id;
        erogazione.data_ora = new Date();
        presa.puntiErogazione.add(erogazione);
        return presa;
    }

    private static void radioDato(String matricola, String chiave, String valore) {
        RadioDato dato = new RadioDato();
        dato.matricola_radio = matricola;
        dato.chiave = chiave;
        dato.valore = valore;
        dato.fabbricante = "FEN";
        dato.dataora_rilevazione = "01/01/2024-10:00:00";
        // Joining key and value gives each row in these tests its own uuid, for example "STATUS0"
        // and "STATUS5".
        dato.uuid = chiave + valore;
        dato.save();
    }

    private static void attivita(String name, Date dataOra, boolean inviato) {
        Attivita attivita = new Attivita();
        attivita.act_name = name;
        // The value repeats the name, so tests can read the name back through act_value.
        attivita.act_value = name;
        attivita.act_type = "T";
        attivita.uuid = name;
        attivita.entita_id = "5";
        attivita.entita_tipo = "letture";
        attivita.data_ora = dataOra;
        attivita.inviato = inviato;
        attivita.save();
    }

    /**
     * The date is passed in already formatted as text, so a test can store frames far in the past.
     */
    private static void sniffer(String matricola, String dataOra, int inviato) {
        Sniffer frame = new Sniffer();
        frame.matricola_radio = matricola;
        frame.raw_message = "2C44";
        frame.data_ora_rilevazione = dataOra;
        frame.inviato = inviato;
        frame.save();
    }
}
