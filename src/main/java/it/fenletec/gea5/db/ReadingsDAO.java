/*
 * Reads and writes meter-reading records (Lettura) and their related rows in the local
 * ActiveAndroid database: photos, signatures, rilevazioni, activities, enti, segnalazioni,
 * locations and radio data. Most list queries are built in the shared static from field. A public
 * method starts a Select there, createFromLetture applies the global AppContext.Filters and
 * OldFilters, an ordering helper picks ORDER BY from sortType, and createLimitLetture adds paging.
 * Loaded readings are completed by addLetturaExtraData, or for upload by
 * loadReadingSerializedData, which Base64-encodes photo files through getBase64FromPhoto. Grouped
 * list screens run raw SQL from CreateQueryLists or CreateSingleQueryList through a Cursor, and
 * saves run inside database transactions.
 */
package it.fenletec.gea5.db;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.query.Delete;
import com.activeandroid.query.From;
import com.activeandroid.query.Select;

import it.fenletec.gea5.R;
import it.fenletec.gea5.application.GeaApplication;
import it.fenletec.gea5.common.AppConsts;
import it.fenletec.gea5.common.AppContext;
import it.fenletec.gea5.common.JavaHelper;
import it.fenletec.gea5.common.UtilityHelper;
import it.fenletec.gea5.common.reading.ReadingFilters;
import it.fenletec.gea5.db.entities.ActivityEntity;
import it.fenletec.gea5.db.entities.ActivityOperation;
import it.fenletec.gea5.db.entities.Appalto;
import it.fenletec.gea5.db.entities.Catalogo;
import it.fenletec.gea5.db.entities.Configurazione;
import it.fenletec.gea5.db.entities.ConfigurazioneCensimentoPrese;
import it.fenletec.gea5.db.entities.Contatore;
import it.fenletec.gea5.db.entities.Diagnostica;
import it.fenletec.gea5.db.entities.Ente;
import it.fenletec.gea5.db.entities.ItemListRaggruppamenti;
import it.fenletec.gea5.db.entities.Lettura;
import it.fenletec.gea5.db.entities.LetturaExtra;
import it.fenletec.gea5.db.entities.LetturaFirma;
import it.fenletec.gea5.db.entities.LetturaFoto;
import it.fenletec.gea5.db.entities.LetturaRilevazione;
import it.fenletec.gea5.db.entities.ListboxItemWrapper;
import it.fenletec.gea5.db.entities.Locazione;
import it.fenletec.gea5.db.entities.PuntoErogazione;
import it.fenletec.gea5.db.entities.PuntoPresa;
import it.fenletec.gea5.db.entities.RadioDato;
import it.fenletec.gea5.db.entities.Segnalazione;
import it.fenletec.gea5.db.entities.SottoSegnalazione;
import it.fenletec.gea5.model.CounterReading;
import it.fenletec.gea5.rest.RestClient;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Classe DAO (Data Access Object) per l'accesso ai dati relativi alle letture.
 * Questa classe incapsula tutte le operazioni di accesso al database inerenti
 * la gestione delle letture.
 */
public class ReadingsDAO {

    /**
     * Selezione base per le letture.
     */
    private static From from;

    /**
     * Returns the activities of one reading. An activityNumber of -1 or lower skips the
     * activity_number condition, so every activity of the reading comes back. Both ids are
     * concatenated into the clause as integers rather than bound. The query is built in the shared
     * from field, so it must not be interleaved with another query being built there.
     */
    public static List<ActivityEntity> getReadingActivityByNumber(int readingId, int activityNumber) {
        SQLUtils.clearCache();
        from = new Select().from(ActivityEntity.class);
        from = from.where("reading_id=" + String.valueOf(readingId));
        if (activityNumber > -1)
            from = from.where("activity_number=" + String.valueOf(activityNumber));
        return from.execute();
    }

    /**
     * Gets the lettura by id.
     *
     * @param id
     *            the id
     * @return the lettura by id
     */
    public static Lettura getLetturaById(int id){
        // load returns null when no row has that id. Only a found reading gets its rilevazioni,
        // photos and activities filled in by addLetturaExtraData.
        Lettura lettura =  Lettura.load(Lettura.class, id);
        if(lettura!=null)
            addLetturaExtraData(lettura);
        return lettura;
    }

    /**
     * Deletes the reading row with the given id and does nothing when no row has it. The related
     * data is loaded into the object first, but only the reading row itself is deleted by this
     * method.
     */
    public static void deleteReadingAnn(int id) {
        Lettura lettura =  Lettura.load(Lettura.class, id);
        if (lettura != null) {
            addLetturaExtraData(lettura);
            lettura.delete();
        }
    }

    /**
     * Gets the lettura by matricola.
     *
     * @param matricola
     *            the matricola
     * @return the lettura by matricola
     */
    public static Lettura getLetturaByMatricola(String matricola){
        // executeSingle returns the first matching row or null. No ORDER BY is set, so when
        // several readings share the matricola, the database decides which one is returned.
        Lettura lettura = new Select().from(Lettura.class).where("matricola = ?", matricola).executeSingle();
        if(lettura != null)
            addLetturaExtraData(lettura);
        return lettura;
    }

    /**
     * Gets the lettura by matricola for searches.
     *
     * @param matricola
     *            the matricola
     * @return the lettura by matricola
     */
    public static Lettura getLetturaByMatricolaNotLetAndNotSpe(String matricola){
        // Skips readings whose stato is SPE or LET, so the result is the first matching reading in
        // any other state, or null when every reading with this matricola is SPE or LET.
        Lettura lettura = new Select().from(Lettura.class)
                .where("matricola = ?", matricola)
                .and("stato != ?", "SPE")
                .and("stato != ?", "LET").executeSingle();
        if(lettura != null)
            addLetturaExtraData(lettura);
        return lettura;
    }

    /**
     * Gets the lettura by matricola radio.
     *
     * @param matricolaRadio
     *            the matricola
     * @return the lettura by matricola
     */
    public static Lettura getLetturaByMatricolaRadio(String matricolaRadio){
        // The CASE expression gives LET and SPE rows the sort key 1 and every other row 0, so
        // executeSingle picks a reading in another state whenever one exists and falls back to a
        // LET or SPE one otherwise. Example: two rows with this matricola_radio, in states LET and
        // CAR, return the CAR row.
        Lettura lettura = new Select().from(Lettura.class)
                .where("matricola_radio = ?", matricolaRadio)
                .orderBy("CASE WHEN stato IN ('LET', 'SPE') THEN 1 ELSE 0 END")
                .executeSingle();
        if(lettura != null)
            addLetturaExtraData(lettura);
        return lettura;
    }

    /**
     * Checks for lettures to upload.
     *
     * @return true if there is at least one lettura to upload, false otherwise
     */
    public static boolean hasLettureToUpload(){
        // exists() answers true as soon as one reading has stato LET, without loading any row into
        // memory.
        return new Select().from(Lettura.class).where("stato = ?", "LET").exists();
    }

    /**
     * Restituisce la singola lettura
     *
     *
     * @return the singola lettura
     */
    public static List<Lettura> getSingolaLettura(boolean applyFilters){
        // Delegates with onlyDone false. The first argument of the three-argument overload is not
        // read, so the true passed here has no effect.
        return getSingolaLettura(true, false,applyFilters);
    }

    /**
     * Restituisce la singola lettura
     *
     * @param ignored
     *            non utilizzato
     * @param onlyDone
     *            only done readings
     * @param applyFilters
     *            true per usare l'ordinamento della navigazione lineare
     *
     * @return the singola lettura
     */
    public static List<Lettura> getSingolaLettura(boolean ignored, boolean onlyDone, boolean applyFilters){
        // Builds the query in the shared from field in a fixed order: optional stato LET filter,
        // then the AppContext filters through createFromLetture, then either the linear-navigation
        // order or the list order, then paging. Each returned reading gets ente_descrizione copied
        // from its Ente row and its rilevazioni, photos and activities loaded by
        // addLetturaExtraData.
        SQLUtils.clearCache();
        Log.d("LOG_PERFORMANCE", " START "+System.currentTimeMillis());
        from = new Select().from(Lettura.class);

        if(onlyDone) {
            from = from.where("stato = ?", "LET");
        }
        // createFromLetture is called with onlyDone false, so all AppContext filters apply even
        // when onlyDone added stato = LET above. It also appends stato != SPE, and its result must
        // be stored back into from.
        from = createFromLetture(false, false, from);
        // applyFilters only chooses the ordering helper. Both read AppContext.Filters.sortType;
        // createOrderLinearReadings also tolerates a null Filters or a negative sortType by
        // ordering on sequenza, while CreateOrderLetture needs Filters to be non-null.
        if (applyFilters){
            createOrderLinearReadings();
        }else {
            CreateOrderLetture(false);
        }

        createLimitLetture();
        Log.d("GEA_LOG_DEBUG", "Query per lettura "+from.toSql());
        List<Lettura> result=from.execute();
        // Enti are loaded once per call and matched to each reading by ente_id with a linear scan.
        // A reading whose ente_id has no Ente row keeps its current ente_descrizione.
        if (result.size()>0){
            Log.d("GEA_LOG_DEBUG", "totale letture "+result.size());
            List<Ente> enti = new Select().from(Ente.class).execute();
            for(Lettura let : result){
                Log.d("GEA_LOG_DEBUG", "* lettura utente "+let.utente);
                // New empty lists are assigned before addLetturaExtraData because that method
                // calls clear() on Rilevazioni and Fotos, so both must be non-null when it runs.
                let.Rilevazioni = new ArrayList<LetturaRilevazione>();
                let.Fotos = new ArrayList<LetturaFoto>();
                for (Ente ente : enti){
                    if (let.ente_id==ente.ente_id){
                        let.ente_descrizione=ente.ente_descrizione;
                        break;
                    }
                }
                addLetturaExtraData(let);
            }

        }
        Log.d("LOG_FENLETEC", "END "+System.currentTimeMillis());
        Log.d("LOG_PERFORMANCE", " end " + System.currentTimeMillis());
        return result;

    }


    /**
     * Gets the list of readings to upload.
     *
     * @param loadAllRilevazioni
     *            true to load all the rilevazioni, false to load only those
     *            of the reading selected in the filters
     * @param limitCount
     *            the limit count
     * @param limitOffset
     *            the limit offset
     * @param speOnly
     *            whether or not to retrieve only readings with status "SPE"
     * @param eseguitaOnly
     *            whether or not to retrieve only readings with lettura_eseguita
     *            set to "E"
     * @return the list readings to upload
     */
    public static List<Lettura> getListReadingsToUpload(boolean loadAllRilevazioni, int limitCount, int limitOffset, boolean speOnly, boolean eseguitaOnly){
        // Selects readings ready for upload and pages them with limitCount and limitOffset. Unlike
        // the list queries, it does not apply AppContext filters or SPE exclusion. The only
        // AppContext value it reads is Filters.lettura_id, and only when loadAllRilevazioni is
        // false.
        SQLUtils.clearCache();


        from = new Select().from(Lettura.class);

        // Without speOnly, a reading qualifies when stato is LET, or when stato is ASS or CAR and
        // data_primo_passaggio or esito_contatto holds a non-empty value. Example: a CAR reading
        // with esito_contatto set and no data_primo_passaggio is included; an ASS reading with
        // both empty is not. The outer parentheses keep the OR inside one condition when
        // eseguitaOnly adds another.
        if(!speOnly) {
            from = from.where("(stato = ? OR (stato IN ('ASS', 'CAR') " +
                    "AND ((data_primo_passaggio IS NOT NULL AND data_primo_passaggio != '') " +
                    "OR (esito_contatto IS NOT NULL AND esito_contatto != ''))))", "LET");
        }
        else{
            from = from.where("stato = ?", "SPE");
        }

        // eseguitaOnly narrows either selection to rows whose lettura_eseguita is E. The condition
        // is ANDed with the state condition above.
        if(eseguitaOnly)
            from = from.where("lettura_eseguita = ?", "E");

        // No ORDER BY is set, so a page is a slice of the rows in the order the database yields
        // them. Example: limitCount 50 and limitOffset 100 return the 101st to 150th qualifying
        // rows.
        from = from.limit(limitCount);
        from = from.offset(limitOffset);

        List<Lettura> result=from.execute();
        if (result.size()>0){
            for (Lettura let : result) {
                // Each reading gets empty lists here because the loops below only add to them and
                // never create them.
                let.Rilevazioni = new ArrayList<LetturaRilevazione>();
                let.Fotos = new ArrayList<LetturaFoto>();
            }

            // Questa parte serve per impostare la descrizione dell'ente alle
            // letture
            List<Ente> enti = new Select().from(Ente.class).execute();
            for (Lettura let : result) {
                for (Ente ente : enti) {
                    if (let.ente_id == ente.ente_id) {
                        let.ente_descrizione = ente.ente_descrizione;
                        break;
                    }
                }
            }

            // With loadAllRilevazioni, every rilevazione row is read. Otherwise only rows whose
            // let_lettura_id equals the globally selected lettura_id are read. Either way each
            // rilevazione is attached to the first reading in this page with the same id, and rows
            // for readings outside the page are not kept.
            List<LetturaRilevazione>
                    rilevazioni;
            if(loadAllRilevazioni)
                rilevazioni = new Select().from(LetturaRilevazione.class).execute();
            else{
                String queryParams="let_lettura_id="+AppContext.Filters.lettura_id;
                rilevazioni = new Select().from(LetturaRilevazione.class)
                        .where(queryParams).execute();
            }
            for (LetturaRilevazione ril : rilevazioni) {
                for (Lettura let : result) {
                    if (let.lettura_id == ril.let_lettura_id) {
                        let.Rilevazioni.add(ril);
                        break;
                    }
                }
            }

            // After this loop, every reading in the page holds its photos and signature as Base64
            // strings in memory, so memory use grows with limitCount.
            for (Lettura let : result) {


                loadReadingSerializedData(let);
            }

            // Requests a garbage collection after the Base64 strings are built. The runtime is
            // free to ignore the request.
            System.gc();
        }
        return result;
    }


