/*
 * Retrofit interface whose paths are relative to the base URL given to RestClient.getServiceLog,
 * so that URL must end with '/'. The client adds the stored bearer token and X-Device-UID to every
 * call, and RestClient.GSON writes and reads only @Expose fields. Tasks get it through
 * BaseTask.service(). Download answers go through execute(), which unwraps ApiResponse.data and
 * throws an IOException on an HTTP error or missing data. Upload answers go through send(), which
 * checks only the HTTP status.
 */
package it.fenletec.gea5.rest;

import it.fenletec.gea5.db.entities.ActivityOperation;
import it.fenletec.gea5.db.entities.Alert;
import it.fenletec.gea5.db.entities.Appalto;
import it.fenletec.gea5.db.entities.Attivita;
import it.fenletec.gea5.db.entities.CaricoTerminale;
import it.fenletec.gea5.db.entities.Catalogo;
import it.fenletec.gea5.db.entities.CategorieCatalogo;
import it.fenletec.gea5.db.entities.Configurazione;
import it.fenletec.gea5.db.entities.ConfigurazioneCensimentoPrese;
import it.fenletec.gea5.db.entities.Contatore;
import it.fenletec.gea5.db.entities.Diagnostica;
import it.fenletec.gea5.db.entities.Ente;
import it.fenletec.gea5.db.entities.Fascetta;
import it.fenletec.gea5.db.entities.Form;
import it.fenletec.gea5.db.entities.GeaSystem;
import it.fenletec.gea5.db.entities.Lavorazione;
import it.fenletec.gea5.db.entities.Lettura;
import it.fenletec.gea5.db.entities.LetturaExtra;
import it.fenletec.gea5.db.entities.Letturista;
import it.fenletec.gea5.db.entities.Locazione;
import it.fenletec.gea5.db.entities.Magazzino;
import it.fenletec.gea5.db.entities.MagazzinoConsumabili;
import it.fenletec.gea5.db.entities.Messaggio;
import it.fenletec.gea5.db.entities.PuntoPresa;
import it.fenletec.gea5.db.entities.RadioDato;
import it.fenletec.gea5.db.entities.Segnalazione;
import it.fenletec.gea5.db.entities.Sniffer;
import it.fenletec.gea5.db.entities.SottoSegnalazione;
import it.fenletec.gea5.db.entities.TipoRilevazione;
import it.fenletec.gea5.logger.LoggerVersionApp;
import it.fenletec.gea5.rest.entities.ApiResponse;

import java.util.List;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;

/**
 * Company server calls of the synchronisation. A GET of api/mobile/v2/{entity} answers the list
 * to download, a POST to the same path stores what is sent.
 */
public interface SyncDownService {

    /**
     * Raw ApiResponse, because the answer body is never read: send() fails only on a non-2xx
     * status. The JSON carries action_type, build_version and terminale.
     */
    @POST("api/mobile/v2/log")
    Call<ApiResponse> sendActionAndVersionApp(@Body LoggerVersionApp body);

    // Uploads

    @POST("api/mobile/v2/letturista")
    Call<ApiResponse> sendLetturista(@Body Letturista letturista);

    @POST("api/mobile/v2/letture")
    Call<ApiResponse> sendLetture(@Body List<Lettura> letture);

    @POST("api/mobile/v2/letture_extra")
    Call<ApiResponse> sendLettureExtra(@Body List<LetturaExtra> lettureExtra);

    @POST("api/mobile/v2/sniffer")
    Call<ApiResponse> sendSniffer(@Body List<Sniffer> sniffer);

    @POST("api/mobile/v2/punti_presa")
    Call<ApiResponse> sendPuntiPresa(@Body List<PuntoPresa> puntiPresa);

    @POST("api/mobile/v2/attivita")
    Call<ApiResponse> sendAttivita(@Body List<Attivita> attivita);

    @POST("api/mobile/v2/radio_dati")
    Call<ApiResponse> sendRadioDati(@Body List<RadioDato> radioDati);

    /**
     * Same path as getMagazzino; only the HTTP verb tells upload from download.
     */
    @POST("api/mobile/v2/magazzino")
    Call<ApiResponse> sendMagazzino(@Body List<Magazzino> magazzino);

    @POST("api/mobile/v2/magazzino_consumabili")
    Call<ApiResponse> sendMagazzinoConsumabili(@Body List<MagazzinoConsumabili> consumabili);

    /**
     * Also fetched back by getMessaggi on the same path.
     */
    @POST("api/mobile/v2/messaggi")
    Call<ApiResponse> sendMessaggi(@Body List<Messaggio> messaggi);

