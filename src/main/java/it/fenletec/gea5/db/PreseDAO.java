package it.fenletec.gea5.db;

import android.content.Context;
import android.util.Base64;

import com.activeandroid.query.From;
import com.activeandroid.query.Select;

import it.fenletec.gea5.common.AppContext;
import it.fenletec.gea5.common.JavaHelper;
import it.fenletec.gea5.db.entities.ConfigurazioneCensimentoPrese;
import it.fenletec.gea5.db.entities.Fascetta;
import it.fenletec.gea5.db.entities.Lettura;
import it.fenletec.gea5.db.entities.PuntoErogazione;
import it.fenletec.gea5.db.entities.PuntoPresa;

import java.io.File;
import java.util.List;

public class PreseDAO {

    public static PuntoPresa getPuntoPresaById(String id)
    {
        // executeSingle yields a single row, or null when no punto presa has this id.
        return new Select().from(PuntoPresa.class).where("punto_presa_id = ?", id).executeSingle();
    }

    /**
     * Searches for Punti Presa based on the Configurazione Censimento Prese and the following parameters
     * @param optionalSearch optional additional string to search by
     * @param sortType type of sort to perform on the results; currently 0: Alphabetical; 1: Descending order by date
     */
    public static List<PuntoPresa> getPuntiPresa(ConfigurazioneCensimentoPrese config, String optionalSearch, int sortType) {
        // Only non-deleted prese belonging to the configuration's ente and fornitura are listed.
        From q = new Select().from(PuntoPresa.class)
                .where("ente_id = ?", config.ente_id)
                .and("fornitura = ?", config.fornitura)
                .and("data_ora_cancellazione IS NULL");

        if (!JavaHelper.isNullOrEmpty(optionalSearch)) {
            // The search is a substring match on the id, so "12" also matches "A120".
            q = q.and("punto_presa_id LIKE ?", "%" + optionalSearch + "%");
        }

        // Any sortType other than 0 or 1 throws instead of returning unordered results.
        switch(sortType) {
            case 0:
                q.orderBy("punto_presa_id");
                break;
            case 1:
                q.orderBy("data_ora DESC");
                break;
            default:
                throw new IllegalArgumentException("Unrecognized sortType");
        }

        return q.execute();
    }

    /**
     * @param context app context, necessary to get photos
     * @return a list of Punti Prese to be uploaded, with their photos and modified Punti Erogazione
     */
    public static List<PuntoPresa> getPreseToUpload(Context context) {
        // The inner join means a presa with no punti erogazione is never returned, even when it is
        // itself marked modified. getPreseToUploadCount in StatisticsDAO uses the same join, so
        // its count matches this list. Grouping by id returns each presa once even when several of
        // its erogazioni are modified.
        List<PuntoPresa> modifiedPrese =
                new Select().from(PuntoPresa.class).as("p").join(PuntoErogazione.class).as("e").
                on("p.punto_presa_id = e.punto_presa_id").
                where("p.modificato = ?", true).
                or("e.modificato = ?", true).
                groupBy("p.punto_presa_id").
                execute();
        for (PuntoPresa p : modifiedPrese) {
            // Every regular file in the presa's photo folder is read whole into memory and added;
            // subfolders are skipped.
            for (File f : AppContext.StorageEngine.getDirectory(context, p.getPhotosFolderName()).listFiles()) {
                if (!f.isDirectory()) {
                    byte[] bytes = ReadingsDAO.fromFileToByteArray(f);
                    // photos are sent as base64 strings
                    p.photos.add(Base64.encodeToString(bytes, Base64.DEFAULT));
                }
            }
            // fetch Punti Erogazione
            List<PuntoErogazione> erogazioni = getPuntiErogazioneByPresaId(p.punto_presa_id, null, true);
            // The fetch above passes ignoreDeleted true, so deleted erogazioni are included and a
            // modified deleted one is still attached.
            for (PuntoErogazione e : erogazioni) {
                if (!e.modificato) continue;    // If Punto Erogazione is not marked as updated, skip it
                // Only modified erogazioni are attached, and photos are loaded only for those.
                p.puntiErogazione.add(e);
                for (File f : AppContext.StorageEngine.getDirectory(context, e.getPhotosFolderName()).listFiles()) {
                    if (!f.isDirectory()) {
                        byte[] bytes = ReadingsDAO.fromFileToByteArray(f);
                        e.photos.add(Base64.encodeToString(bytes, Base64.DEFAULT));
                    }
                }
            }
        }
        return modifiedPrese;
    }