    /**
     * Loads all reading data (serialized media, signature and activities) to the given reading
     *
     * @param let  Reading to which load its data
     */
    public static void loadReadingSerializedData(Lettura let){
        // Fills the upload fields of a reading. For each photo row it sets foto_N, foto_N_name and
        // foto_N_crc from getBase64FromPhoto, fills the firma fields from the signature row the
        // same way, and reloads mActivities. The reading's Fotos list must already exist, because
        // photos are added to it without clearing it first.
        List<LetturaFoto> f = new Select().from(LetturaFoto.class).where("lettura_id=?", let.lettura_id).execute();
        List<LetturaFoto> fotos_609 = new ArrayList<>();
        List<LetturaFoto> fotos_definitive_609 = new ArrayList<>();
        // The appalto must exist, because ribadisci_foto_609 is read without a null check. When
        // that flag is 1, photos with indice_foto 1 or 2 from the reading referenced by
        // lettura_id_cartello_copy are placed first, followed by all of this reading's own photos.
        Appalto appalto = Appalto.load(Appalto.class,let.appalto_id);
        if(appalto.ribadisci_foto_609 == 1) {
            fotos_609 = new Select().from(LetturaFoto.class)
                    .where("lettura_id=?", let.lettura_id_cartello_copy)
                    .execute();
        for (LetturaFoto ff : fotos_609) {
            if (ff.indice_foto == 1 || ff.indice_foto == 2) {
                fotos_definitive_609.add(ff);
            }
        }
            // The own photos are appended after the copied ones. As a result, an own photo with
            // index 1 or 2 later overwrites the slot filled by the copied photo with the same
            // index.
            fotos_definitive_609.addAll(f);
        }

        // The copied-photo branch runs only when the flag is 1 and lettura_id_cartello_copy is
        // positive. Otherwise the reading's own photos are used unchanged in the else branch.
        if(appalto.ribadisci_foto_609 == 1 && let.lettura_id_cartello_copy > 0 ){
            for (LetturaFoto l : fotos_definitive_609) {

                // Every file name in this branch is split on underscores and must have at least
                // five parts, or arr[4] throws. The second part is replaced by this reading's
                // sequenza, zero-padded to six digits. Example: a_000012_b_c_d.jpg with sequenza
                // 345 becomes a_000345_b_c_d.jpg; parts after the fifth are dropped.
                String[] arr = l.nome_file.split("_");
                LetturaFoto newLetturaFoto = new LetturaFoto();
                String parte_seq_609 =
                        String.format("%06d", let.sequenza);
                newLetturaFoto.nome_file = arr[0] +"_"+ parte_seq_609+"_"+arr[2]+"_"+arr[3]+"_"+arr[4];
                // The new LetturaFoto is an unsaved object pointing at this reading. It shares
                // foto_id and percorso_file with the source row, and only its name and lettura_id
                // differ.
                newLetturaFoto.lettura_id = let.lettura_id;
                newLetturaFoto.indice_foto = l.indice_foto;
                newLetturaFoto.foto_id = l.foto_id;
                newLetturaFoto.percorso_file = l.percorso_file;
                let.Fotos.add(newLetturaFoto);
                // The file content is still read under the source name l.nome_file. For indices 1
                // and 2, the renamed name is sent as foto_N_name; indices 3 to 6 and 999 keep the
                // source name.
                String[] info = ReadingsDAO.getBase64FromPhoto(AppContext.mainActivity,l.nome_file,l.percorso_file);
                // indice_foto selects which fixed upload slot is filled. Indices outside 1 to 6
                // and 999 are added to Fotos but get no slot, and a later photo with the same
                // index overwrites an earlier one.
                switch (l.indice_foto) {
                    case 1:
                        let.foto_1 = info[0];
                        let.foto_1_name = newLetturaFoto.nome_file;
                        let.foto_1_crc = info[1];
                        break;
                    case 2:
                        let.foto_2 = info[0];
                        let.foto_2_name = newLetturaFoto.nome_file;
                        let.foto_2_crc = info[1];
                        break;
                    case 3:
                        let.foto_3 = info[0];
                        let.foto_3_name = l.nome_file;
                        let.foto_3_crc = info[1];
                        break;
                    case 4:
                        let.foto_4 = info[0];
                        let.foto_4_name = l.nome_file;
                        let.foto_4_crc = info[1];
                        break;
                    case 5:
                        let.foto_5 = info[0];
                        let.foto_5_name = l.nome_file;
                        let.foto_5_crc = info[1];
                        break;
                    case 6:
                        let.foto_6 = info[0];
                        let.foto_6_name = l.nome_file;
                        let.foto_6_crc = info[1];
                        break;
                    case 999:
                        let.foto_cert = info[0];
                        let.foto_cert_name = l.nome_file;
                        let.foto_cert_crc = info[1];
                        break;
                }

            }
        }else{
            // Own photos are added unchanged and fill the same slots as in the copy branch,
            // keeping their stored names.
            for (LetturaFoto l : f) {
                let.Fotos.add(l);
                String[] info = ReadingsDAO.getBase64FromPhoto(AppContext.mainActivity,l.nome_file,l.percorso_file);
                switch (l.indice_foto) {
                    case 1:
                        let.foto_1 = info[0];
                        let.foto_1_name = l.nome_file;
                        let.foto_1_crc = info[1];
                        break;
                    case 2:
                        let.foto_2 = info[0];
                        let.foto_2_name = l.nome_file;
                        let.foto_2_crc = info[1];
                        break;
                    case 3:
                        let.foto_3 = info[0];
                        let.foto_3_name = l.nome_file;
                        let.foto_3_crc = info[1];
                        break;
                    case 4:
                        let.foto_4 = info[0];
                        let.foto_4_name = l.nome_file;
                        let.foto_4_crc = info[1];
                        break;
                    case 5:
                        let.foto_5 = info[0];
                        let.foto_5_name = l.nome_file;
                        let.foto_5_crc = info[1];
                        break;
                    case 6:
                        let.foto_6 = info[0];
                        let.foto_6_name = l.nome_file;
                        let.foto_6_crc = info[1];
                        break;
                    case 999:
                        let.foto_cert = info[0];
                        let.foto_cert_name = l.nome_file;
                        let.foto_cert_crc = info[1];
                        break;
                }

            }
        }

        // Only the first signature row of the reading is used. When there is none, the firma
        // fields keep whatever values they already had.
        LetturaFirma firma = new Select().from(LetturaFirma.class).where("lettura_id=?", let.lettura_id).executeSingle();
        if (firma != null) {
            String[] info = ReadingsDAO.getBase64FromPhoto(AppContext.mainActivity,firma.nome_file,firma.percorso_file);
            let.firma = info[0];
            let.firma_name = firma.nome_file;
            let.firma_crc = info[1];
        }

        // mActivities is replaced with a fresh query result rather than merged with earlier
        // content.
        let.mActivities = new Select().from(ActivityEntity.class).where("reading_id=?", let.lettura_id).execute();

    }


    /**
     * Gets the list of extra readings to upload.
     *
     * @param filterByReading
     *            non utilizzato
     * @param limitCount
     *            the limit count
     * @param limitOffset
     *            the limit offset
     * @return the list extra readings to upload
     */
    public static List<LetturaExtra> getListExtraReadingsToUpload(boolean filterByReading, int limitCount, int limitOffset){
        // Pages through all LetturaExtra rows with no filter; the filterByReading argument is not
        // read. Photos are looked up by lettura_id equal to lettura_extra_id. Only indices 1, 2
        // and 3 fill upload slots, and photos with other indices stay only in Fotos.
        SQLUtils.clearCache();
        from = new Select().from(LetturaExtra.class);

        from = from.limit(limitCount);
        from = from.offset(limitOffset);

        List<LetturaExtra> result=from.execute();
        if (result.size()>0){
            // Inizializza la lista delle foto di ogni lettura extra
            for(LetturaExtra let : result)
                let.Fotos = new ArrayList<LetturaFoto>();

            for (LetturaExtra let : result) {
                // One photo query runs per extra reading, so a page of N extra readings costs N
                // queries plus the page query.
                List<LetturaFoto> f = new Select().from(LetturaFoto.class).where("lettura_id=?", let.lettura_extra_id).execute();
                for (LetturaFoto l : f) {
                    let.Fotos.add(l);
                    String[] info = ReadingsDAO.getBase64FromPhoto(AppContext.mainActivity,l.nome_file,l.percorso_file);
                    switch (l.indice_foto) {
                        case 1:
                            let.foto_1 = info[0];
                            let.foto_1_name = l.nome_file;
                            let.foto_1_crc = info[1];
                            break;
                        case 2:
                            let.foto_2 = info[0];
                            let.foto_2_name = l.nome_file;
                            let.foto_2_crc = info[1];
                            break;

                        case 3:
                            let.foto_3 = info[0];
                            let.foto_3_name = l.nome_file;
                            let.foto_3_crc = info[1];
                            break;
                    }

                }
            }
            System.gc();
        }
        return result;
    }

    /**
     * Recupero delle informazioni di una foto in formato base 64;
     *
     * @param context contesto dell'applicazione
     * @param nomeFoto nome del file della foto
     * @param filePath percorso completo del file della foto
     * @return contenuto in base 64 e CRC della foto
     */
    public static String[] getBase64FromPhoto(Context context, String nomeFoto, String filePath){

        // Returns a two-element array: index 0 holds the Base64 file content and index 1 the CRC
        // string from UtilityHelper. Locations are tried in order: the StorageEngine photo file by
        // name, the stored path, the internal-storage copy, then the external-storage copy. The
        // first file that exists is used. If none exists or an IOException occurs, the unset
        // entries stay null and flow into the reading's foto fields.
        String [] info = new String[2];

        try {
            File photo = AppContext.StorageEngine.getFile(context, AppConsts.STORAGE_PHOTOS_DIR, nomeFoto);
            //Controllo che la foto inviata dall'utente esista nella app
            if (photo.exists()) {
                // Base64.DEFAULT wraps the output with line breaks, so any receiver of these
                // strings must accept wrapped Base64.
                String content64 = Base64.encodeToString(fromFileToByteArray(photo), Base64.DEFAULT);
                Log.d("GEA_TOP_LOG_PHOTO",context.getString(R.string.log_photo_from_disk_generic)+ (content64!=null && !content64.isEmpty()));
                info[0]= content64;
                // The CRC is computed by reading the file again, not from the encoded bytes. Both
                // reads must therefore see the same file content for the pair to agree.
                info[1]= UtilityHelper.getCRCFromFile(photo);
            }
            else{

                File existsFilePath = new File(filePath);
                if(existsFilePath.exists()){
                    String content64 = Base64.encodeToString(fromFileToByteArray(existsFilePath), Base64.DEFAULT);
                    Log.d("GEA_TOP_LOG_PHOTO",context.getString(R.string.log_photo_from_path )+(content64!=null && !content64.isEmpty())+filePath);
                    info[0]= content64;
                    info[1]= UtilityHelper.getCRCFromFile(existsFilePath);
                }
                else {
                    // Falls back to internal and then external storage under the same photo name
                    // only when neither the default location nor the stored path exists.
                    photo = AppContext.StorageEngine.getInternalFile(context, AppConsts.STORAGE_PHOTOS_DIR, nomeFoto);
                    if (photo.exists()) {
                        String content64 = Base64.encodeToString(fromFileToByteArray(photo), Base64.DEFAULT);
                        info[0]= content64;
                        info[1]= UtilityHelper.getCRCFromFile(photo);

                        Log.d("GEA_TOP_LOG_PHOTO",context.getString(R.string.log_photo_from_disk_internal)+ (content64!=null && !content64.isEmpty()));
                    }
                    else{
                        photo = AppContext.StorageEngine.getExternalFile(context, AppConsts.STORAGE_PHOTOS_DIR, nomeFoto);
                        if (photo.exists()) {
                            String content64 = Base64.encodeToString(fromFileToByteArray(photo), Base64.DEFAULT);
                            Log.d("GEA_TOP_LOG_PHOTO",context.getString(R.string.log_photo_from_disk_external)+ (content64!=null && !content64.isEmpty()));
                            info[0]= content64;
                            info[1]= UtilityHelper.getCRCFromFile(photo);
                        }
                    }
                }
            }
        } catch (IOException e1) {
            // An IOException from reading or CRC computation is only printed. The array is still
            // returned with whatever entries were set before the failure.
            e1.printStackTrace();
        }
        return info;

    }