    // Downloads

    /** Ids of the readings cancelled on the server. */
    @GET("api/mobile/v2/letture_annullate")
    Call<ApiResponse<List<Integer>>> getLettureAnnullate();

    /**
     * Answered as a list even though one letturista is expected, like activateDeviceClient.
     */
    @GET("api/mobile/v2/letturista")
    Call<ApiResponse<List<Letturista>>> getLetturista();

    /**
     * AppaltiTask passes the unwrapped list straight to replaceTable. An empty list passes
     * execute's check and still reaches replaceTable, while a null data throws first.
     */
    @GET("api/mobile/v2/appalti")
    Call<ApiResponse<List<Appalto>>> getAppalti();

    @GET("api/mobile/v2/cataloghi")
    Call<ApiResponse<List<Catalogo>>> getCataloghi();

    @GET("api/mobile/v2/categorie_cataloghi")
    Call<ApiResponse<List<CategorieCatalogo>>> getCategorieCataloghi();

    @GET("api/mobile/v2/configurazioni")
    Call<ApiResponse<List<Configurazione>>> getConfigurazioni();

    /**
     * ConfigurazioniCensimentoPreseTask is the caller; a failed call throws in execute, so
     * replaceTable is not reached.
     */
    @GET("api/mobile/v2/configurazioni_censimento_prese")
    Call<ApiResponse<List<ConfigurazioneCensimentoPrese>>> getConfigurazioniCensimentoPrese();

    @GET("api/mobile/v2/contatori")
    Call<ApiResponse<List<Contatore>>> getContatori();

    @GET("api/mobile/v2/diagnostiche")
    Call<ApiResponse<List<Diagnostica>>> getDiagnostiche();

    @GET("api/mobile/v2/enti")
    Call<ApiResponse<List<Ente>>> getEnti();

    @GET("api/mobile/v2/fascette")
    Call<ApiResponse<List<Fascetta>>> getFascette();

    /**
     * Read as List<Lavorazione>; a mismatched JSON shape makes the Gson converter throw, and the
     * task turns that into a failed status.
     */
    @GET("api/mobile/v2/lavorazioni")
    Call<ApiResponse<List<Lavorazione>>> getLavorazioni();

    @GET("api/mobile/v2/locazioni")
    Call<ApiResponse<List<Locazione>>> getLocazioni();

    @GET("api/mobile/v2/magazzino")
    Call<ApiResponse<List<Magazzino>>> getMagazzino();

    @GET("api/mobile/v2/magazzino_consumabili")
    Call<ApiResponse<List<MagazzinoConsumabili>>> getMagazzinoConsumabili();

    @GET("api/mobile/v2/messaggi")
    Call<ApiResponse<List<Messaggio>>> getMessaggi();

    @GET("api/mobile/v2/operazioni")
    Call<ApiResponse<List<ActivityOperation>>> getOperazioni();

    /**
     * Counterpart of sendPuntiPresa on the same path.
     */
    @GET("api/mobile/v2/punti_presa")
    Call<ApiResponse<List<PuntoPresa>>> getPuntiPresa();

    @GET("api/mobile/v2/segnalazioni")
    Call<ApiResponse<List<Segnalazione>>> getSegnalazioni();

    @GET("api/mobile/v2/sotto_segnalazioni")
    Call<ApiResponse<List<SottoSegnalazione>>> getSottoSegnalazioni();

    @GET("api/mobile/v2/system")
    Call<ApiResponse<List<GeaSystem>>> getSystem();

    @GET("api/mobile/v2/tipi_rilevazione")
    Call<ApiResponse<List<TipoRilevazione>>> getTipiRilevazione();

    /**
     * CarichiTerminaliTask replaces the local CaricoTerminale rows with this list.
     */
    @GET("api/mobile/v2/carichi_terminali")
    Call<ApiResponse<List<CaricoTerminale>>> getCarichiTerminali();

    @GET("api/mobile/v2/form")
    Call<ApiResponse<List<Form>>> getForm();

    /**
     * AlertTask replaces the local Alert rows with this list whenever data comes back non-null.
     */
    @GET("api/mobile/v2/alert")
    Call<ApiResponse<List<Alert>>> getAlert();

    /** tutte: also the readings already sent (stato SPE), which a plain sync leaves out. */
    @GET("api/mobile/v2/letture")
    Call<ApiResponse<List<Lettura>>> getLetture(@Query("tutte") boolean tutte);
}
