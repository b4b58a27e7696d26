/*
 * Pins down the persistence rules the DAOs depend on. These cover where row keys come from, how
 * server copies and repeated saves update existing rows, argument binding in a left join, count
 * and exists queries, rollback of a failing batch, null or empty results on no match, and
 * migration of an older database file. Rows come from the TestDevice builders, DbDaoTest.presa and
 * the local copy and fascetta helpers. The migration test replaces the database file, so it
 * disposes of the cache before deleting the file and initialises it again afterwards.
 */
package it.fenletec.gea5.db;

import static it.fenletec.gea5.db.DbDaoTest.presa;
import static it.fenletec.gea5.TestDevice.appalto;
import static it.fenletec.gea5.TestDevice.lettura;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.res.AssetManager;
import android.database.sqlite.SQLiteDatabase;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.Cache;
import com.activeandroid.query.Select;

import it.fenletec.gea5.db.entities.Fascetta;
import it.fenletec.gea5.db.entities.Lettura;
import it.fenletec.gea5.db.entities.PuntoPresa;
import it.fenletec.gea5.db.entities.Sniffer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** The rules of the ActiveAndroid replacement that the DAOs rest on. */
@RunWith(RobolectricTestRunner.class)
public class DbRulesTest {

    @Test
    public void aFieldMappedOnTheIdColumnIsTheRowKey() {
        appalto(10, 1, "G");
        lettura(4711, "ASS", 1, 1, 10);

        Lettura found = ReadingsDAO.getLetturaById(4711);

        // The row key equals lettura_id 4711, so the field mapped on the Id column is the key
        // rather than a generated number. The builder sets matricola to "M" plus the id.
        assertEquals(Long.valueOf(4711), found.getId());
        assertEquals("M4711", found.matricola);
        // A table keyed by Model's own column gets its key from the database.
        PuntoPresa presa = presa("P1", "E1");
        presa.save();
        assertNotNull(presa.getId());
    }

    @Test
    public void serverCopiesUpdateStoredReadingsButNotDoneOnes() {
        appalto(10, 1, "G");
        lettura(1, "ASS", 1, 1, 10);
        lettura(2, "LET", 2, 1, 10);

        // Both server copies arrive with stato ASS and matricola "server" plus the id.
        CommonsDAO.createOrUpdateLetture(Arrays.asList(copy(1, "server"), copy(2, "server")));

        // Still two rows, so each copy matched its stored reading instead of adding a new one.
        assertEquals(2, new Select().from(Lettura.class).count());
        // Reading 1 was not done, so the copy replaced it and it is now found by "server1".
        assertEquals("server", ReadingsDAO.getLetturaByMatricola("server1").utente);
        Lettura kept = new Select().from(Lettura.class).where("lettura_id = ?", 2).executeSingle();
        // Reading 2 was already LET, so the copy left its stato and matricola "M2" untouched.
        assertEquals("LET", kept.stato);
        assertEquals("M2", kept.matricola);
    }

    @Test
    public void savingAStoredPuntoAgainUpdatesItsRow() {
        CommonsDAO.createOrUpdatePuntiPresa(Arrays.asList(presa("P1", "E1")));
        // A new object with the same presa and erogazione ids stands for the same rows, with notes
        // changed on both levels.
        PuntoPresa changed = presa("P1", "E1");
        changed.note = "changed";
        changed.puntiErogazione.get(0).note = "changed too";

        CommonsDAO.createOrUpdatePuntiPresa(Arrays.asList(changed));

        // One row only: the second save updated P1 instead of inserting it again.
        assertEquals(1, new Select().from(PuntoPresa.class).count());
        assertEquals("changed", PreseDAO.getPuntoPresaById("P1").note);
        assertEquals("changed too", PreseDAO.getPuntoErogazioneById("E1").note);
    }

    @Test
    public void leftJoinsBindTheirArguments() {
        CommonsDAO.createOrUpdatePuntiPresa(Arrays.asList(presa("F1", "E1")));
        // Code F1 exists as type P and as type E, and a presa with id F1 is stored. Only the pair
        // F1/P is expected to be unavailable, so both join arguments must be bound for the result
        // to differ by type.
        fascetta(1, "P", "F1");
        fascetta(2, "P", "F2");
        fascetta(3, "E", "F1");

        assertFalse(PreseDAO.isFascettaAvailable("F1", "P"));
        assertTrue(PreseDAO.isFascettaAvailable("F2", "P"));
        assertTrue(PreseDAO.isFascettaAvailable("F1", "E"));
    }