    public static PuntoErogazione getPuntoErogazioneById(String punto_erogazione_id)
    {
        return new Select().from(PuntoErogazione.class).where("punto_erogazione_id = ?", punto_erogazione_id).executeSingle();
    }

    /**
     * Get the first non-deleted Punto Erogazione with a certain lettura's campo_collegamento
     */
    public static PuntoErogazione getPuntoErogazioneByCampoCollegato(Lettura lettura)
    {
        // An active configuration for the lettura's ente and fornitura must exist, otherwise
        // config is null here.
        ConfigurazioneCensimentoPrese config = getConfgurazioneByEnteAndFornitura(lettura.ente_id, lettura.fornitura);
        // The lettura field named by campo_collegamento supplies the value compared with
        // campo_collegato.
        return new Select().from(PuntoErogazione.class)
                .where("campo_collegato = ?", JavaHelper.get(lettura, config.campo_collegamento))
                .and("data_ora_cancellazione IS NULL")
                .executeSingle();
    }

    /**
     * Get the first non-deleted Punto Erogazione with campo_collegato = param
     */
    public static PuntoErogazione getPuntoErogazioneByCampoCollegato(String campo_collegato)
    {
        return new Select().from(PuntoErogazione.class)
                .where("campo_collegato = ?", campo_collegato)
                .and("data_ora_cancellazione IS NULL")
                .executeSingle();
    }

    /**
     * Searches for Punti Erogazione based on the Configurazione Censimento Prese and the following parameters
     * @param optionalSearch optional additional string to search by
     * @param sortType type of sort to perform on the results; currently 0: Alphabetical; 1: Descending order by date
     */
    public static List<PuntoErogazione> getPuntiErogazione(ConfigurazioneCensimentoPrese config, String optionalSearch, int sortType) {
        // Both the erogazione and its presa must be non-deleted. The presa's ente and fornitura
        // decide whether the row belongs to the configuration.
        From q = new Select().from(PuntoErogazione.class).as("e").join(PuntoPresa.class).as("p")
                .on("p.punto_presa_id = e.punto_presa_id")
                .where("p.ente_id = ?", config.ente_id)
                .and("p.fornitura = ?", config.fornitura)
                .and("p.data_ora_cancellazione IS NULL")
                .and("e.data_ora_cancellazione IS NULL");

        if (!JavaHelper.isNullOrEmpty(optionalSearch)) {
            // One search string is matched as a substring against three columns, so the same
            // wildcard pattern is bound three times.
            q = q.where("(p.punto_presa_id LIKE ? OR e.punto_erogazione_id LIKE ? OR e.campo_collegato LIKE ?)",
                    "%" + optionalSearch + "%", "%" + optionalSearch + "%", "%" + optionalSearch + "%");
        }

        switch(sortType) {
            case 0:
                q.orderBy("p.punto_presa_id, e.punto_erogazione_id");
                break;
            case 1:
                q.orderBy("data_ora DESC");
                break;
            default:
                throw new IllegalArgumentException("Unrecognized sortType");
        }

        return q.execute();
    }

    public static List<PuntoErogazione> getPuntiErogazioneByPresaId(String punto_presa_id, String optionalSearch, boolean ignoreDeleted) {
        From q = new Select().from(PuntoErogazione.class)
                .where("punto_presa_id = ?", punto_presa_id);

        // When ignoreDeleted is true no deletion filter is applied, and deleted rows are returned
        // too.
        if (!ignoreDeleted) {
            q = q.where("data_ora_cancellazione IS NULL");
        }

        if (!JavaHelper.isNullOrEmpty(optionalSearch)) {
            q = q.where("(punto_presa_id LIKE ? OR punto_erogazione_id LIKE ? OR campo_collegato LIKE ?)",
                    "%" + optionalSearch + "%", "%" + optionalSearch + "%", "%" + optionalSearch + "%");
        }

        return q.execute();
    }

    /**
     * Gets the list of valid PuntoErogazione candidates for campo collegato
     * To be valid, punto erogazione must not be deleted and have null campo_collegato
     */
    public static List<PuntoErogazione> searchPuntiErogazioneWithoutCampoCollegato(String s)
    {
        // A null search becomes "%%", which matches every id.
        return new Select()
                .from(PuntoErogazione.class)
                .where("punto_erogazione_id LIKE ?", "%" + (s == null ? "" : s) + "%")
                .and("campo_collegato IS NULL")
                .and("data_ora_cancellazione IS NULL")
                .orderBy("data_ora")
                .execute();
    }