    /**
     * Legge il contenuto di un file in un array di byte.
     * @param file file da leggere
     * @return contenuto del file
     */
    public static byte[] fromFileToByteArray(File file)
    {
        // Reads the file in 8192-byte chunks into a growing buffer and returns every byte read. A
        // read error midway is printed, and the bytes read so far are returned. A missing file
        // yields a one-element array holding 0. The stream is closed in finally on every path.
        InputStream inputStream = null;
        try
        {
            inputStream = new FileInputStream(file);
            byte[] buffer = new byte[8192];
            int bytesRead;
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            try
            {
                // read returns -1 at end of file. Each chunk is written with its actual length
                // bytesRead, because the last chunk is usually shorter than the buffer.
                while ((bytesRead = inputStream.read(buffer)) != -1)
                {
                    output.write(buffer, 0, bytesRead);
                }
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
            return output.toByteArray();
        }
        catch (FileNotFoundException e)
        {
            e.printStackTrace();
        }
        finally
        {
            // The result array is built before close runs, so an exception from close is discarded
            // without changing what is returned.
            if (inputStream != null)
                try { inputStream.close(); } catch (IOException ignored) { }
        }
        return new byte[1];
    }

    /**
     * Gets the linear list reading .
     *
     * @return list of linear readings
     */

    public static List<Lettura> getLinearListReading() {
        // Uses the same selection and paging as the list screen, always in linear-navigation
        // order. Each reading gets ente_descrizione and addLetturaExtraData. Unlike
        // getSingolaLettura, it does not assign new Rilevazioni and Fotos lists first, so loaded
        // readings must already carry non-null lists.
        SQLUtils.clearCache();

        from = new Select().from(Lettura.class);

        from = createFromLetture(false, false, from);

        createOrderLinearReadings();

        createLimitLetture();
        Log.d("GEA_LOG_DEBUG", "LINEAR NAVIGATION query lettura "+from.toSql());
        List<Lettura> result=from.execute();
        if (result.size()>0){
            Log.d("GEA_LOG_DEBUG", "*getListaLetture  letture utente "+result.size());
            List<Ente> enti = new Select().from(Ente.class).execute();
            for(Lettura let : result){
                for (Ente ente : enti){
                    if (let.ente_id==ente.ente_id){
                        let.ente_descrizione=ente.ente_descrizione;
                        break;
                    }
                }
                addLetturaExtraData(let);
            }
        }
        return result;
    }

    /**
     * Get the list of readings having their geographical coordinates set
     *
     * @return the list of readings having their geographical coordinates set
     *
     */
    public static List<Lettura> getMapReadings(){
        // Keeps readings that have both coordinates present and not equal to the string '-1',
        // applies the AppContext filters and SPE exclusion, and sorts by latitude then longitude.
        // No paging is applied, and no extra data is loaded.
        From select = new Select().from(Lettura.class)
                .where("latitudine IS NOT NULL")
                .and("longitudine IS NOT NULL")
                .and("latitudine != '-1'")
                .and("longitudine != '-1'");

        select = createFromLetture(false, false, select);

        return select.orderBy("latitudine, longitudine").execute();
    }

    /**
     * Conta le letture non ancora lette da inserire nella mappa.
     * @return numero di letture
     */
    public static int getCountMapReadings() {

        // Counts the same filtered readings with coordinates as getMapReadings, but leaves out
        // stato LET. The orderBy does not change the counted value.
        From select = new Select().from(Lettura.class)
                .where("latitudine IS NOT NULL")
                .and("longitudine IS NOT NULL")
                .and("latitudine != '-1'")
                .and("longitudine != '-1'");

        select = createFromLetture(false, false, select);
        select = select.where("stato != ?", "LET");

        return select.orderBy("latitudine, longitudine")
                .count();
    }

    /**
     * Passing onlyDone true to createFromLetture skips every AppContext filter and keeps only
     * stato LET rows without a time limit. This therefore counts all completed readings that have
     * coordinates.
     */
    public static int getCountMapReadingsDone() {

        From select = new Select().from(Lettura.class)
                .where("latitudine IS NOT NULL")
                .and("longitudine IS NOT NULL")
                .and("latitudine != '-1'")
                .and("longitudine != '-1'");

        select = createFromLetture(true, false, select);

        return select.orderBy("latitudine, longitudine")
                .count();
    }

    /**
     * Counts completed readings with coordinates whose matricola_radio has a radio_dati row with
     * chiave ERROR_FLAGS and a valore that is neither empty nor '0'. This is the rule
     * isReadingAlarmed applies to one reading, expressed in SQL. AppContext filters are skipped
     * because onlyDone is true.
     */
    public static int getCountMapReadingsWithAlarm() {

        From select = new Select().from(Lettura.class)
                .where("latitudine IS NOT NULL")
                .and("longitudine IS NOT NULL")
                .and("latitudine != '-1'")
                .and("longitudine != '-1'")
                .and("matricola_radio IN (SELECT matricola_radio FROM radio_dati WHERE chiave = ? AND valore != '' AND valore != '0')", "ERROR_FLAGS");

        select = createFromLetture(true, false, select);

        return select.orderBy("latitudine, longitudine")
                .count();
    }

    /**
     * Returns readings whose matricola_contatore_padre equals the given matricola, in
     * linear-navigation order, with ente_descrizione and extra data filled in. No AppContext
     * filters, SPE exclusion or paging are applied.
     */
    public static List<Lettura> getDefalchi(String matricola) {
        from = new Select().from(Lettura.class);

        createOrderLinearReadings();
        from = from.where("matricola_contatore_padre = ?", matricola);
        List<Lettura> result=from.execute();
        if (result.size()>0){
            Log.d("GEA_LOG_DEBUG", "*getDefalchi  letture utente "+result.size());
            List<Ente> enti = new Select().from(Ente.class).execute();
            for(Lettura let : result){
                for (Ente ente : enti){
                    if (let.ente_id==ente.ente_id){
                        let.ente_descrizione=ente.ente_descrizione;
                        break;
                    }
                }
                addLetturaExtraData(let);
            }
        }
        return result;
    }

    /**
     * Restituisce la posizione della lettura nell'elenco ordinato secondo il tipo di navigazione.
     *
     * @return indice della lettura
     */
    public static int indexForReading(int tipoLettura, Lettura lettura) {
        // Rebuilds the navigation query and returns the position of the given reading in it, or -1
        // when indexOf finds no equal element. tipoLettura 0 uses the linear order. Type 3
        // restricts to readings sharing the given reading's matricola_contatore_padre and uses the
        // list order. Any other value uses the list order over the filtered set.
        SQLUtils.clearCache();
        from = new Select("lettura_id").from(Lettura.class);

        from = createFromLetture(false, false, from);
        switch (tipoLettura) {
            case 0:
                createOrderLinearReadings();
                break;
            case 3:
                from = from.where("matricola_contatore_padre = ?", lettura.matricola_contatore_padre);
                CreateOrderLetture(false);
                break;
            default:
                CreateOrderLetture(false);
                break;
        }
        return from.execute().indexOf(lettura);
    }

    /**
     * Recupera la lista di letture.
     * @return elenco delle letture
     */
    public static List<Lettura> getListaLetture(){
        // Shortcut for all filtered readings, with no onlyDone restriction and no time limit.
        return getListaLetture(false,false);
    }

    /**
     * Recupera tutte le letture presenti nel database per eliminarle.
     * @return elenco di tutte le letture
     */
    public static  List<Lettura> getAllReading(){

        // Loads every reading row with no filters, SPE exclusion, ordering or extra data.
        SQLUtils.clearCache();
        from = new Select().from(Lettura.class);

        Log.d("GEA_LOG_DEBUG", "getAllReading query lettura LISTA svuota database "+from.toSql());
        return from.execute();
    }

    /**
     * Recupera la lista di letture da inserire nel fragment della lista.
     * @return elenco delle letture
     */
    public static List<Lettura> getListaLetture(boolean onlyDone, boolean withTimeLimit){
        // With onlyDone false, the AppContext filters and the sortType order apply. With onlyDone
        // true, only LET readings are kept, ordered by ente_id, lavorazione_id and sequenza. In
        // that case withTimeLimit also keeps only those whose stato_time is within the last ten
        // minutes. Paging from AppContext.Filters applies in both cases.
        SQLUtils.clearCache();
        from = new Select().from(Lettura.class);

        from = createFromLetture(onlyDone, withTimeLimit, from);

        CreateOrderLetture(onlyDone);

        createLimitLetture();

        Log.d("GEA_LOG_DEBUG", "getListaLetture query lettura LISTA fragment "+from.toSql());
        List<Lettura> result=from.execute();
        if (result.size()>0){
            Log.d("GEA_LOG_DEBUG", "*getListaLetture  letture utente "+result.size());
            List<Ente> enti = new Select().from(Ente.class).execute();
            for(Lettura let : result){
                Log.d("GEA_LOG_DEBUG", "* lettura utente "+let.utente + "lettura matricola "+ let.matricola + "* lettura stato "+ let.stato);
                for (Ente ente : enti){
                    if (let.ente_id==ente.ente_id){
                        let.ente_descrizione=ente.ente_descrizione;
                        break;
                    }
                }
                addLetturaExtraData(let);
            }
        }
        return result;
    }



    /**
     * Fills the upload fields through loadReadingSerializedData, then serializes the whole reading
     * with the shared Gson instance. The reading's Fotos list must be non-null, because that
     * method adds to it.
     */
    public static String serializeFullReadingContent(Lettura lettura) {
        loadReadingSerializedData(lettura);
        return RestClient.GSON.toJson(lettura);
    }

    /**
     * Loads the rilevazioni, photos and activities of a Lettura object
     *
     * @param let
     *            Lettura object to be completed
     */
    public static void addLetturaExtraData(Lettura let){
        // Replaces the reading's Rilevazioni, Fotos and mActivities with the current database
        // rows. Rilevazioni and Fotos are cleared and refilled in place, so any other reference to
        // those lists sees the new content. selectRilevazioni is only turned into SQL for the log
        // line; the rows come from the identical query executed beside it.
        From selectRilevazioni = new Select().from(LetturaRilevazione.class).where("let_lettura_id=?", let.lettura_id);
        List<LetturaRilevazione> rilevazioni = new Select().from(LetturaRilevazione.class).where("let_lettura_id=?", let.lettura_id).execute();
        Log.d("LOG_DB_QUERY", "query rilevazioni= "+selectRilevazioni.toSql()+" lettura id="+let.lettura_id);
        let.Rilevazioni.clear();
        let.Rilevazioni.addAll(rilevazioni);

        // The appalto must be found, because its flag is read directly. Unlike
        // loadReadingSerializedData, copied photos with indice_foto 1 or 2 are appended after the
        // reading's own photos and keep their original names and lettura_id.
        Appalto appalto = CommonsDAO.getAppaltoById(let.appalto_id);

        List<LetturaFoto> f = new Select().from(LetturaFoto.class).where("lettura_id=?", let.lettura_id).execute();
        List<LetturaFoto> fotos_609 = new ArrayList<>();
        let.Fotos.clear();
        let.Fotos.addAll(f);

        if(appalto.ribadisci_foto_609 == 1) {
            fotos_609 = new Select().from(LetturaFoto.class)
                    .where("lettura_id=?", let.lettura_id_cartello_copy)
                    .execute();
            for (LetturaFoto ff : fotos_609) {
                if (ff.indice_foto == 1 || ff.indice_foto == 2) {
                    let.Fotos.add(ff);
                }
            }
        }

        // mActivities is cleared before being replaced, so it must be non-null on entry. The new
        // list comes straight from the query.
        let.mActivities.clear();
        let.mActivities = new Select().from(ActivityEntity.class).where("reading_id=?", let.lettura_id).execute();
    }

    /**
     * Recupera la lista di letture da inserire nel fragment di ricerca.
     * @return elenco delle letture trovate
     */
    public static List<Lettura> getSearchListReading(){
        // Builds a search from AppContext.Filters.searchParams. Each non-empty parameter adds a
        // LIKE condition, at most 20 rows are returned, and rows with stato SPE are left out. The
        // list-screen filters from createFromLetture are not applied here.
        SQLUtils.clearCache();
        from = new Select().from(Lettura.class);

        // Both search helpers act on the shared from field, so it must be assigned just above
        // before they run.
        createFromSearchReading();

        createFromSearchOrderReading();

        from.limit(20);

        Log.d("GEA_LOG_DEBUG", "query lettura SEARCH fragment "+from.toSql());
        from = from.where("stato != ?", "SPE");
        List<Lettura> result=from.execute();
        if (result.size()>0){
            Log.d("GEA_LOG_DEBUG", "* letture utente "+result.size());
            List<Ente> enti = new Select().from(Ente.class).execute();
            for(Lettura let : result){
                Log.d("GEA_LOG_DEBUG", "* lettura utente "+let.utente);
                Log.d("GEA_LOG_DEBUG", "* lettura matricola "+let.matricola);
                Log.d("GEA_LOG_DEBUG", "* lettura stato "+let.stato);
                for (Ente ente : enti){
                    if (let.ente_id==ente.ente_id){
                        let.ente_descrizione=ente.ente_descrizione;
                        break;
                    }
                }
                addLetturaExtraData(let);
            }

        }

        return result;
    }

    /**
     * Get the (only) active reading for a given matricola
     *
     * @param matricola
     *            the matricola to search active reading by
     * @return the active reading for the given "matricola"
     */
    public static Lettura getActiveLetturaByMatricola(String matricola){
        // Considers only readings in state ASS, CAR or LET, so SPE and any other state are
        // ignored. If several rows match, the first one the database returns is used.
        Lettura lettura = new Select().from(Lettura.class).where("matricola = ?", matricola).and("stato IN ('ASS', 'CAR', 'LET')").executeSingle();
        if(lettura != null)
            addLetturaExtraData(lettura);
        return lettura;
    }

    /**
     * Retrieve a reading from a punto erogazione
     *
     * @param pdr
     *            the punto erogazione id
     * @return the reading or null if not found
     */
    public static Lettura getLetturaByPuntoErogazione(String pdr) {
        // Follows the punto erogazione to its punto presa, then to the census configuration for
        // that presa's ente and fornitura. The configuration names the Lettura column,
        // campo_collegamento, that must equal the erogazione's campo_collegato. Returns null when
        // the erogazione or configuration is missing, and only considers readings in state ASS,
        // CAR or LET.
        PuntoErogazione pt = PreseDAO.getPuntoErogazioneById(pdr);
        if (pt == null)
            return null;
        PuntoPresa pp = PreseDAO.getPuntoPresaById(pt.punto_presa_id);
        ConfigurazioneCensimentoPrese cfg = PreseDAO.getConfgurazioneByEnteAndFornitura(pp.ente_id, pp.fornitura);
        if (cfg == null)
            return null;
        // campo_collegamento is spliced into the SQL as a column name, while the compared value is
        // passed as a bound parameter.
        Lettura let = new Select().from(Lettura.class).where(cfg.campo_collegamento + " = ?", pt.campo_collegato).and("stato IN ('ASS', 'CAR', 'LET')").executeSingle();
        if (let != null)
            addLetturaExtraData(let);
        return let;
    }

    /**
     * Recupera i vari indrizzi da inserire nella lista indirizzi.
     * @return elenco degli indirizzi raggruppati
     */
    public static List<ItemListRaggruppamenti> getIndirizzi(ReadingFilters filtro){
        // Runs the grouped address query from CreateQueryLists and turns each row into an
        // ItemListRaggruppamenti with per-address totals. Bound values must follow the order of
        // the ? placeholders in that query: localita first, then comune. Each is added only when
        // its filter is non-empty, exactly as CreateQueryLists adds its placeholders.
        Log.d("LOG_DB_QUERY", "getIndirizzi = "+filtro.toString());
        SQLUtils.clearCache();
        List<ItemListRaggruppamenti> result= new ArrayList<ItemListRaggruppamenti>();

        String db_query = CreateQueryLists(filtro, "indirizzi");

        ArrayList<String> arr_params = new ArrayList<String>();

        if(filtro.localita!=null && filtro.localita.length()>0){
            // Values are upper-cased to match the UPPER(...) expressions in the SQL. Example:
            // localita 'Centro' binds as 'CENTRO' and matches rows whose localita is stored as
            // 'centro'.
            arr_params.add(filtro.localita.toUpperCase());
            Log.d("LOG_DB_QUERY", "INDIRIZZI localita = "+filtro.localita);
        }

        if(filtro.comune!=null && filtro.comune.length()>0){
            arr_params.add(filtro.comune.toUpperCase());
            Log.d("LOG_DB_QUERY", "INDIRIZZI comune = "+filtro.comune);
        }

        Log.d("LOG_DB_QUERY", "getIndirizzi QUERY "+db_query);
        // A null argument array is passed when no filter added a value, because the query then
        // contains no placeholders.
        Cursor c = ActiveAndroid.getDatabase().rawQuery(db_query, arr_params.size()>0 ? arr_params.toArray(new String[0]) : null);
        // Columns are read by name. The aliases written by CreateQueryLists (totali, letture,
        // impossibili, letture_acc_a and the others) must therefore stay in step with these
        // lookups. Rows arrive in the ORDER BY chosen by sortType.
        if(c!=null && c.getCount()>0){
            c.moveToFirst();
            for (int i = 0; i < c.getCount(); i++) {
                int nameIndex= c.getColumnIndex("ente_descrizione");
                Log.d("LOG_DB_QUERY", c.getColumnName(nameIndex));
                String ente_descrizione = c.getString(nameIndex);
                String comune = c.getString(c.getColumnIndex("comune"));
                String indirizzo =c.getString(c.getColumnIndex("indirizzo"));
                int totali= c.getInt(c.getColumnIndex("totali"));
                int letture= c.getInt(c.getColumnIndex("letture"));
                int impossibili= c.getInt(c.getColumnIndex("impossibili"));
                int letture_acc_a= c.getInt(c.getColumnIndex("letture_acc_a"));
                int letture_acc_n= c.getInt(c.getColumnIndex("letture_acc_n"));
                int letture_acc_p= c.getInt(c.getColumnIndex("letture_acc_p"));
                int ordine_vie= c.getInt(c.getColumnIndex("ordine_vie"));
                int ordine_utenti= c.getInt(c.getColumnIndex("ordine_utenti"));
                result.add(new ItemListRaggruppamenti(ente_descrizione,comune,indirizzo,totali,letture,impossibili,ordine_vie,ordine_utenti, letture_acc_a, letture_acc_n, letture_acc_p));
                c.moveToNext();
            }
            c.close();
        }
        return result;
    }

    /**
     * Recupera i vari civici da inserire nella lista civici.
     * @return elenco dei civici raggruppati
     */
    public static List<ItemListRaggruppamenti> getCivici(ReadingFilters filtro){
        // Follows the same pattern as getIndirizzi for house numbers, with a third bound value for
        // indirizzo. The binding order localita, comune, indirizzo matches the placeholders
        // CreateQueryLists writes for the civici type.
        Log.d("LOG_DB_QUERY", "getCivici = "+filtro.toString());
        SQLUtils.clearCache();
        List<ItemListRaggruppamenti> result= new ArrayList<ItemListRaggruppamenti>();

        String db_query = CreateQueryLists(filtro, "civici");

        ArrayList<String> arr_params = new ArrayList<String>();

        if(filtro.localita!=null && filtro.localita.length()>0){
            arr_params.add(filtro.localita.toUpperCase());
            Log.d("LOG_DB_QUERY", "CIVICI localita = "+filtro.localita);
        }

        if(filtro.comune!=null && filtro.comune.length()>0){
            arr_params.add(filtro.comune.toUpperCase());
            Log.d("LOG_DB_QUERY", "CIVICI comune = "+filtro.comune);
        }
        if(filtro.indirizzo!=null && filtro.indirizzo.length()>0){
            arr_params.add(filtro.indirizzo.toUpperCase());
            Log.d("LOG_DB_QUERY", "CIVICI indirizzo = "+filtro.indirizzo);
        }

        Log.d("LOG_DB_QUERY", "getCivici QUERY "+db_query);

        Cursor c = ActiveAndroid.getDatabase().rawQuery(db_query, arr_params.size()>0 ? arr_params.toArray(new String[0]) : null);
        if(c!=null && c.getCount()>0){
            c.moveToFirst();
            for (int i = 0; i < c.getCount(); i++) {
                Log.d("LOG_DB_QUERY", c.getColumnName(c.getColumnIndex("ente_descrizione")));
                String comune = c.getString(c.getColumnIndex("comune"));
                String indirizzo =c.getString(c.getColumnIndex("indirizzo"));
                String civico =c.getString(c.getColumnIndex("civico"));
                int totali= c.getInt(c.getColumnIndex("totali"));
                int letture= c.getInt(c.getColumnIndex("letture"));
                int impossibili= c.getInt(c.getColumnIndex("impossibili"));
                int letture_acc_a= c.getInt(c.getColumnIndex("letture_acc_a"));
                int letture_acc_n= c.getInt(c.getColumnIndex("letture_acc_n"));
                int letture_acc_p= c.getInt(c.getColumnIndex("letture_acc_p"));
                int ordine_vie= c.getInt(c.getColumnIndex("ordine_vie"));
                int ordine_utenti= c.getInt(c.getColumnIndex("ordine_utenti"));
                // This call passes comune, indirizzo and civico in the positions where
                // getIndirizzi passes ente_descrizione, comune and indirizzo. Each field thus
                // shifts one level down the address hierarchy.
                result.add(new ItemListRaggruppamenti(comune,indirizzo,civico,totali,letture,impossibili,ordine_vie,ordine_utenti, letture_acc_a, letture_acc_n, letture_acc_p));
                c.moveToNext();
            }
            c.close();
        }
        return result;
    }
    /**
     * Recupera la distinct delle localita.
     * @return elenco delle localita raggruppate
     */
    public static List<ItemListRaggruppamenti> getComuni(ReadingFilters filtro){
        // Uses CreateSingleQueryList, which writes no placeholders, so no arguments are bound.
        // Rows are grouped by upper-cased comune and localita.
        Log.d("LOG_DB_QUERY", "getComuni = "+filtro.toString());
        SQLUtils.clearCache();
        List<ItemListRaggruppamenti> result= new ArrayList<ItemListRaggruppamenti>();
        String db_query=CreateSingleQueryList(filtro,"comuni");
        Cursor c = ActiveAndroid.getDatabase().rawQuery(db_query, null);
        if(c!=null && c.getCount()>0){
            c.moveToFirst();
            String[] columnNames= c.getColumnNames();
            for (String c_name: columnNames) {
                Log.d("LOG_DB_QUERY", "COMUNI "+c_name);
            }
            for (int i = 0; i < c.getCount(); i++) {
                String ente_desc= c.getString(c.getColumnIndex("ente_descrizione"));
                String localita = c.getString(c.getColumnIndex("localita"));
                // Both names are trimmed and upper-cased. When comune is empty, it is replaced by
                // the localita, and totali then comes from the localita count instead of the
                // comune count. Example: comune '' and localita ' frazione ' give comune
                // 'FRAZIONE' with totali_localita as the total.
                if (!TextUtils.isEmpty(localita))
                    localita = localita.trim().toUpperCase();
                String comune = c.getString(c.getColumnIndex("comune"));
                if (!TextUtils.isEmpty(comune))
                    comune = comune.trim().toUpperCase();
                // count() skips null values, so each total is the number of rows in the group
                // where that column is non-null.
                int totali_localita= c.getInt(c.getColumnIndex("totali_localita"));
                int totali_comune= c.getInt(c.getColumnIndex("totali_comune"));
                int totali=0;
                if(comune!=null && comune.length()>0) {
                    totali=totali_comune;
                }else{
                    comune=localita;
                    totali=totali_localita;
                }
                int letture= c.getInt(c.getColumnIndex("letture"));
                int impossibili= c.getInt(c.getColumnIndex("impossibili"));
                ItemListRaggruppamenti item = new ItemListRaggruppamenti("",ente_desc,localita,totali,letture,impossibili,0,0);
                // comune is assigned after construction and holds either the comune or the
                // localita substitute computed above.
                item.comune = comune;
                result.add(item);
                c.moveToNext();
            }
            c.close();
        }
        return result;
    }


    /**
     * Recupera l'elenco degli enti.
     * @return elenco degli enti raggruppati
     */
    public static List<ItemListRaggruppamenti> getEnti(ReadingFilters filtro){
        // Lists enti with their reading totals. CreateQueryLists may write an ente id found by
        // description into filtro.enteId.
        Log.d("LOG_DB_QUERY", "getEnti = "+filtro.toString());
        SQLUtils.clearCache();
        List<ItemListRaggruppamenti> result= new ArrayList<ItemListRaggruppamenti>();
        String db_query=CreateQueryLists(filtro,"enti");
        Cursor c = ActiveAndroid.getDatabase().rawQuery(db_query, null);
        if(c!=null && c.getCount()>0){
            c.moveToFirst();
            for (int i = 0; i < c.getCount(); i++) {
                String codice= c.getString(c.getColumnIndex("ente_id"));
                String ente_desc = c.getString(c.getColumnIndex("ente_descrizione"));
                int totali= c.getInt(c.getColumnIndex("totali"));
                int letture= c.getInt(c.getColumnIndex("letture"));
                int impossibili= c.getInt(c.getColumnIndex("impossibili"));
                result.add(new ItemListRaggruppamenti("",codice,ente_desc, totali, letture, impossibili, 0, 0));
                c.moveToNext();
            }
            c.close();
        }
        // When at least one ente is found, a final entry with id '0' and the label 'Tutti gli
        // enti' is appended after the real enti. An empty result stays empty.
        if(result.size()>0){
            ItemListRaggruppamenti item = new ItemListRaggruppamenti("","0","Tutti gli enti",0,0,0,0,0);
            result.add(item);
        }
        return result;
    }

    /**
     * Recupera l'elenco delle zone.
     * @return elenco delle zone raggruppate
     */
    public static List<ItemListRaggruppamenti> getRoutes(ReadingFilters filtro){
        Log.d("LOG_DB_QUERY", "getRoutes = "+filtro.toString());
        SQLUtils.clearCache();
        List<ItemListRaggruppamenti> result= new ArrayList<ItemListRaggruppamenti>();
        String db_query=CreateQueryLists(filtro,"zona");
        Cursor c = ActiveAndroid.getDatabase().rawQuery(db_query, null);
        if(c!=null && c.getCount()>0){
            c.moveToFirst();
            for (int i = 0; i < c.getCount(); i++) {
                String zona = c.getString(c.getColumnIndex("zona"));
                String ente_desc = c.getString(c.getColumnIndex("ente_descrizione"));
                int totali= c.getInt(c.getColumnIndex("totale_zona"));
                int letture= c.getInt(c.getColumnIndex("letture"));
                int impossibili= c.getInt(c.getColumnIndex("impossibili"));
                // zona is passed as both the id and the description of the list item, and totals
                // come from the totale_zona alias.
                result.add(new ItemListRaggruppamenti(ente_desc,zona, zona, totali, letture,impossibili, 0, 0));
                c.moveToNext();
            }
            c.close();
        }
        return result;
    }

    /**
     * Recupera l'elenco delle lavorazioni.
     * @return elenco delle lavorazioni raggruppate
     */
    public static List<ItemListRaggruppamenti> getLavorazioni(ReadingFilters filtro){
        // Groups non-SPE readings by progressivo and counts E outcomes, N outcomes and the total
        // for each group. Readings are joined to lavorazione on both lavorazione_id and ente. When
        // results exist, a final entry with id '0' is appended, using the localized label when
        // mainActivity is available and the Italian text otherwise.
        Log.d("LOG_DB_QUERY", "getLavorazioni = "+filtro.toString());
        SQLUtils.clearCache();
        List<ItemListRaggruppamenti> result= new ArrayList<ItemListRaggruppamenti>();
        String db_query="SELECT lav.lavorazione_progressivo " +
                "                       , lav.lavorazione_nome " +
                "                       , SUM(CASE WHEN le.lettura_eseguita='E' THEN 1 ELSE 0 END) as letture " +
                "                       , SUM(CASE WHEN le.lettura_eseguita='N' THEN 1 ELSE 0 END) as impossibili " +
                "                        , count(*) AS totale " +
                "                    "+
                " FROM Letture AS le " +
                "               LEFT JOIN lavorazione AS lav ON le.lavorazione_id=lav.lavorazione_id AND le.ente_id=lav.lavorazione_ente" +
                "              " +
                "                    ";
        // The carico filter comes from the passed filter first, else from AppContext.Filters, and
        // its id is concatenated into the SQL. Exactly one of the three WHERE variants is
        // appended, so a single WHERE clause precedes GROUP BY.
        if(filtro.caricoTerminale!=null)
            db_query= db_query + "WHERE le.stato!='SPE' and le.carico="+filtro.caricoTerminale.id+" ";
        else if(AppContext.Filters.caricoTerminale!=null )
            db_query= db_query + "WHERE le.stato!='SPE' and le.carico="+AppContext.Filters.caricoTerminale.id+" ";
        else
            db_query= db_query + "WHERE le.stato!='SPE'";
        db_query=db_query+
                "                GROUP BY progressivo;"
        ;
        Log.d("LALLA", db_query);

        Cursor c = ActiveAndroid.getDatabase().rawQuery(db_query, null);
        if(c!=null && c.getCount()>0){
            c.moveToFirst();
            for (int i = 0; i < c.getCount(); i++) {
                String lavorazione_nome = c.getString(c.getColumnIndex("lavorazione_nome"));
                String lavorazione_progressivo = c.getString(c.getColumnIndex("lavorazione_progressivo"));
                int totali= c.getInt(c.getColumnIndex("totale"));
                int letture= c.getInt(c.getColumnIndex("letture"));
                int impossibili= c.getInt(c.getColumnIndex("impossibili"));
                result.add(new ItemListRaggruppamenti(filtro.ente,lavorazione_progressivo, "Lav. "+lavorazione_nome, totali, letture,impossibili, 0, 0));
                c.moveToNext();
            }
            c.close();
        }
        if(result.size()>0){
            ItemListRaggruppamenti item = new ItemListRaggruppamenti("",
                    "0",
                    AppContext.mainActivity!=null
                            ? AppContext.mainActivity.getString(R.string.all_lav)
                            : "Tutte le lavorazioni"
                    ,0,0,0, 0, 0);
            result.add(item);
        }
        Log.d("LALLA", "" + result.size());
        return result;
    }

    /**
     * Counts CAR readings of the given progressivo whose data_fine equals today's date as
     * yyyy-MM-dd in the device's default time zone. The match is exact text, so a data_fine stored
     * in another format is not counted.
     */
    public static int getNumberOfLettureExpiringTodayByLavorazione(int lavorazioneId) {

        String currentDate = new SimpleDateFormat("yyyy-MM-dd").format(new Date());

        return new Select()
                .from(Lettura.class)
                .where("progressivo = ?", lavorazioneId)
                .and("data_fine = ?", currentDate)
                .and("stato = 'CAR'")
                .count();
    }



    /**
     * Crea la query base per le liste raggruppate.
     * @param filters filtri da applicare
     * @param tipo tipo di raggruppamento
     * @return la query
     */
    static String CreateQueryLists(ReadingFilters filters, String tipo) {
        // Builds grouped-list SQL for the tipo indirizzi, civici, comuni, enti or zona; any other
        // tipo returns an empty string. Every variant joins letture to ente and excludes stato
        // SPE. Numeric filters are concatenated into the text, while localita, comune and
        // indirizzo become ? placeholders the caller must bind in that order.
        Log.d("LOG_DB_QUERY","CreateQueryLists "+tipo + " = "+filters.toString());
        String result= "";
        switch (tipo) {
            case "indirizzi":
                String select="";
                // sortType decides which ordering columns are selected. Columns not used by the
                // chosen order are returned as constant 0, so every variant exposes the aliases
                // ordine_vie, ordine_utenti, zona, libro and pagina. sortType 1 and values above 4
                // fall to the default.
                switch (filters.sortType) {
                    case 0:
                        select = "Select 0 as ordine_vie, 0 as ordine_utenti, 0 as zona, 0 as libro, 0 as pagina, ";
                        break;
                    case 2:
                        select = "Select l.ordine_vie, 0 as ordine_utenti, 0 as zona, 0 as libro, 0 as pagina, ";
                        break;
                    case 3:
                        select = "Select l.ordine_utenti, 0 as ordine_vie, 0 as zona, 0 as libro, 0 as pagina, ";
                        break;
                    case 4:
                        select = "Select 0 as ordine_vie, 0 as ordine_utenti, l.zona, l.libro, l.pagina, ";
                        break;
                    default:
                        select = "Select 0 as ordine_vie, 0 as ordine_utenti, 0 as zona, 0 as libro, 0 as pagina, ";
                        break;
                }

                select = select + "e.ente_descrizione, ";
                // When localita is null, the upper-cased comune is reported under the alias
                // comune; otherwise the upper-cased localita is. Example: localita null with
                // comune 'Roma' gives 'ROMA', while localita 'Ostia' gives 'OSTIA' whatever comune
                // holds.
                select = select + "(CASE WHEN l.localita is null THEN UPPER(l.comune)  ELSE UPPER(l.localita) END) as comune , ";
                select = select + "l.indirizzo, ";
                // count(l.indirizzo) counts only rows with a non-null indirizzo. Each sum counts
                // the rows whose lettura_eseguita is E or N, or whose acc is A, N or P.
                select = select + "count(l.indirizzo) as totali, ";
                select = select + "sum(CASE WHEN l.lettura_eseguita='E' THEN 1 ELSE 0 END) as letture,";
                select = select + "sum(CASE WHEN l.lettura_eseguita='N' THEN 1 ELSE 0 END) as impossibili,";
                select = select + "sum(CASE WHEN l.acc='A' THEN 1 ELSE 0 END) as letture_acc_a,";
                select = select + "sum(CASE WHEN l.acc='N' THEN 1 ELSE 0 END) as letture_acc_n,";
                select = select + "sum(CASE WHEN l.acc='P' THEN 1 ELSE 0 END) as letture_acc_p";
                // 'where 1=1' lets every later condition start with 'and', whichever filters are
                // present.
                select=select+" from letture l inner join ente e on l.ente_id=e.ente_id where 1=1  and l.stato!='SPE' ";
                if(filters.enteId>0){
                    select=select+"and e.ente_id="+filters.enteId + " ";
                }
                if(filters.localita!=null && !filters.localita.isEmpty()){
                    // The localita and comune tests use different fallbacks. The localita test
                    // falls back to comune only when localita is null. The comune test falls back
                    // to localita when comune is null or an empty string.
                    select=select+"and CASE WHEN l.localita is null THEN UPPER(l.comune) ELSE UPPER(l.localita) END = ? ";
                }
                if(filters.comune!=null && !filters.comune.isEmpty()){
                    select=select+"and CASE WHEN (l.comune is null or l.comune='') THEN UPPER(l.localita) ELSE UPPER(l.comune) END = ? ";
                }
                // progressivo from the passed filters wins. AppContext.Filters.progressivo is used
                // only when the passed value is 0 or less.
                if(filters.progressivo>0){
                    select=select+"and l.progressivo="+filters.progressivo + " ";
                }else if(AppContext.Filters.progressivo>0){
                    select=select+"and l.progressivo="+AppContext.Filters.progressivo+ " ";
                }
                // carico likewise prefers the passed caricoTerminale and falls back to
                // AppContext.Filters, with its id concatenated into the SQL.
                if(filters.caricoTerminale!=null){
                    select=select+"and l.carico="+filters.caricoTerminale.id+ " ";
                }else if(AppContext.Filters.caricoTerminale!=null){
                    select=select+"and l.carico="+AppContext.Filters.caricoTerminale.id+ " ";
                }
                // GROUP BY always ends with indirizzo and starts with the same columns chosen for
                // sorting, so each group is one address within one ordering key. Example: sortType
                // 4 groups and orders by zona, libro, pagina, indirizzo.
                switch (filters.sortType) {
                    case 0:
                        result= select +"group by l.indirizzo ";
                        break;
                    case 2:
                        result= select + "group by l.ordine_vie, l.indirizzo ";
                        break;
                    case 3:
                        result= select + "group by l.ordine_utenti, l.indirizzo ";
                        break;
                    case 4:
                        result= select +"group by l.zona, l.libro, l.pagina, l.indirizzo ";
                        break;
                    default:
                        result= select +"group by l.indirizzo ";
                        break;
                }

                switch (filters.sortType) {
                    case 0:
                        result= result +"order by l.indirizzo ";
                        break;
                    case 2:
                        result= result +"order by l.ordine_vie, l.indirizzo ";
                        break;
                    case 3:
                        result= result +"order by l.ordine_utenti, l.indirizzo ";
                        break;
                    case 4:
                        result= result +"order by l.zona, l.libro, l.pagina, l.indirizzo ";
                        break;
                    default:
                        result= result +"order by l.indirizzo ";
                        break;
                }
                break;
            // Same structure as indirizzi, but counting and grouping by civico.
            case "civici":
                String select2="";
                switch (filters.sortType) {
                    case 0:
                        select2 = "Select 0 as ordine_vie, 0 as ordine_utenti, 0 as zona, 0 as libro, 0 as pagina, ";
                        break;
                    case 2:
                        select2 = "Select l.ordine_vie, 0 as ordine_utenti, 0 as zona, 0 as libro, 0 as pagina, ";
                        break;
                    case 3:
                        select2 = "Select l.ordine_utenti, 0 as ordine_vie, 0 as zona, 0 as libro, 0 as pagina, ";
                        break;
                    case 4:
                        select2 = "Select 0 as ordine_vie, 0 as ordine_utenti, l.zona, l.libro, l.pagina, ";
                        break;
                    default:
                        select2 = "Select 0 as ordine_vie, 0 as ordine_utenti, 0 as zona, 0 as libro, 0 as pagina, ";
                        break;
                }
                select2 = select2 + "e.ente_descrizione, ";
                select2 = select2 + "(CASE WHEN l.localita is null THEN UPPER(l.comune)  ELSE UPPER(l.localita) END) as comune , ";
                select2 = select2 + "l.indirizzo, ";
                select2 = select2 + "l.civico, ";
                select2 = select2 + "count(l.civico) as totali, ";
                select2 = select2 + "sum(CASE WHEN l.lettura_eseguita='E' THEN 1 ELSE 0 END) as letture,";
                select2 = select2 + "sum(CASE WHEN l.lettura_eseguita='N' THEN 1 ELSE 0 END) as impossibili,";
                select2 = select2 + "sum(CASE WHEN l.acc='A' THEN 1 ELSE 0 END) as letture_acc_a,";
                select2 = select2 + "sum(CASE WHEN l.acc='N' THEN 1 ELSE 0 END) as letture_acc_n,";
                select2 = select2 + "sum(CASE WHEN l.acc='P' THEN 1 ELSE 0 END) as letture_acc_p";
                select2=select2+" from letture l inner join ente e on l.ente_id=e.ente_id where 1=1 and l.stato!='SPE' ";
                if(filters.enteId>0){
                    select2=select2+"and e.ente_id="+filters.enteId + " ";
                }
                if(filters.localita!=null && !filters.localita.isEmpty()){
                    select2=select2+"and CASE WHEN l.localita is null THEN UPPER(l.comune) ELSE UPPER(l.localita) END = ? ";
                }
                if(filters.comune!=null && !filters.comune.isEmpty() ){
                    select2=select2+"and CASE WHEN (l.comune is null or l.comune='') THEN UPPER(l.localita) ELSE UPPER(l.comune) END = ? ";
                }
                // The indirizzo placeholder comes after the localita and comune ones, and
                // getCivici binds the upper-cased value last.
                if(filters.indirizzo!=null && filters.indirizzo.length()>0){
                    select2=select2+"and UPPER(l.indirizzo)  =? ";
                }
                if(filters.progressivo>0){
                    select2=select2+"and l.progressivo="+filters.progressivo + " ";
                }else if(AppContext.Filters.progressivo>0){
                    select2=select2+"and l.progressivo="+AppContext.Filters.progressivo+ " ";
                }
                if(filters.caricoTerminale!=null){
                    select2=select2+"and l.carico="+filters.caricoTerminale.id+ " ";
                }else if(AppContext.Filters.caricoTerminale!=null){
                    select2=select2+"and l.carico="+AppContext.Filters.caricoTerminale.id+ " ";
                }
                // Grouping is by civico only, plus the sort key. Rows are limited to one street
                // only through the indirizzo placeholder when that filter is given.
                switch (filters.sortType) {
                    case 0:
                        select2= select2 +"group by l.civico ";
                        break;
                    case 2:
                        select2= select2 + "group by l.ordine_vie, l.civico ";
                        break;
                    case 3:
                        select2= select2 + "group by l.ordine_utenti, l.civico ";
                        break;
                    case 4:
                        select2= select2 +"group by l.zona, l.libro, l.pagina, l.civico ";
                        break;
                    default:
                        select2= select2 +"group by l.civico ";
                        break;
                }

                switch (filters.sortType) {
                    case 0:
                        result= select2 +"order by l.civico ";
                        break;
                    case 2:
                        result= select2 +"order by l.ordine_vie, l.civico ";
                        break;
                    case 3:
                        result= select2 +"order by l.ordine_utenti, l.civico ";
                        break;
                    case 4:
                        result= select2 +"order by l.zona, l.libro, l.pagina, l.civico ";
                        break;
                    default:
                        result= select2 +"order by l.civico ";
                        break;
                }

                break;
            // Groups by the raw comune and localita pair and counts each column separately.
            // getComuni uses CreateSingleQueryList instead, whose variant groups by the
            // upper-cased values.
            case "comuni":
                String select4 = "Select e.ente_descrizione, l.comune, l.localita, count(l.localita) as totali_localita, count(l.comune) as totali_comune, ";
                select4 = select4 + "sum(CASE WHEN l.lettura_eseguita='E' THEN 1 ELSE 0 END) as letture, ";
                select4 = select4 + "sum(CASE WHEN l.lettura_eseguita='N' THEN 1 ELSE 0 END) as impossibili ";
                select4 = select4 + "from letture l inner join ente e on l.ente_id=e.ente_id where 1=1 and l.stato!='SPE' ";
                if(filters.enteId>0){
                    select4=select4+"and e.ente_id="+filters.enteId + " ";
                }
                if(filters.progressivo>0){
                    select4=select4+"and l.progressivo="+filters.progressivo + " ";
                }else if(AppContext.Filters.progressivo>0){
                    select4=select4+"and l.progressivo="+AppContext.Filters.progressivo+ " ";
                }
                if(filters.caricoTerminale!=null){
                    select4=select4+"and l.carico="+filters.caricoTerminale.id+ " ";
                }else if(AppContext.Filters.caricoTerminale!=null){
                    select4=select4+"and l.carico="+AppContext.Filters.caricoTerminale.id+ " ";
                }
                String group4= select4 +"group by l.comune, l.localita ";
                String order4= group4 +"order by l.comune, l.localita ";
                result= order4;
                break;
            // When filters.ente holds an ente description, the matching id from FiltersDAO.getEnte
            // is written back into filters.enteId, so the passed filter object changes. If no
            // description matches, enteId keeps its earlier value. Integer.parseInt requires the
            // list ids to be numeric.
            case "enti":
                List<ListboxItemWrapper> enti = FiltersDAO.getEnte();
                if(filters.ente!=null && filters.ente.length()>0){
                    for (ListboxItemWrapper ente_item : enti) {
                        if(ente_item.getDescription().equals(filters.ente)){
                            filters.enteId = Integer.parseInt(ente_item.getId());
                        }
                    }
                }
                // Unlike the other variants, progressivo here has no fallback to
                // AppContext.Filters, while carico still has one. The ente condition is added only
                // when a description was given.
                String select5 = "Select e.ente_id, e.ente_descrizione, count(l.comune) as totali, ";
                select5 = select5 + "sum(CASE WHEN l.lettura_eseguita='E' THEN 1 ELSE 0 END) as letture, ";
                select5 = select5 + "sum(CASE WHEN l.lettura_eseguita='N' THEN 1 ELSE 0 END) as impossibili ";
                select5 = select5 + "from letture l inner join ente e on l.ente_id=e.ente_id  where 1=1 and l.stato!='SPE' ";
                if(filters.ente!=null && filters.ente.length()>0){
                    select5 = select5+"and e.ente_id="+filters.enteId+" ";
                }
                if(filters.progressivo>0){
                    select5=select5+"and l.progressivo="+filters.progressivo + " ";
                }
                if(filters.caricoTerminale!=null){
                    select5=select5+"and l.carico="+filters.caricoTerminale.id+ " ";
                }else if(AppContext.Filters.caricoTerminale!=null){
                    select5=select5+"and l.carico="+AppContext.Filters.caricoTerminale.id+ " ";
                }
                String group5= select5 +"group by e.ente_id ";
                String order5= group5 +"order by e.ente_descrizione ";
                result= order5;

                break;
            // Groups by zona using count(l.zona). Rows with a null zona therefore form one group
            // whose totale_zona is 0.
            case "zona":
                String select3 = "Select e.ente_descrizione, l.zona, count(l.zona) as totale_zona, ";
                select3 = select3 + "sum(CASE WHEN l.lettura_eseguita='E' THEN 1 ELSE 0 END) as letture, ";
                select3 = select3 + "sum(CASE WHEN l.lettura_eseguita='N' THEN 1 ELSE 0 END) as impossibili ";
                select3 = select3 + "from letture l inner join ente e on l.ente_id=e.ente_id where 1=1 and l.stato!='SPE' ";
                if(filters.enteId>0){
                    select3=select3+"and e.ente_id="+filters.enteId + " ";
                }
                if(filters.progressivo>0){
                    select3=select3+"and l.progressivo="+filters.progressivo + " ";
                }else if(AppContext.Filters.progressivo>0){
                    select3=select3+"and l.progressivo="+AppContext.Filters.progressivo+ " ";
                }
                if(filters.caricoTerminale!=null){
                    select3=select3+"and l.carico="+filters.caricoTerminale.id+ " ";
                }else if(AppContext.Filters.caricoTerminale!=null){
                    select3=select3+"and l.carico="+AppContext.Filters.caricoTerminale.id+ " ";
                }
                String group3= select3 +"group by l.zona ";
                String order3= group3 +"order by l.zona ";
                result= order3;
                break;
        }
        result= result +"";
        Log.d("LOG_DB_QUERY","QUERY DB FOR "+tipo + " = "+result);
        DatabaseUtils.sqlEscapeString(result);
        return result;
    }


    /**
     * Variant of CreateQueryLists for comuni, enti and indirizzi that embeds filter strings as
     * quoted literals instead of placeholders, so its SQL is run with no bound arguments. Its
     * indirizzi variant omits the acc sums, and any other tipo returns an empty string.
     */
    static String CreateSingleQueryList(ReadingFilters filters, String tipo) {

        String result= "";
        switch (tipo) {
            case "comuni":
                String select4 = "SELECT e.ente_descrizione, l.comune, l.localita, count(l.localita) as totali_localita, count(l.comune) as totali_comune, ";
                select4 = select4 + "sum(CASE WHEN l.lettura_eseguita='E' THEN 1 ELSE 0 END) as letture, ";
                select4 = select4 + "sum(CASE WHEN l.lettura_eseguita='N' THEN 1 ELSE 0 END) as impossibili ";
                select4 = select4 + "from letture l inner join ente e on l.ente_id=e.ente_id where 1=1 and l.stato!='SPE' ";
                if(filters.enteId>0){
                    select4=select4+"and e.ente_id="+filters.enteId + " ";
                }
                if(filters.progressivo>0){
                    select4=select4+"and l.progressivo="+filters.progressivo + " ";
                }else if(AppContext.Filters.progressivo>0){
                    select4=select4+"and l.progressivo="+AppContext.Filters.progressivo+ " ";
                }
                if(filters.caricoTerminale!=null){
                    select4=select4+"and l.carico="+filters.caricoTerminale.id+ " ";
                }else if(AppContext.Filters.caricoTerminale!=null){
                    select4=select4+"and l.carico="+AppContext.Filters.caricoTerminale.id+ " ";
                }
                // Grouping by UPPER values merges rows that differ only in letter case. Example:
                // 'Roma' and 'ROMA' with the same localita form one row.
                String group4= select4 +"group by UPPER(l.comune), UPPER(l.localita) ";
                String order4= group4 +"order by UPPER(l.comune), UPPER(l.localita) ";
                result= order4;
                break;
            case "enti":
                String select5 = "SELECT e.ente_id, e.ente_descrizione, count(l.comune) as totali, ";
                select5 = select5 + "sum(CASE WHEN l.lettura_eseguita='E' THEN 1 ELSE 0 END) as letture, ";
                select5 = select5 + "sum(CASE WHEN l.lettura_eseguita='N' THEN 1 ELSE 0 END) as impossibili ";
                // The enti variant applies no filters at all and does not exclude SPE readings.
                select5 = select5 + "from letture l inner join ente e on l.ente_id=e.ente_id ";
                String group5= select5 +"group by e.ente_id ";
                String order5= group5 +"order by e.ente_descrizione ";
                result= order5;
                break;
            case "indirizzi":
                String select="";
                switch (filters.sortType) {
                    case 0:
                        select = "SELECT 0 as ordine_vie, 0 as ordine_utenti, 0 as zona, 0 as libro, 0 as pagina, ";
                        break;
                    case 2:
                        select = "SELECT l.ordine_vie, 0 as ordine_utenti, 0 as zona, 0 as libro, 0 as pagina, ";
                        break;
                    case 3:
                        select = "SELECT l.ordine_utenti, 0 as ordine_vie, 0 as zona, 0 as libro, 0 as pagina, ";
                        break;
                    case 4:
                        select = "SELECT 0 as ordine_vie, 0 as ordine_utenti, l.zona, l.libro, l.pagina, ";
                        break;
                    default:
                        select = "SELECT 0 as ordine_vie, 0 as ordine_utenti, 0 as zona, 0 as libro, 0 as pagina, ";
                        break;
                }

                select = select + "e.ente_descrizione, ";
                select = select + "(CASE WHEN l.localita is null THEN UPPER(l.comune)  ELSE UPPER(l.localita) END) as comune , ";
                select = select + "l.indirizzo, ";
                select = select + "count(l.indirizzo) as totali, ";
                select = select + "sum(CASE WHEN l.lettura_eseguita='E' THEN 1 ELSE 0 END) as letture, ";
                select = select + "sum(CASE WHEN l.lettura_eseguita='N' THEN 1 ELSE 0 END) as impossibili ";
                select=select+"from letture l inner join ente e on l.ente_id=e.ente_id where 1=1 and l.stato!='SPE' ";
                if(filters.enteId>0){
                    select=select+"and e.ente_id="+filters.enteId + " ";
                }
                if(filters.localita!=null && filters.localita.length()>0){
                    // Doubling single quotes keeps a value with an apostrophe inside one SQL
                    // string literal. Example: Sant'Anna is embedded as 'SANT''ANNA'.
                    select=select+"and CASE WHEN l.localita is null THEN UPPER(l.comune) ELSE UPPER(l.localita) END = '"+filters.localita.toUpperCase().replace("'", "''")+"' ";
                }
                if(filters.progressivo>0){
                    select=select+"and l.progressivo="+filters.progressivo + " ";
                }else if(AppContext.Filters.progressivo>0){
                    select=select+"and l.progressivo="+AppContext.Filters.progressivo+ " ";
                }
                if(filters.caricoTerminale!=null){
                    select=select+"and l.carico="+filters.caricoTerminale.id+ " ";
                }else if(AppContext.Filters.caricoTerminale!=null){
                    select=select+"and l.carico="+AppContext.Filters.caricoTerminale.id+ " ";
                }
                switch (filters.sortType) {
                    case 0:
                        result= select +"group by l.indirizzo ";
                        break;
                    case 2:
                        result= select + "group by l.ordine_vie, l.indirizzo ";
                        break;
                    case 3:
                        result= select + "group by l.ordine_utenti, l.indirizzo ";
                        break;
                    case 4:
                        result= select +"group by l.zona, l.libro, l.pagina, l.indirizzo ";
                        break;
                    default:
                        result= select +"group by l.indirizzo ";
                        break;
                }

                switch (filters.sortType) {
                    case 0:
                        result= result +"order by l.indirizzo ";
                        break;
                    case 2:
                        result= result +"order by l.ordine_vie, l.indirizzo ";
                        break;
                    case 3:
                        result= result +"order by l.ordine_utenti, l.indirizzo ";
                        break;
                    case 4:
                        result= result +"order by l.zona, l.libro, l.pagina, l.indirizzo ";
                        break;
                    default:
                        result= result +"order by l.indirizzo ";
                        break;
                }

                break;
        }
        Log.d("LOG_DB_QUERY","QUERY DB FOR "+tipo + " = "+result);
        return result;
    }

    /**
     * Imposta il numero delle righe e l'offset del numero delle righe della lista.
     */
    static void createLimitLetture() {
        // Adds paging from AppContext.Filters to the shared from field only when limitCount is
        // positive and limitOffset is zero or more; otherwise all rows are returned. It must run
        // after from has been assigned for the current query.
        if (AppContext.Filters != null && AppContext.Filters.limitCount>0 && AppContext.Filters.limitOffset>=0) {
            from = from.limit(AppContext.Filters.limitCount);
            from = from.offset(AppContext.Filters.limitOffset);
        }
    }

    /**
     * Imposta l'ordinamento per la query.
     */
    static void CreateOrderLetture(boolean onlyDone) {
        // Sets ORDER BY on the shared from field. With onlyDone, sortType is ignored and rows are
        // ordered by ente, lavorazione and sequenza. Otherwise sortType 0 to 9 selects one
        // ordering, and any other value leaves the query unordered. AppContext.Filters must be
        // non-null on that path.
        if(onlyDone){
            from = from.orderBy("ente_id,lavorazione_id,sequenza");
        }else {
            if (AppContext.Filters.sortType == 0) {
                from = from.orderBy("sequenza");
            } else if (AppContext.Filters.sortType == 1) {
                // SQLite gives the type name unsigned numeric affinity, so the cast turns civico
                // text into a number and '10' sorts after '9'. barrato, scala, piano and interno
                // then break ties.
                from = from.orderBy("comune,localita,indirizzo,cast(civico as unsigned),barrato,scala,piano,interno");
            } else if (AppContext.Filters.sortType == 2) {
                from = from.orderBy("ordine_vie asc, ordine_civici asc");
            } else if (AppContext.Filters.sortType == 3) {
                from = from.orderBy("ordine_utenti");
            } else if (AppContext.Filters.sortType == 4) {
                from = from.orderBy("zona,libro,pagina");
            } else if (AppContext.Filters.sortType == 5) {
                from = from.orderBy("progressivo ,ordine_utenti asc");
            } else if (AppContext.Filters.sortType == 6) {
                from = from.orderBy("data_ora_appuntamento");
            } else if (AppContext.Filters.sortType == 7) {
                from = from.orderBy("zona, libro, ordine_vie, ordine_civici, progressivo_istruzione");
            } else if (AppContext.Filters.sortType == 8) {
                from = from.orderBy("zona, libro, pagina, progressivo_istruzione");
            } else if (AppContext.Filters.sortType == 9) {
                from = from.orderBy("progressivo, carico, zona, libro, pagina, progressivo_istruzione");
            }
        }
    }


    /**
     * Adds one LIKE condition per non-empty search field to the shared from field. Values are
     * bound with % on both sides, so a term matches anywhere in the column. The conditions are
     * ANDed, so every filled field must match.
     */
    static void createFromSearchReading() {
        if(!JavaHelper.isNullOrEmpty(AppContext.Filters.searchParams.nominativo))
            from = from.where("utente LIKE ?", "%"+AppContext.Filters.searchParams.nominativo+"%");
        if(!JavaHelper.isNullOrEmpty(AppContext.Filters.searchParams.codiceUtente))
            from = from.where("codice_utente LIKE ?", "%"+AppContext.Filters.searchParams.codiceUtente+"%");
        if(!JavaHelper.isNullOrEmpty(AppContext.Filters.searchParams.pdr))
            from = from.where("pdr LIKE ?", "%"+AppContext.Filters.searchParams.pdr+"%");
        if (!JavaHelper.isNullOrEmpty(AppContext.Filters.searchParams.matricola)) {
            // Mode 0 matches the term anywhere in matricola. Mode 1 has no trailing %, so
            // matricola must end with the term. Example: term 123 in mode 1 matches A00123 but not
            // 12345. Other mode values add no matricola condition.
            switch (AppContext.UserSettings.matricolaSearchMode) {
                case 0:
                    from = from.where("matricola LIKE ?", "%" + AppContext.Filters.searchParams.matricola + "%");
                    break;
                case 1:
                    from = from.where("matricola LIKE ?", "%" + AppContext.Filters.searchParams.matricola);
                    break;
            }
        }
        if(!JavaHelper.isNullOrEmpty(AppContext.Filters.searchParams.progressiveOrder)) {
            from = from.where("ordine_utenti LIKE ?", "%" + AppContext.Filters.searchParams.progressiveOrder+"%");

        }
    }

    static void createFromSearchOrderReading() {
        if(!JavaHelper.isNullOrEmpty(AppContext.Filters.searchParams.progressiveOrder)) {
            // The first sort key, ordine_utenti < term, is 0 for values at or above the term and 1
            // below it. Readings from the searched position onward come first, then the earlier
            // ones, each group in ordine_utenti order. Example: numeric values 10, 50 and 70 with
            // term 50 sort as 50, 70, 10. The term is quoted with sqlEscapeString because the
            // ORDER BY text is not bound.
            from = from.orderBy("ordine_utenti <" + DatabaseUtils.sqlEscapeString(AppContext.Filters.searchParams.progressiveOrder) + ", ordine_utenti");
        }
    }

    /**
     * Crea la parte "from" della query di prospetto lettura
     * @return la selezione con i filtri applicati
     */
    static From createFromLetture(boolean onlyDone, boolean withTimeLimit, From from) {

        // Applies the shared AppContext filters to the given query and returns it; the caller must
        // store the result. With onlyDone, every AppContext filter is skipped and only stato LET
        // is kept. When AppContext.Filters is null, only the state conditions at the end are
        // applied.
        if(AppContext.Filters!=null) {
            if (!onlyDone) {
                // Each list filter applies only when the list is non-null and non-empty, becoming
                // an IN condition through SQLUtils.IN. An empty list means no restriction, not
                // "match nothing".
                if (AppContext.Filters.enteIds!= null && AppContext.Filters.enteIds.size() > 0)
                    from = SQLUtils.IN(from, "ente_id", AppContext.Filters.enteIds);
                if (AppContext.Filters.fornituraIds!= null && AppContext.Filters.fornituraIds.size() > 0)
                    from = SQLUtils.IN(from, "fornitura", AppContext.Filters.fornituraIds);
                if (AppContext.Filters.periodicitaIds!= null && AppContext.Filters.periodicitaIds.size() > 0)
                    from = SQLUtils.IN(from, "periodicita", AppContext.Filters.periodicitaIds);
                if (AppContext.Filters.accessibilitaIds!= null && AppContext.Filters.accessibilitaIds.size() > 0)
                    from = SQLUtils.IN(from, "acc", AppContext.Filters.accessibilitaIds);

                if (AppContext.Filters.progressivo > 0) {
                    from = from.where("progressivo = ?", AppContext.Filters.progressivo);
                }


                // mDateEnd has three meanings. The marker endDateWithoutExpiration keeps readings
                // with no data_fine. With includiAccessibili, a date also admits readings with no
                // data_fine. Otherwise data_fine must equal the date exactly.
                if (!JavaHelper.isNullOrEmpty(AppContext.Filters.mDateEnd)) {
                    if (AppContext.Filters.mDateEnd.equals("endDateWithoutExpiration")) {
                        from = from.where("data_fine IS NULL OR data_fine = ''");
                    } else {
                        if (AppContext.Filters.includiAccessibili) {
                            from = from.where("(data_fine = ? OR data_fine = '' OR data_fine IS NULL)", AppContext.Filters.mDateEnd);
                        } else {
                            from = from.where("data_fine = ?", AppContext.Filters.mDateEnd);
                        }

                    }
                }

                // A time band restricts fascia_oraria unless it equals the localized all-day label
                // or includiAccessibili is on. The label is read from a string resource, so
                // AppContext.mainActivity must be set whenever mTimeEnd is non-empty.
                if (!JavaHelper.isNullOrEmpty(AppContext.Filters.mTimeEnd) && !AppContext.Filters.mTimeEnd.equals(AppContext.mainActivity.getString(R.string.filter_all_day))) {
                    if(!AppContext.Filters.includiAccessibili)
                        from = from.where("fascia_oraria = ?", AppContext.Filters.mTimeEnd);
                }
                if (AppContext.Filters.caricoTerminale  != null) {
                    from = from.where("carico = ?", AppContext.Filters.caricoTerminale.id);
                }
                if (AppContext.Filters.localitaIds!= null && AppContext.Filters.localitaIds.size() > 0)
                    from = SQLUtils.IN(from, "localita", AppContext.Filters.localitaIds);
                if (AppContext.Filters.indirizzoIds!= null && AppContext.Filters.indirizzoIds.size() > 0)
                    from = SQLUtils.IN(from, "indirizzo", AppContext.Filters.indirizzoIds);
                // When both progressivo and sequenza are set, a single position within the
                // progressivo is selected. Both values are concatenated as integers.
                if (AppContext.Filters.progressivo>0 && AppContext.Filters.sequenza>0) {
                    from = from.where("progressivo="+AppContext.Filters.progressivo +" and sequenza="+AppContext.Filters.sequenza);
                }
                // OldFilters holds a second set of drill-down values: indirizzo, comune, zona,
                // localita, civico and enteId. Each non-empty one adds an equality condition
                // alongside the current Filters. The comune and localita tests compare against
                // upper-cased column expressions, so those values must already be upper case to
                // match.
                if(AppContext.OldFilters.indirizzo!=null && AppContext.OldFilters.indirizzo.length()>0){
                    from = from.where("indirizzo=?", AppContext.OldFilters.indirizzo);
                }
                if(AppContext.OldFilters.comune!=null && AppContext.OldFilters.comune.length()>0){
                    from = from.where("CASE WHEN (comune is null OR comune='') THEN UPPER(localita) ELSE UPPER(comune) END = ?", AppContext.OldFilters.comune);
                }
                if(AppContext.OldFilters.zona!=null && AppContext.OldFilters.zona.length()>0){
                    from = from.where("zona=?", AppContext.OldFilters.zona);
                }
                if(AppContext.OldFilters.localita!=null && AppContext.OldFilters.localita.length()>0){
                    from = from.where("CASE WHEN localita is null THEN UPPER(comune) ELSE UPPER(localita) END= ?", AppContext.OldFilters.localita);
                }
                if(AppContext.OldFilters.civico!=null && AppContext.OldFilters.civico.length()>0){
                    from = from.where("civico=?", AppContext.OldFilters.civico);
                }
                if(AppContext.OldFilters.enteId>0){
                    from = from.where("ente_id="+AppContext.OldFilters.enteId);
                }
                // Each boolean flag adds one condition, and flags set together must all hold.
                // Example: showRadioCode and showNoRadioCode together match no reading.
                if (AppContext.Filters.mostraNonTrattati)
                    from = from.where("stato not in (?,?)", "LET", "SPE");

                if (AppContext.Filters.showSostituzioni )
                    from = from.where("periodicita = 'Y'");

                if (AppContext.Filters.showFirstReadingDone)
                    from = from.where("data_primo_passaggio!= ?", "");

                if (AppContext.Filters.showOutOfPlan)
                    from = from.where("flag_fuori_giro!= ?", "0");

                if (AppContext.Filters.showRadioCode)
                    from = from.where("matricola_radio IS NOT NULL AND matricola_radio!=''");

                if (AppContext.Filters.showNoRadioCode)
                    from = from.where("(matricola_radio IS  NULL OR matricola_radio='')");

                if (AppContext.Filters.showOnlyRead)
                    from = from.where("stato in (?)", "LET");


                // Arithmetic on civico converts its text to a number first, so '12' counts as even
                // and '7' as odd.
                if (AppContext.Filters.civiciPari)
                    from = from.where("civico%2==0");

                if (AppContext.Filters.civiciDispari)
                    from = from.where("civico%2!=0");

                // Both notice flags require modalita_preavviso 4. They differ only on whether
                // esito_contatto is non-empty or empty.
                if (AppContext.Filters.avvisiRilasciati)
                    from = from.where("esito_contatto!=''").where("modalita_preavviso=4");

                if( AppContext.Filters.avvisiDaRilasciare)
                    from = from.where("esito_contatto=''").where("modalita_preavviso=4");

                // The cutoff is today one year back, as yyyy-MM-dd; Calendar.MONTH is zero-based,
                // hence the +1. substr takes characters 7-10, 4-5 and 1-2 of the stored dd-MM-yyyy
                // value to rebuild it as yyyy-MM-dd. Both sides can then be compared as text.
                if (AppContext.Filters.oldestReading){
                    Calendar calendar = Calendar.getInstance();

                    int yearToCheck = calendar.get(Calendar.YEAR) - 1;
                    int monthToCheck = calendar.get (Calendar.MONTH) + 1;
                    int dayToCheck = calendar.get(Calendar.DAY_OF_MONTH);

                    // data_lettura_precedente_ente è nel formato dd-MM-yyyy
                    from = from.where("strftime('%Y-%m-%d', substr(data_lettura_precedente_ente, 7, 4) || '-' || substr(data_lettura_precedente_ente, 4, 2) || '-' || substr(data_lettura_precedente_ente, 1, 2)) < '"+ String.format("%04d-%02d-%02d", yearToCheck, monthToCheck, dayToCheck)+"'");
                }


                // data_limite_avviso is compared with the epoch milliseconds of avvisoDate, so it
                // must be stored as a millisecond number. avvisiWithoutDate also admits readings
                // with no limit.
                if(AppContext.Filters.avvisoDate != null){
                    if(AppContext.Filters.avvisiWithoutDate)
                        from = from.where("(data_limite_avviso IS NULL OR data_limite_avviso <= ?)", AppContext.Filters.avvisoDate.getTime());
                    else
                        from = from.where("data_limite_avviso <= ?", AppContext.Filters.avvisoDate.getTime());
                }

            }
        }

        // Appended on every path, including onlyDone, so SPE rows never appear in a query built
        // here.
        from = from.where("stato != ?", "SPE");
        if(onlyDone){
            from = from.where("stato = ?", "LET");
            // stato_time must be later than JavaHelper's UTC time minus 600000 ms, which is ten
            // minutes. The threshold is concatenated, so stato_time must hold epoch milliseconds.
            // Example: at 1,000,000,000 ms the threshold is 999,400,000.
            if(withTimeLimit)
                from = from.and("stato_time > " + new Date(JavaHelper.GetUTCDateTimeAsDate().getTime() - 600000).getTime());
        }

        return from;
    }

    /**
     * Imposta l'ordinamento per la query.
     */
    static void createOrderLinearReadings() {
        // Uses the same sortType mapping as CreateOrderLetture without the onlyDone branch. A null
        // Filters or a negative sortType orders by sequenza instead, and values above 9 add no
        // ordering.
        if(AppContext.Filters!=null && AppContext.Filters.sortType>=0) {
            if (AppContext.Filters.sortType == 0) {
                from = from.orderBy( "sequenza");
            } else if (AppContext.Filters.sortType == 1) {
                from = from.orderBy( "comune,localita,indirizzo,cast(civico as unsigned),barrato,scala,piano,interno");
            } else if (AppContext.Filters.sortType == 2) {
                from = from.orderBy( "ordine_vie asc, ordine_civici asc");
            } else if (AppContext.Filters.sortType == 3) {
                from = from.orderBy( "ordine_utenti");
            } else if (AppContext.Filters.sortType == 4) {
                from = from.orderBy( "zona,libro,pagina");
            } else if (AppContext.Filters.sortType == 5) {
                from = from.orderBy( "progressivo, ordine_utenti asc");
            } else if (AppContext.Filters.sortType == 6) {
                from = from.orderBy( "data_ora_appuntamento");
            } else if (AppContext.Filters.sortType == 7) {
                from = from.orderBy( "zona, libro, ordine_vie, ordine_civici, progressivo_istruzione");
            } else if (AppContext.Filters.sortType == 8) {
                from = from.orderBy( "zona, libro, pagina, progressivo_istruzione");
            } else if (AppContext.Filters.sortType == 9) {
                from = from.orderBy( "progressivo, carico, zona, libro, pagina, progressivo_istruzione");
            }
        }else {
            from = from.orderBy("sequenza");
        }
    }

    /** Restituisce l'elenco delle letture spedite con la data di lettura indicata
     *
     * @param beforeDate Data di lettura
     * @return Elenco delle letture da cancellare
     */

    public static List<Lettura> getOldReadingsToDelete(Date beforeDate) {
        // Matches only readings whose data_lettura equals the given day formatted as dd-MM-yyyy
        // and whose stato is SPE. Readings from any other day are not returned.
        return new Select()
                .from(Lettura.class)
                .where("data_lettura = ?", new SimpleDateFormat("dd-MM-yyyy").format(beforeDate))
                .and("stato = ?", "SPE")
                .execute();
    }

    /** Restituisce l'elenco delle locazioni
     *
     * @param id Il codice dell'ente
     * @param posizione La posizione
     * @return Elenco delle localizzazioni
     */

    public static List<Locazione> getLocazioniForSpinner(int id, String posizione) {
        // Returns the ente's locations whose posizione is the given value or the wildcard '*',
        // sorted by description. A '*' row therefore appears for every posizione.
        return new Select()
                .from(Locazione.class)
                .where("ente_id = ? and posizione in (?,?)", id, posizione, "*")
                .orderBy("descrizione")
                .execute();
    }
    /** Restituisce l'elenco delle locazioni
     *
     * @param id Il codice dell'ente
     * @return Elenco delle localizzazioni
     */

    public static List<Locazione> getLocazioniForSpinner(int id) {
        // Returns all locations of the ente regardless of posizione, sorted by description.
        return new Select()
                .from(Locazione.class)
                .where("ente_id = ? ", id)
                .orderBy("descrizione")
                .execute();
    }


    /** Restituisce l'elenco delle operazioni
     *
     * @param enteId Il codice dell'ente
     * @return Elenco delle operazioni
     */
    public static List<ActivityOperation> getActivityOperations(int enteId) {
        // Operations are sorted by ordine and then by code, so entries with equal ordine follow
        // code order.
        return new Select()
                .from(ActivityOperation.class)
                .where("entity_id = ? ", enteId)
                .orderBy("ordine, code")
                .execute();
    }




    /** Restituisce la segnalazione con il codice dato
     *
     * @param codice Il codice della segnalazione
     * @param enteId Il codice dell'ente
     * @return La segnalazione
     */

    public static Segnalazione getSegnalazioniByCode(String codice, String enteId) {
        // The two where calls are ANDed. The result is the first segnalazione with that codice for
        // the ente, or null.
        return new Select()
                .from(Segnalazione.class)
                .where("codice = ?", codice)
                .where("ente_id = ?", enteId)
                .executeSingle() ;
    }

    public static Segnalazione getSegnalazioneCodeForPostcard() {
        // Returns any one segnalazione with a positive flag_cartolina across all enti, or null.
        // The next method applies the same test within one ente.
        return new Select()
                .from(Segnalazione.class)
                .where("flag_cartolina > 0")
                .executeSingle() ;
    }

    public static Segnalazione getSegnalazioneCodeForPostcardAndAgency(int enteId) {
        return new Select()
                .from(Segnalazione.class)
                .where("flag_cartolina > 0")
                .where("ente_id =?",enteId)
                .executeSingle() ;
    }

    /** Restituisce l'elenco delle istruzioni
     *
     * @param id Il codice dell'ente
     * @return Elenco delle istruzioni
     */

    public static List<Segnalazione> getSegnalazioniForSpinner(int id,int sede_appalto_id, String filtro_flag, int flag_lettura, int flag_non_lettura, int flag_no_autolettura,  int flag_A,int flag_N,int flag_P) {
        // Starts from the segnalazioni of one ente and sede, then narrows by flags. Each of
        // flag_lettura, flag_non_lettura, flag_A, flag_N and flag_P restricts only when passed as
        // 1. flag_no_autolettura is different: any value 0 or above must match exactly, and a
        // negative value disables the test. Results are sorted by ordine then codice.
        From select = new Select()
                .from(Segnalazione.class)
                .where("ente_id = ?", id)
                .where("sede_id = ?", sede_appalto_id);

                if (filtro_flag!= null && filtro_flag.length()>0) {
                    // filtro_flag is concatenated as a column name that must equal 1, so it must
                    // name a real column of the segnalazione table or the query fails.
                    select = select.where(filtro_flag + " = ?", 1);
                }

                if (flag_lettura == 1) {
                    select = select.where("flag_lettura = ?", flag_lettura);
                }

                if (flag_non_lettura == 1) {
                    select = select.where("flag_non_lettura = ?", flag_non_lettura );
                }

                // Se è 1, mostra solo le segnalazioni che non prevedono alcuna autolettura
                if (flag_no_autolettura >= 0) {
                    // Example: flag_no_autolettura 0 keeps only rows with 0, 1 keeps only rows
                    // with 1, and -1 keeps both.
                    select = select.where("flag_no_autolettura = ?", flag_no_autolettura );
                }

                if (flag_A== 1) {
                    select = select.where("flag_A = ?", flag_A );
                }
                if (flag_N== 1) {
                    select = select.where("flag_N = ?", flag_N );
                }

                if (flag_P== 1) {
                    select = select.where("flag_P = ?", flag_P );
                }

        return select
                .orderBy("ordine,codice")
                .execute();
    }

    public static Segnalazione getSegnalazioneByCode(int enteId, int sedeId, String codice) {

        // A null codice returns null at once. An empty codice skips the codice condition, so the
        // first segnalazione of that ente and sede is returned.
        if (codice == null) {
            return null;
        }

        From select = new Select()
                .from(Segnalazione.class)
                .where("ente_id = ?", enteId)
                .where("sede_id = ?", sedeId);

        if (codice!= null && codice.length()>0) {
            select = select.where("codice = ?", codice);


        }
        return select.executeSingle();
    }


    /**
     * Applies the same flag narrowing as getSegnalazioniForSpinner, then keeps only rows whose
     * flag_lettura_facoltativa_609 is 1. No ordering is applied.
     */
    public static List<Segnalazione> hasSegnalazioneLetturaFacoltativa(int id, int sede_appalto_id, String filtro_flag, int  flag_lettura, int flag_non_lettura, int flag_no_autolettura, int  flag_A, int flag_N, int flag_P) {

        From select = new Select()
                .from(Segnalazione.class)
                .where("ente_id = ?", id)
                .where("sede_id = ?", sede_appalto_id);

        if (filtro_flag!= null && filtro_flag.length()>0) {
            select = select.where(filtro_flag + " = ?", 1);
        }

        if (flag_lettura == 1) {
            select = select.where("flag_lettura = ?", flag_lettura);
        }

        if (flag_non_lettura == 1) {
            select = select.where("flag_non_lettura = ?", flag_non_lettura );
        }

        // Se è 1, mostra solo le segnalazioni che non prevedono alcuna autolettura
        if (flag_no_autolettura >= 0) {
            select = select.where("flag_no_autolettura = ?", flag_no_autolettura );
        }

        if (flag_A== 1) {
            select = select.where("flag_A = ?", flag_A );
        }
        if (flag_N== 1) {
            select = select.where("flag_N = ?", flag_N );
        }

        if (flag_P== 1) {
            select = select.where("flag_P = ?", flag_P );
        }

        select = select.where("flag_lettura_facoltativa_609 = ?", 1);

        return select
                .execute();
    }

    /**
     * Counterpart of the previous method that keeps rows whose flag_lettura_facoltativa_609 is 0.
     * Rows with any other value, including null, appear in neither list.
     */
    public static List<Segnalazione> hasNoSegnalazioneLetturaFacoltativa(int id, int sede_appalto_id, String filtro_flag, int  flag_lettura, int flag_non_lettura, int flag_no_autolettura, int  flag_A, int flag_N, int flag_P) {

        From select = new Select()
                .from(Segnalazione.class)
                .where("ente_id = ?", id)
                .where("sede_id = ?", sede_appalto_id);

        if (filtro_flag!= null && filtro_flag.length()>0) {
            select = select.where(filtro_flag + " = ?", 1);
        }

        if (flag_lettura == 1) {
            select = select.where("flag_lettura = ?", flag_lettura);
        }

        if (flag_non_lettura == 1) {
            select = select.where("flag_non_lettura = ?", flag_non_lettura );
        }

        // Se è 1, mostra solo le segnalazioni che non prevedono alcuna autolettura
        if (flag_no_autolettura >= 0) {
            select = select.where("flag_no_autolettura = ?", flag_no_autolettura );
        }

        if (flag_A== 1) {
            select = select.where("flag_A = ?", flag_A );
        }
        if (flag_N== 1) {
            select = select.where("flag_N = ?", flag_N );
        }

        if (flag_P== 1) {
            select = select.where("flag_P = ?", flag_P );
        }

        select = select.where("flag_lettura_facoltativa_609 = ?", 0);

        return select
                .execute();
    }

    /** Restituisce l'elenco delle istruzioni per i codici anomalia
     *
     * @param id Il codice dell'ente
     * @return Elenco delle istruzioni
     */

    public static List<SottoSegnalazione> getSegnalazioniAnlForSpinner(int id,int sede_appalto_id, String codice_sottoatto, String filtro_flag) {

        // Returns the sub-segnalazioni of one ente and sede that belong to the given segnalazione
        // code. When filtro_flag is given, that column must also equal 1. Results are sorted by
        // codice.
        From select = new Select()
                .from(SottoSegnalazione.class)
                .where("ente_id = ?", id)
                .where("sede_id = ?", sede_appalto_id)
                .where("codice_segnalazione = ?", codice_sottoatto )
                ;

        if (filtro_flag!= null && filtro_flag.length()>0) {
            select = select.where(filtro_flag + " = ?", 1);
        }

        Log.d("LOG_DB_QUERY", select.toSql());

        return select
                .orderBy("codice")
                .execute();
    }

    /** Restituisce la sotto segnalazione con l'id dato
     *
     * @param id L'id della sotto segnalazione
     * @return La sotto segnalazione o null se non trovata
     */

    public static SottoSegnalazione getSottoSegnalazioneFor(int id) {

        // Returns the first row with that id, or null when there is none. execute loads every
        // match, but at most one is used.
        From select = new Select()
                .from(SottoSegnalazione.class)
                .where("sotto_segnalazione_id = ?", id);

        Log.d("LOG_DB_QUERY", select.toSql());

        List<SottoSegnalazione> rows = select.execute();
        if (rows != null && rows.size()>0) {
            return rows.get(0);
        }

        return null;
    }

    /** Restituisce l'elenco dei cataloghi di un campo
     *
     * @param id Il codice dell'ente
     * @param campo Il nome del campo
     * @return Elenco dei cataloghi
     */

    public static List<Catalogo> getCataloghiForSpinner(int id, String campo) {
        // Returns catalog entries for one ente and field name, sorted by codice and then
        // descrizione.
        return new Select()
                .from(Catalogo.class)
                .where("ente_id = ? and nome_campo = ?", id, campo)
                .orderBy("codice, descrizione")
                .execute();
    }


    public static Contatore getCounterMachineByCode(String code) {
        return new Select()
                .from(Contatore.class)
                .where("codice_identificativo = ?", code)
                .executeSingle();
    }

    public static List<Diagnostica> getDiagnosticsByCounterAndNumber(int counterId, int dValue) {
        // Returns the counter's diagnostics whose voce equals dValue or -1. Entries with -1 are
        // therefore returned for every dValue.
        return new Select()
                .from(Diagnostica.class)
                .where("contatore_id = ? and  voce in (?,?) ", counterId, dValue, "-1")
                .execute();
    }

    /**
     * In one transaction, deletes the other unsent rows (inviato 0) of the same reading and
     * indice_foto whose foto_id differs from this photo's, then saves this photo. If save throws,
     * setTransactionSuccessful is skipped and endTransaction rolls the delete back as well.
     */
    public static void persistLetturaFoto(LetturaFoto foto) {
        ActiveAndroid.beginTransaction();
        try {
            new Delete().from(LetturaFoto.class)
                    .where("lettura_id = ? AND indice_foto = ? AND inviato = 0 AND foto_id != ?", foto.lettura_id, foto.indice_foto, foto.foto_id)
                    .execute();
            foto.save();

            ActiveAndroid.setTransactionSuccessful();
        } finally {
            ActiveAndroid.endTransaction();
        }
    }

    public static void saveLettura(Lettura lettura) {
        // Logs the identifying fields and child counts, then saves the reading, its rilevazioni
        // and its photos in one transaction. The log line tolerates nulls, but lettura itself must
        // be non-null for the save. A RuntimeException is logged and rethrown;
        // setTransactionSuccessful was not reached, so endTransaction rolls back every row written
        // in this call.
        long nowMillis = System.currentTimeMillis();
        int lettura_id = lettura != null ? lettura.lettura_id : -1;
        // hasApostrophe only feeds the log lines and does not change how the reading is saved.
        boolean hasApostrophe = hasApostrophe(lettura);
        int rilevazioniCount = lettura != null && lettura.Rilevazioni != null ? lettura.Rilevazioni.size() : 0;
        int fotoCount = lettura != null && lettura.Fotos != null ? lettura.Fotos.size() : 0;
        GeaApplication.log.info("SAVE_LETTURA ENTRY id=" + lettura_id
                + " matricola=" + (lettura != null ? lettura.matricola : null)
                + " pdr=" + (lettura != null ? lettura.pdr : null)
                + " indirizzo=" + (lettura != null ? lettura.indirizzo : null)
                + " utente=" + (lettura != null ? lettura.utente : null)
                + " ril=" + rilevazioniCount
                + " foto=" + fotoCount
                + " hasApostrophe=" + hasApostrophe);
        ActiveAndroid.beginTransaction();
        try {
            lettura.save();
            // Child rows are saved after the reading, each with its own save call inside the same
            // transaction.
            if(lettura.Rilevazioni != null && lettura.Rilevazioni.size() > 0)
                for(LetturaRilevazione ril : lettura.Rilevazioni)
                    ril.save();
            if(lettura.Fotos != null && lettura.Fotos.size() > 0)
                for(LetturaFoto foto : lettura.Fotos)
                    foto.save();
            ActiveAndroid.setTransactionSuccessful();
            GeaApplication.log.info("SAVE_LETTURA OK id=" + lettura_id + " elapsedMs=" + (System.currentTimeMillis() - nowMillis));
        } catch (RuntimeException e) {
            GeaApplication.log.error("SAVE_LETTURA FAILED id=" + lettura_id + " hasApostrophe=" + hasApostrophe, e);
            throw e;
        } finally {
            ActiveAndroid.endTransaction();
        }
    }

    /**
     * Returns true when any of eight text fields contains a single quote. Null fields and a null
     * reading count as false.
     */
    private static boolean hasApostrophe(Lettura lettura) {
        if (lettura == null) return false;
        return containsApostrophe(lettura.matricola)
                || containsApostrophe(lettura.pdr)
                || containsApostrophe(lettura.utente)
                || containsApostrophe(lettura.toponomastica)
                || containsApostrophe(lettura.indirizzo)
                || containsApostrophe(lettura.civico)
                || containsApostrophe(lettura.localita)
                || containsApostrophe(lettura.comune);
    }

    private static boolean containsApostrophe(String value) {
        return value != null && value.indexOf('\'') >= 0;
    }

    /**
     * Saves the extra reading and its photos in one transaction. An exception skips
     * setTransactionSuccessful, so endTransaction discards every row written here, and the
     * exception propagates to the caller.
     */
    public static void saveLetturaExtra(LetturaExtra lettura) {
        ActiveAndroid.beginTransaction();
        try {
            lettura.save();
            if(lettura.Fotos != null && lettura.Fotos.size() > 0)
                for(LetturaFoto foto : lettura.Fotos)
                    foto.save();
            ActiveAndroid.setTransactionSuccessful();
        } finally {
            ActiveAndroid.endTransaction();
        }
    }



    /** Gets the Rilevazioni matching the given, unique, reading ID
     *
     * @param lettura_id
     *            the Lettura's ID to search "Rilevazioni" by
     * @return the list of Rilevazioni matching the given Lettura ID
     */
    public static List<LetturaRilevazione> getRilevazioniForReading(int lettura_id){
        // Rilevazioni are linked to readings through let_lettura_id, not lettura_id.
        return new Select().from(LetturaRilevazione.class).where("let_lettura_id=?", lettura_id).execute();
    }

    public static List<Configurazione> getConfigurazioni() {
        return new Select().from(Configurazione.class).execute();
    }

    public static List<Configurazione> getConfigurationForEntity(int enteId, int appaltoId) {
        // Returns configurations matching both ente and appalto, or an empty list when none exist.
        return new Select().from(Configurazione.class).where("ente_id= ? and appalto_id= ?", enteId, appaltoId).execute();
    }

    public static CounterReading getCounterTotalDoneForAddress(ReadingFilters filters) {
        // Counts readings that match the given address filters. letture is the number with stato
        // LET, and totali is the number with a positive lettura_id. Unlike the grouped lists, SPE
        // readings are included. progressivo comes only from AppContext.Filters, and string
        // filters are embedded as quoted literals with single quotes doubled.
        CounterReading counterReading = new CounterReading();
        SQLUtils.clearCache();
        StatisticsDAO.getLettureCount("LET",null,null,null,null,null, null);
        int progressivo = AppContext.Filters.progressivo;

        String db_query = "Select sum(CASE WHEN l.stato='LET' THEN 1 ELSE 0 END) as letture,sum(CASE WHEN l.lettura_id>0 THEN 1 ELSE 0 END) as totali from letture l inner join ente e on l.ente_id=e.ente_id where 1=1 ";
        if(progressivo>0){
            db_query="Select sum(CASE WHEN l.stato='LET' THEN 1 ELSE 0 END) as letture,sum(CASE WHEN l.lettura_id>0 THEN 1 ELSE 0 END) as totali from letture l inner join ente e on l.ente_id=e.ente_id where 1=1 and l.progressivo="+AppContext.Filters.progressivo+" ";
        }
        if(filters.enteId>0){
            db_query=db_query+"and e.ente_id="+filters.enteId + " ";
        }
        if(filters.localita!=null && filters.localita.length()>0){
            // localita and comune are not upper-cased before being compared with upper-cased
            // columns, so they must already be upper case to match. indirizzo is upper-cased and
            // matched as a substring through LIKE.
            db_query=db_query+"and CASE WHEN l.localita is null THEN UPPER(l.comune) ELSE UPPER(l.localita) END =   '"+filters.localita.replace("'", "''")+"'";
        }
        if(filters.comune!=null && filters.comune.length()>0){
            db_query=db_query+"and UPPER(l.comune) =  '"+filters.comune.replace("'", "''")+"'";
        }
        if(filters.indirizzo!=null && filters.indirizzo.length()>0){
            db_query=db_query+"and UPPER(l.indirizzo) like '%"+filters.indirizzo.toUpperCase().replace("'", "''")+"%' ";
        }
        if(filters.zona!=null && filters.zona.length()>0){
            db_query=db_query+"and zona='"+filters.zona.replace("'", "''")+"' ";
        }

        Cursor c = ActiveAndroid.getDatabase().rawQuery(db_query, null);
        // The aggregate query has no GROUP BY, so it yields one row, whose two sums are copied
        // into counterReading.
        if(c!=null && c.getCount()>0){
            c.moveToFirst();
            for (int i = 0; i < c.getCount(); i++) {

                counterReading.mCounterDone= c.getInt(c.getColumnIndex("letture"));
                counterReading.mCounterTotal = c.getInt(c.getColumnIndex("totali"));
            }
        }

        return counterReading;
    }

    public static List<java.util.Date> getLimitiAvviso() {
        // Collects the distinct non-null data_limite_avviso values of readings in state ASS or
        // CAR, in ascending order. groupBy collapses readings that share a value, so each date
        // appears once.
        List<java.util.Date> res = new ArrayList<java.util.Date>();
        List<Lettura> letture = new Select().from(Lettura.class).where("stato IN ('ASS', 'CAR')").and("data_limite_avviso IS NOT NULL").groupBy("data_limite_avviso").orderBy("data_limite_avviso").execute();
        for(Lettura let : letture)
            res.add(let.data_limite_avviso);
        return res;
    }


    public static List<RadioDato> getRadioDatiToUpload(){
        // Returns every radio data row whose inviato is 0.
        return new Select().from(RadioDato.class).where("inviato = ?", 0).execute();
    }

    public static RadioDato getRadioDatoWithMatricolaAndChiave(String matricola, String chiave){
        return new Select().from(RadioDato.class)
                .where("matricola_radio = ?", matricola)
                .and("chiave = ?", chiave)
                .executeSingle();
    }

    public static boolean isReadingAlarmed(Lettura let){
        // A reading counts as alarmed when its ERROR_FLAGS radio entry exists and holds a value
        // that is neither empty nor 0. Example: valore '' or '0' gives false, and '4' gives true.
        RadioDato rd = getRadioDatoWithMatricolaAndChiave(let.matricola_radio, "ERROR_FLAGS");
        return (rd != null && !JavaHelper.isNullOrEmpty(rd.valore) && !rd.valore.equalsIgnoreCase("0"));
    }

    public static List<Segnalazione> getSegnalazioneFacoltativa() {
        // Returns all segnalazioni with flag_lettura_facoltativa_609 set to 1, across every ente
        // and sede, unsorted.
        return     new Select()
                .from(Segnalazione.class)
                .where("flag_lettura_facoltativa_609 = ?", 1)
                .execute();
    }
}