    @Test
    public void countAndExistsFollowTheWhereClauses() {
        // Checked on an empty database first, so the exists query must answer false when nothing
        // matches.
        assertFalse(ReadingsDAO.hasLettureToUpload());
        lettura(1, "LET", 1, 1, 10);
        // Of the three readings, the test expects two to upload: the LET one and the ASS one with
        // an esito_contatto. The plain ASS reading is left out.
        Lettura visited = lettura(2, "ASS", 2, 1, 10);
        visited.esito_contatto = "X";
        visited.save();
        lettura(3, "ASS", 3, 1, 10);

        assertTrue(ReadingsDAO.hasLettureToUpload());
        assertEquals(2, StatisticsDAO.getLettureToUploadCount(false));
    }

    @Test
    public void aFailingBatchIsRolledBack() {
        PuntoPresa broken = presa("P2", "E2");
        // A null list makes the save throw part way through the batch, after P1 has already been
        // handled.
        broken.puntiErogazione = null;
        try {
            CommonsDAO.createOrUpdatePuntiPresa(Arrays.asList(presa("P1", "E1"), broken));
            fail("a presa without punti erogazione must fail the batch");
        } catch (NullPointerException expected) {
        }

        // Neither P1 nor its erogazione E1 remains, so the whole batch ran as one transaction and
        // was undone.
        assertEquals(0, new Select().from(PuntoPresa.class).count());
        assertNull(PreseDAO.getPuntoErogazioneById("E1"));
    }

    @Test
    public void noMatchGivesNullOrAnEmptyList() {
        // On an empty database, single lookups give null and list lookups give an empty list,
        // never null.
        assertNull(ReadingsDAO.getLetturaByMatricola("none"));
        assertNull(ReadingsDAO.getLetturaById(1));
        assertNull(CommonsDAO.getLetturista());
        assertTrue(CommonsDAO.getUndreadMessaggi().isEmpty());
        assertTrue(FiltersDAO.getEnte().isEmpty());
        assertTrue(CommonsDAO.getEncryptionKeys().isEmpty());
    }

    @Test
    public void aMigrationAddsAColumnToAnOlderDatabase() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The migration ships with the test: an extra asset path holding migrations/2.sql.
        File migrations = new File(app.getCacheDir(), "migrations.zip");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(migrations))) {
            zip.putNextEntry(new ZipEntry("assets/migrations/2.sql"));
            zip.write("ALTER TABLE sniffer ADD COLUMN man TEXT;\n".getBytes(StandardCharsets.UTF_8));
            zip.closeEntry();
        }
        // addAssetPath is called by reflection so the zip's assets folder joins the application's
        // assets, where the migration file is looked up.
        AssetManager.class.getMethod("addAssetPath", String.class).invoke(app.getAssets(), migrations.getPath());
        // Raising the declared database version to 2 makes initialisation see the file's version 1
        // as older and run migration 2.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.metaData.putInt("AA_DB_VERSION", 2);
        // A version 1 file whose sniffer table predates the column.
        Cache.dispose();
        File path = app.getDatabasePath("gea5.db");
        assertTrue(path.delete());
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(path, null);
        old.execSQL("CREATE TABLE sniffer (Id INTEGER PRIMARY KEY AUTOINCREMENT, radio TEXT, numero_terminale TEXT,"
                + " raw_message TEXT, matricola_radio TEXT, data_ora_rilevazione TEXT, inviato INTEGER)");
        old.execSQL("INSERT INTO sniffer (matricola_radio, inviato) VALUES ('OLD', 0)");
        old.setVersion(1);
        old.close();

        // Opening again runs migrations/2.sql on the version 1 file, which adds the man column.
        Cache.initialize(app);

        Sniffer frame = new Sniffer();
        frame.matricola_radio = "NEW";
        // This save only works once the man column exists.
        frame.man = "FEN";
        frame.save();
        assertEquals(2, SnifferDAO.getSnifferToSend().size());
        assertEquals("NEW", ((Sniffer) new Select().from(Sniffer.class).where("man = ?", "FEN").executeSingle()).matricola_radio);
        assertEquals(2, ActiveAndroid.getDatabase().getVersion());
        // Tables the older file lacked are created too.
        appalto(10, 1, "G");
        lettura(1, "ASS", 1, 1, 10);
        assertNotNull(ReadingsDAO.getLetturaByMatricola("M1"));
    }

    private static Lettura copy(int id, String utente) {
        Lettura lettura = new Lettura();
        lettura.lettura_id = id;
        lettura.stato = "ASS";
        lettura.utente = utente;
        // The matricola becomes the user plus the id, for example "server1" for id 1.
        lettura.matricola = utente + id;
        lettura.appalto_id = 10;
        return lettura;
    }

    private static void fascetta(int id, String tipo, String codice) {
        Fascetta fascetta = new Fascetta();
        fascetta.fascetta_id = id;
        fascetta.tipo = tipo;
        fascetta.codice = codice;
        fascetta.save();
    }
}