    /**
     * Searches the fascette table for a fascetta available with the following parameters:
     * the fascetta must have the following property:
     * tipo = param
     * codice = param
     * can't be used by a Punto Presa or PuntoErogazione. This check is executed with two LEFT JOINs
     * @return true if at least one fascetta was found, else false
     */
    public static boolean isFascettaAvailable(String codice, String tipo)
    {
        // Each left join can only match when the fascetta's tipo is "P" (against prese) or "E"
        // (against erogazioni). Requiring both joined ids to be NULL keeps only fascette whose
        // code no punto uses yet.
        From fascetteQuery = new Select().from(Fascetta.class).as("f")
                .leftJoin(PuntoPresa.class).as("p").on("f.codice = p.punto_presa_id AND f.tipo = ?", Fascetta.TIPO_PRESA)
                .leftJoin(PuntoErogazione.class).as("e").on("f.codice = e.punto_erogazione_id AND f.tipo = ?", Fascetta.TIPO_EROGAZIONE)
                .where("p.punto_presa_id IS NULL")
                .and("e.punto_erogazione_id IS NULL")
                .and("f.codice = ?", codice)
                .and("f.tipo = ?", tipo);

        return fascetteQuery.exists();
    }

    /**
     * Check if a Punto Erogazione exists that has same riga and colonna as provided ones
     * The provided PuntoErogazione instance is checked against in order to exclude it from check
     */
    public static boolean existsErogazioneWithSameRigaAndColonna(PuntoErogazione erogazione, int riga, int colonna)
    {
        // The erogazione itself is excluded by id, so saving it again with the same riga and
        // colonna is not reported as a clash. Only erogazioni of the same presa are compared.
        return new Select()
                .from(PuntoErogazione.class)
                .where("punto_erogazione_id != ?", erogazione.punto_erogazione_id)
                .and("punto_presa_id = ?", erogazione.punto_presa_id)
                .and("riga = ?", riga)
                .and("colonna = ?", colonna)
                .exists();
    }

    public static boolean hasActiveConfigurazione()
    {
        return
                new Select()
                        .from(ConfigurazioneCensimentoPrese.class)
                        .where("attiva = ?", true)
                        .exists();
    }

    /**
     * Get the active configurazione for this ente and fornitura
     */

    public static ConfigurazioneCensimentoPrese getConfgurazioneByEnteAndFornitura(int ente_id, String fornitura)
    {
        // Only an active configuration is returned; if several match, executeSingle gives just one
        // of them.
        return new Select()
                .from(ConfigurazioneCensimentoPrese.class)
                .where("ente_id = ?", ente_id)
                .and("fornitura = ?", fornitura)
                .and("attiva = ?", true)
                .executeSingle();
    }

    /**
     * Searches for a specific Punto Erogazione to be used in the campo collegato check:
     *  - punto_erogazione_id has the same value passed as third param
     *  - punto_erogazione and its punto_presa are not deleted
     *  - campo_collegato has the same value of lettura's campo_collegamento field (as configurated in configurazioneCensimento)
     * @param letturaId Lettura.lettura_id for the lettura to be matched
     * @param configurazione configurazione to be used to tests
     * @param countatoreEAid PuntoErogazione.id for the Punto Erogazione to be tested
     */
    public static PuntoErogazione getPuntoErogazioneForCampoCollegatoCheck(int letturaId, ConfigurazioneCensimentoPrese configurazione, String countatoreEAid) {
        // The lettura-side join column is taken from campo_collegamento as text, so that value
        // must name a column of the letture table.
        return new Select().from(PuntoErogazione.class).as("e")
                .join(PuntoPresa.class).as("p").on("e.punto_presa_id = p.punto_presa_id")
                .join(Lettura.class).as("l")
                    .on("e.campo_collegato = l." + configurazione.campo_collegamento)
                .where("e.data_ora_cancellazione IS NULL")
                .and("p.data_ora_cancellazione IS NULL")
                .and("e.punto_erogazione_id = ?", countatoreEAid)
                .and("l.lettura_id = ?", letturaId)
                .executeSingle();
    }

}
