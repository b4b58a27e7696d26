package it.fenletec.gea5.rest;

import android.content.Context;

import com.google.gson.JsonParser;

import it.fenletec.gea5.TestDevice;
import it.fenletec.gea5.common.AppContext;
import it.fenletec.gea5.db.CommonsDAO;
import it.fenletec.gea5.db.entities.Messaggio;
import it.fenletec.gea5.rest.tasks.AbortedTask;
import it.fenletec.gea5.rest.tasks.LettureTask;
import it.fenletec.gea5.rest.tasks.MessaggiTask;
import it.fenletec.gea5.rest.tasks.NumeroTerminaleTask;
import it.fenletec.gea5.rest.tasks.RegisterTask;
import it.fenletec.gea5.rest.tasks.status.FailedStatus;
import it.fenletec.gea5.rest.tasks.status.SuccessfulStatus;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.Date;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The rules of the sync tasks: what is uploaded, what a download replaces.
 */
@RunWith(RobolectricTestRunner.class)
public class RestTasksTest {

    /**
     * A fresh copy of the sample data for each test keeps the edits one test makes to server.data
     * away from the others.
     */
    @Rule
    public TestDevice.Server server = new TestDevice.Server();

    private Context context;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        RestTestSupport.activatedDevice(server.url());
    }

    @Test
    public void onlyReadingsSendsTheDoneReadingsAndMarksThemSent() throws Exception {
        // Reading 101 has a value and flag "E"; reading 102 has "N" and no value, so only 101 is
        // expected on the server as sent.
        RestTestSupport.lettura(101, "LET", "E", "1234");
        RestTestSupport.lettura(102, "LET", "N", "");

        // With both flags false, only 101 is marked "SPE", on both sides; 102 stays "LET" locally
        // and keeps "ASS" on the server.
        assertTrue(RestTestSupport.run(new RegisterTask(context, "letture-upload", "", false, false)) instanceof SuccessfulStatus);

        assertEquals("SPE", RestTestSupport.stored(server.data, "letture", 101).get("stato").getAsString());
        assertEquals("ASS", RestTestSupport.stored(server.data, "letture", 102).get("stato").getAsString());
        assertEquals("SPE", RestTestSupport.stato(101));
        assertEquals("LET", RestTestSupport.stato(102));
    }

    @Test
    public void resendSendsTheReadingsAlreadySent() throws Exception {
        RestTestSupport.lettura(105, "SPE", "E", "77");
        RestTestSupport.lettura(106, "LET", "E", "88");

        // With both flags true, 105, already "SPE", is sent again, while 106, still "LET", is
        // neither sent nor changed.
        RestTestSupport.run(new RegisterTask(context, "letture-upload", "", true, true));

        assertEquals("77", RestTestSupport.storedValue(server.data, 105));
        assertNull(RestTestSupport.stored(server.data, "letture", 106));
        assertEquals("LET", RestTestSupport.stato(106));
    }

    @Test
    public void syncDownloadLeavesOutSentReadingsAndRestoreBringsThem() throws Exception {
        File letture = new File(server.data, "letture.json");
        // Only the first match, reading 103, is rewritten from "ASS" to "SPE"; the rest of the
        // file stays as it was.
        Files.writeString(letture.toPath(), Files.readString(letture.toPath())
                .replaceFirst("\"id\": 103, (.*)\"stato\": \"ASS\"", "\"id\": 103, $1\"stato\": \"SPE\""));

        // With the flag false, the download leaves out 103 now that it is "SPE", while 101 arrives
        // as "ASS"; with the flag true, 103 comes back.
        RestTestSupport.run(new LettureTask(context, "letture", "", false));
        assertEquals("ASS", RestTestSupport.stato(101));
        assertNull(RestTestSupport.stato(103));

        RestTestSupport.run(new LettureTask(context, "letture", "", true));
        assertEquals("SPE", RestTestSupport.stato(103));
    }

    @Test
    public void cancelledReadingsAreDeletedButADoneOneOnlyOnRestore() throws Exception {
        // The server lists 101 and 102 as cancelled.
        Files.writeString(new File(server.data, "letture_annullate.json").toPath(), "[101, 102]");
        RestTestSupport.lettura(101, "LET", "E", "1");
        RestTestSupport.lettura(102, "ASS", "", "");

        // Without the flag, 102, still "ASS", is deleted, but 101, which has a reading, is kept;
        // with the flag, 101 is deleted too.
        RestTestSupport.run(new AbortedTask(context, "aborted-reading", "", false));
        assertEquals("LET", RestTestSupport.stato(101));
        assertNull(RestTestSupport.stato(102));

        RestTestSupport.run(new AbortedTask(context, "aborted-reading", "", true));
        assertNull(RestTestSupport.stato(101));
    }

    @Test
    public void readMessagesAreReportedAndMessagesReplaced() throws Exception {
        // The server holds two unread messages, while the local copy of message 1 is marked read.
        Files.writeString(new File(server.data, "messaggi.json").toPath(),
                "[{\"id\": 1, \"titolo\": \"A\", \"contenuto\": \"a\", \"data_ora\": \"2024-05-02 08:00:00\", \"flag_letto\": false},"
                        + "{\"id\": 2, \"titolo\": \"B\", \"contenuto\": \"b\", \"data_ora\": \"2024-05-03 08:00:00\", \"flag_letto\": false}]");
        Messaggio letto = new Messaggio();
        letto.id = 1;
        letto.titolo = "A";
        letto.contenuto = "a";
        letto.data_ora = new Date();
        letto.flag_letto = true;
        letto.save();

        // One run reports message 1 as read to the server and replaces the local messages, so
        // message 2 arrives and message 1 keeps its read flag with nothing left to send.
        RestTestSupport.run(new MessaggiTask(context, "messaggi", ""));

        assertTrue(RestTestSupport.stored(server.data, "messaggi", 1).get("flag_letto").getAsBoolean());
        assertTrue(CommonsDAO.getMessaggioById(1).flag_letto);
        assertTrue(CommonsDAO.getMessaggiToSend().isEmpty());
        assertNotNull(CommonsDAO.getMessaggioById(2));
    }

    @Test
    public void terminalNumberIsStoredOnlyOnceTheServerHasIt() throws Exception {
        // The number 33 reaches the server's letturista.json, and only then the local reader.
        RestTestSupport.run(new NumeroTerminaleTask(context, "numero_terminale", "", 33));
        assertEquals(33, JsonParser.parseString(Files.readString(new File(server.data, "letturista.json").toPath()))
                .getAsJsonArray().get(0).getAsJsonObject().get("letturista_numero").getAsInt());
        assertEquals(33, CommonsDAO.getLetturista().letturista_numero);

        // With the server stopped, the task for 44 fails, and both the in-memory reader and the
        // stored one keep 33.
        server.stop();
        assertTrue(RestTestSupport.run(new NumeroTerminaleTask(context, "numero_terminale", "", 44)) instanceof FailedStatus);
        assertEquals(33, AppContext.Letturista.letturista_numero);
        assertEquals(33, CommonsDAO.getLetturista().letturista_numero);
    }
}
