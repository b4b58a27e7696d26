/*
 * Static data-access helpers over the app's ActiveAndroid tables. They provide single-row and list
 * lookups built with Select, upserts that first load the stored row by its id and then update,
 * replace or insert, and bulk deletes for resetting local data. Every method that calls
 * ActiveAndroid.beginTransaction calls setTransactionSuccessful inside try and endTransaction in
 * finally, so an exception rolls the whole batch back. The executeSingle lookups return null when
 * no row matches.
 */
package it.fenletec.gea5.db;

import android.util.Log;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.Cache;
import com.activeandroid.Model;
import com.activeandroid.query.Delete;
import com.activeandroid.query.From;
import com.activeandroid.query.Select;

import it.fenletec.gea5.common.JavaHelper;
import it.fenletec.gea5.db.entities.ActivityEntity;
import it.fenletec.gea5.db.entities.Alert;
import it.fenletec.gea5.db.entities.Appalto;
import it.fenletec.gea5.db.entities.Attivita;
import it.fenletec.gea5.db.entities.CaricoTerminale;
import it.fenletec.gea5.db.entities.Configurazione;
import it.fenletec.gea5.db.entities.Dispositivo;
import it.fenletec.gea5.db.entities.Fascetta;
import it.fenletec.gea5.db.entities.Form;
import it.fenletec.gea5.db.entities.GeaSystem;
import it.fenletec.gea5.db.entities.Lettura;
import it.fenletec.gea5.db.entities.LetturaFoto;
import it.fenletec.gea5.db.entities.LetturaRilevazione;
import it.fenletec.gea5.db.entities.Letturista;
import it.fenletec.gea5.db.entities.Magazzino;
import it.fenletec.gea5.db.entities.MagazzinoConsumabili;
import it.fenletec.gea5.db.entities.Messaggio;
import it.fenletec.gea5.db.entities.PuntoErogazione;
import it.fenletec.gea5.db.entities.PuntoPresa;
import it.fenletec.gea5.db.entities.RadioDato;
import it.fenletec.gea5.db.entities.Segnalazione;
import it.fenletec.gea5.db.entities.Sniffer;
import it.fenletec.gea5.db.entities.TipoRilevazione;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class CommonsDAO {

    /**
     * A null id is bound as an empty string rather than null, so the query still binds a value and
     * matches only a device whose uid is empty.
     */
    public static Dispositivo getDispositivoById(String dispositivoId){
        Log.d("LOG_DB_QUERY", "getDispositivoById ID "+ dispositivoId);
        return new Select().
                from(Dispositivo.class).
                where("uid = ?",(null==dispositivoId?"":dispositivoId)).
                executeSingle();
    }

    /**
     * Finds other readings with the same comune, indirizzo and civico that have no contact outcome
     * yet. Null address parts are matched as empty strings, and a reading without an id excludes
     * lettura_id 0.
     */
    public static List<Lettura> getLettureByCommonAddress(Lettura currentReading){
        Log.d("LOG_DB_QUERY", "getLettureByCommonAddress lettura id: "+ currentReading.getId() );
        return new Select()
                .from(Lettura.class)
                .where("comune = ?", (currentReading.comune!=null?currentReading.comune:""))
                .where("indirizzo = ?", (currentReading.indirizzo!=null?currentReading.indirizzo:""))
                .where("civico = ?",(currentReading.civico!=null?currentReading.civico:""))
                .where("esito_contatto = ''")
                .where("lettura_id != ?",(currentReading.getId()!=null?currentReading.getId():0))
                .execute();
    }

    /**
     * With no filter, executeSingle returns the first stored row, or null on an empty table;
     * getDispositivo and getGeaSystem work the same way.
     */
    public static Letturista getLetturista(){
        return new Select().from(Letturista.class).executeSingle();
    }


    public static List<TipoRilevazione> getTipiRilevazione(){
        Log.d("LOG_DB_QUERY", "getTipiRilevazione ");
        return new Select().
                from(TipoRilevazione.class).
                execute();
    }

    public static Dispositivo getDispositivo(){
        return new Select().
                from(Dispositivo.class).
                executeSingle();
    }
    /**
     * Matches on both the consumption flag and the ente; when several rows match, only one is
     * returned.
     */
    public static Segnalazione getSignalForConsume(String flag, int enteId) {
        return new Select().from(Segnalazione.class)
                .where("flag_consumo=?", flag).where("ente_id=?", enteId).executeSingle();
    }
    public static CaricoTerminale getCaricoById(int caricoId){
        return new Select().
                from(CaricoTerminale.class).
                where("carico_id = ?",caricoId).
                executeSingle();
    }

    public static List<CaricoTerminale> getCarichi(){
        return new Select().
                from(CaricoTerminale.class).
                execute();
    }

    public static Form getForm(int formId) {
        return new Select()
                .from(Form.class)
                .where("form_id = ?",formId)
                .executeSingle();

    }

    public static Alert getAlert(int alertId) {
        return new Select()
                .from(Alert.class)
                .where("alert_id = ?",alertId)
                .executeSingle();

    }

    public static Magazzino getMagazzinoByArticoloAndMatricola(String articolo, String matricola){
        return new Select()
                .from(Magazzino.class)
                .where("articolo = ?",articolo)
                .and("matricola = ?",matricola)
                .executeSingle();
    }

    /**
     * Items with quantita_residua of 0 or less are left out, and the rows come back ordered by
     * articolo.
     */
    public static List<MagazzinoConsumabili> getAvailableConsumabiliByEnte(int entId){
        return new Select()
                .from(MagazzinoConsumabili.class)
                .where("ente_id = ?",entId)
                .and("quantita_residua > 0")
                .orderBy("articolo")
                .execute();
    }

    public static MagazzinoConsumabili getConsumabileByArticoloAndEnte(String articolo, int entId){
        return new Select()
                .from(MagazzinoConsumabili.class)
                .where("articolo = ?",articolo)
                .and("ente_id = ?", entId)
                .executeSingle();
    }

    /**
     * Builds a map from each end date (data_fine) to the distinct time slots (fascia_oraria) used
     * on that date. It reads only three columns and skips readings in state SPE. For example, rows
     * (d1,A), (d1,A), (d1,B), (d2,null) give d1 -> [A, B] and d2 -> [], so a date with no usable
     * slot still gets an empty list.
     */
    public static Map<String, List<String>> getReadingDatetime(){
        Log.d("LOG_DB_QUERY", "getReadingDatetime ");
        List<Lettura> readings = new Select("lettura_id", "data_fine", "fascia_oraria")
                .from(Lettura.class)
                .where("stato != 'SPE'")
                .execute();

        Map<String, List<String>> times = new HashMap<>();

        List<String> slots = null;
        for (Lettura lettura:readings
             ) {
            // Readings with no end date cannot be used as keys, so they are skipped entirely.
            if(null== lettura.data_fine || lettura.data_fine.isEmpty())continue;

            slots = times.get(lettura.data_fine);

            // The list fetched from the map is the same object stored there, so adding to it
            // updates the entry in place. A new list is made only when the date is new or its list
            // is still empty.
            if(null == slots || slots.size() == 0){
                slots = new ArrayList<>();
            }

            if(lettura.fascia_oraria != null && !lettura.fascia_oraria.isEmpty()
                    && !slots.contains(lettura.fascia_oraria)){
                slots.add(lettura.fascia_oraria);
            }

            // The put is what registers a newly created list; for an existing non-empty list it
            // stores the same object again.
            times.put(lettura.data_fine, slots);
        }

        return times;

    }

    /**
     * Saves downloaded readings in one transaction. A reading already stored under the same id is
     * updated through SQLUtils.update unless the stored one has stato LET; otherwise save() is
     * called on the incoming object. Measurements (Rilevazioni) are written only for readings that
     * were not stored before.
     */
    public static void createOrUpdateLetture(List<Lettura> lettureToSave) {
        Log.d("LOG_DB_QUERY", "Save Reading List " + lettureToSave.size());
        ActiveAndroid.beginTransaction();
        try {
            for(Lettura lettura : lettureToSave) {
                Lettura persisted = Lettura.load(Lettura.class, lettura.lettura_id);
                if (persisted != null && !persisted.stato.equals("LET")) {
                    SQLUtils.update(lettura, persisted.getId());
                } else {
                    lettura.save();
                }
                // For each incoming measurement, any stored row of this reading with the same
                // rilevazione_id is deleted before the incoming one is saved. Measurements with no
                // stored match are simply saved.
                if(lettura.Rilevazioni != null && lettura.Rilevazioni.size() > 0 && persisted == null) {

                    From select =
                            new Select().from(LetturaRilevazione.class);
                    select.where("let_lettura_id=?", lettura.lettura_id);
                    List<LetturaRilevazione> storedRilevazioni = select.execute();
                    for(LetturaRilevazione rilevazione : lettura.Rilevazioni){
                        boolean found = false;
                        for(LetturaRilevazione letturaRilevazione : storedRilevazioni){
                            if(letturaRilevazione.rilevazione_id == rilevazione.rilevazione_id){
                                letturaRilevazione.delete();
                                rilevazione.save();
                                found = true;
                            }
                        }
                        if(!found){
                            rilevazione.save();
                        }
                    }
                }

            }
            ActiveAndroid.setTransactionSuccessful();
        }finally {
            ActiveAndroid.endTransaction();
        }
    }

    /**
     * Saves every strap in list order inside one transaction, so either all of them are stored or
     * none. No check for existing rows is made.
     */
    public static void insertFascette(List<Fascetta> orderedFascette) {
        Log.d("LOG_DB_QUERY", "Save fascette List " + orderedFascette.size());
        ActiveAndroid.beginTransaction();
        try {
            for(Fascetta fascetta : orderedFascette) {
                fascetta.save();
            }
            ActiveAndroid.setTransactionSuccessful();
        }finally {
            ActiveAndroid.endTransaction();
        }
    }

    /**
     * Looks the device up by dispositivo_id through Model.load. An existing row is updated through
     * SQLUtils.update with its id, and a new device is inserted with save().
     */
    public static void createOrUpdateDispositivo(Dispositivo dispositivoToSave) {
        ActiveAndroid.beginTransaction();
        try {

                Dispositivo persisted = Dispositivo.load(Dispositivo.class, dispositivoToSave.dispositivo_id);
                Log.d("LOG_DB_QUERY", "Dispositivo " + dispositivoToSave.dispositivo_id + " = " + dispositivoToSave.toString());
                if(persisted!= null){
                    SQLUtils.update(dispositivoToSave, persisted.getId());
                }else {
                    dispositivoToSave.save();
                }


            ActiveAndroid.setTransactionSuccessful();
        }finally {
            ActiveAndroid.endTransaction();
        }
    }

    /**
     * Upserts each punto presa, then its punti erogazione. When PreseDAO finds a stored row with
     * the same business id, that row's id is passed to JavaHelper.set under the name mId before
     * save(); otherwise save() runs on the object as received. The whole list shares one
     * transaction.
     */
    public static void createOrUpdatePuntiPresa(List<PuntoPresa> preseToSave) {
        ActiveAndroid.beginTransaction();
        try {
            for(PuntoPresa puntoPresa : preseToSave) {

                PuntoPresa persisted = PreseDAO.getPuntoPresaById(puntoPresa.punto_presa_id);
                if(persisted != null){
                    JavaHelper.set(puntoPresa,"mId",persisted.getId());
                }
                puntoPresa.save();

                // puntiErogazione is iterated with no null check, so every punto presa passed in
                // needs a list, even an empty one.
                for(PuntoErogazione puntoErogazione : puntoPresa.puntiErogazione){
                    PuntoErogazione persistedErogazione = PreseDAO.getPuntoErogazioneById(puntoErogazione.punto_erogazione_id);
                    if(persistedErogazione != null){
                        JavaHelper.set(puntoErogazione,"mId",persistedErogazione.getId());
                    }
                    puntoErogazione.save();
                }

            }
            ActiveAndroid.setTransactionSuccessful();
        }finally {
            ActiveAndroid.endTransaction();
        }
    }

    /**
     * Shorthand that updates existing rows instead of deleting and re-inserting them.
     */
    public static <T extends Model> void createOrUpdate(List<T> objToSave) {
        createOrUpdate(objToSave, false);
    }

    /**
     * Wraps one object in a one-item list so it goes through the same transaction and id lookup as
     * a batch.
     */
    public static <T extends Model> void createOrUpdate(T objToSave) {
        List<T> list = new ArrayList<>();
        list.add(objToSave);
        createOrUpdate(list, false);
    }

    public static void deletePhoto(LetturaFoto photo) {
        ActiveAndroid.beginTransaction();
        try {
            photo.delete();

            ActiveAndroid.setTransactionSuccessful();
        } finally {
            ActiveAndroid.endTransaction();
        }
    }
    /**
     * Generic upsert keyed on each table's declared id column. The id name comes from
     * ActiveAndroid's TableInfo, its value is read from the object with JavaHelper.get, and
     * Model.load fetches the stored row. With replace true, the stored row is deleted and the
     * object saved anew; with replace false, an existing row is updated through SQLUtils.update
     * and a missing one is inserted. An empty list just commits an empty transaction.
     */
    public static <T extends Model> void createOrUpdate(List<T> objToSave, boolean replace) {
        ActiveAndroid.beginTransaction();
        try {
            String idProperty = null;
            for(Model obj : objToSave) {
                // The id column name is taken from the first element only, so every element of the
                // list must map to the same table.
                if(idProperty == null){
                    idProperty = Cache.getTableInfo(obj.getClass()).getIdName();
                }
                int objectId =(int) JavaHelper.get(obj, idProperty);
                Model persisted = Model.load(obj.getClass(), objectId);
                if(replace){
                    if(persisted != null){
                        persisted.delete();
                    }
                    obj.save();
                }else {
                    if(persisted != null) {
                        SQLUtils.update(obj, persisted.getId());
                    }else {
                        obj.save();
                    }
                }

            }
            ActiveAndroid.setTransactionSuccessful();
        }finally {
            ActiveAndroid.endTransaction();
        }
    }

    public static List<Messaggio> getUndreadMessaggi() {
        return new Select().from(Messaggio.class).
                where("flag_letto = ?", false).
                orderBy("data_ora asc").
                execute();
    }

    /**
     * Unlike the other lookups, this one filters on the generic id column rather than a business
     * id.
     */
    public static Messaggio getMessaggioById(int msgId){
        return new Select().from(Messaggio.class).
                where("id = ?", msgId).
                executeSingle();
    }

    /**
     * Returns messages that have been read but not yet reported back, that is, flag_letto true and
     * flag_inviato false.
     */
    public static List<Messaggio> getMessaggiToSend() {
        return new Select().from(Messaggio.class).
                where("flag_letto = ?", true).
                and("flag_inviato = ?", false).
                execute();
    }

    public static List<Messaggio> getMessaggioForList() {
        return new Select().from(Messaggio.class).
                orderBy("data_ora desc").
                execute();
    }

    public static Appalto getAppaltoById(int appaltoId){
        Log.d("LOG_DB_QUERY", "getAppaltoById "+ appaltoId);
        return new Select().
                from(Appalto.class).
                where("appalto_id = ?",appaltoId).
                executeSingle();
    }

    /**
     * Returns the contract's alternative label for the PDR, falling back to "PDR" when that label
     * is null or empty. For example, an empty label gives "PDR" and "ABC" gives "ABC". The
     * contract must exist, because the lookup result is dereferenced directly.
     */
    public static String getPDRLabelByAppaltoId(int appaltoId){
        String alternative = getAppaltoById(appaltoId).pdr_alternative_label;
        return (alternative == null || alternative.isEmpty())?"PDR":alternative;
    }

    public static Appalto getAppaltoByEnteId(int enteId){
        Log.d("LOG_DB_QUERY", "getAppaltoByEnteId "+ enteId);
        return new Select().
                from(Appalto.class).
                where("ente_id = ?",enteId).
                executeSingle();
    }

    public static GeaSystem getGeaSystem(){
        Log.d("LOG_DB_QUERY", "getGeaSystem ");
        return new Select().
                from(GeaSystem.class).
                executeSingle();
    }

    /**
     * Partial reset that keeps readings in state LET. It deletes the other readings, then the
     * measurements and photos not linked to a surviving reading, then every row of the listed
     * support tables. It returns a text with one new line "matricola - utente" per kept reading,
     * or an empty string when none was kept.
     */
    public static String clearMainTablesRipristinaDati() {
        ActiveAndroid.beginTransaction();
        try {
            new Delete().from(Lettura.class).where("stato != 'LET'").execute();
            // This runs after the delete inside the same transaction, so the readings it sees
            // already reflect that deletion.
            List<Lettura> readings = ReadingsDAO.getAllReading();
            // Builds a comma-separated id list such as 12,15,40 for the NOT IN clauses below; the
            // ids are written into the SQL text rather than bound as parameters.
            StringBuilder letIdList = new StringBuilder();
            for(Lettura lettura : readings){
                if(letIdList.length() > 0){
                    letIdList.append(",");
                }
                letIdList.append(lettura.lettura_id);
            }
            // When no reading survives, all measurements and photos are deleted outright instead
            // of building a NOT IN clause.
            if(letIdList.length() > 0){
                new Delete().from(LetturaRilevazione.class).where("let_lettura_id NOT IN (" + letIdList + ")").execute();
                new Delete().from(LetturaFoto.class).where("lettura_id NOT IN (" + letIdList + ")").execute();
            } else {
                new Delete().from(LetturaRilevazione.class).execute();
                new Delete().from(LetturaFoto.class).execute();
            }

            new Delete().from(ActivityEntity.class).execute();
            new Delete().from(Fascetta.class).execute();
            new Delete().from(PuntoErogazione.class).execute();
            new Delete().from(PuntoPresa.class).execute();
            new Delete().from(Magazzino.class).execute();
            new Delete().from(Attivita.class).execute();
            new Delete().from(Configurazione.class).execute();
            new Delete().from(Appalto.class).execute();
            ActiveAndroid.setTransactionSuccessful();

            // setTransactionSuccessful has already run, so an error while building this text no
            // longer rolls back the deletes; the commit happens in the finally block. With kept
            // readings (M1,U1) and (M2,U2), the result is "\nM1 - U1\nM2 - U2".
            StringBuilder keptReadings = new StringBuilder();
            keptReadings.append("");
            if(readings != null && readings.size() > 0){
                for(Lettura reading : readings){
                    keptReadings.append("\n");
                    keptReadings.append(reading.matricola);
                    keptReadings.append(" - ");
                    keptReadings.append(reading.utente);
                }
            }
            return keptReadings.toString();
        }finally {
            ActiveAndroid.endTransaction();
        }

    }

    /**
     * Full reset that empties the reading tables and the support tables in one transaction. Unlike
     * clearMainTablesRipristinaDati, it keeps no readings and also clears Sniffer and
     * TipoRilevazione. Tables such as Letturista, Dispositivo and Messaggio are left untouched.
     */
    public static void clearMainTables() {
        ActiveAndroid.beginTransaction();
        try {

            new Delete().from(Lettura.class).execute();
            new Delete().from(LetturaRilevazione.class).execute();
            new Delete().from(LetturaFoto.class).execute();
            new Delete().from(ActivityEntity.class).execute();
            new Delete().from(Fascetta.class).execute();
            new Delete().from(PuntoErogazione.class).execute();
            new Delete().from(PuntoPresa.class).execute();
            new Delete().from(Magazzino.class).execute();
            new Delete().from(Attivita.class).execute();
            new Delete().from(Configurazione.class).execute();
            new Delete().from(Appalto.class).execute();
            new Delete().from(Sniffer.class).execute();
            new Delete().from(TipoRilevazione.class).execute();
            ActiveAndroid.setTransactionSuccessful();
        }finally {
            ActiveAndroid.endTransaction();
        }

    }

    /**
     * Removes every row of the given entity class inside its own transaction.
     */
    public static void clearTable(Class aClass){
        ActiveAndroid.beginTransaction();
        try {

            new Delete().from(aClass).execute();
            ActiveAndroid.setTransactionSuccessful();
        }finally {
            ActiveAndroid.endTransaction();
        }
    }


    /**
     * Maps each radio serial (matricola_radio) to its decryption key, reading only the needed
     * columns from readings not in state SPE. Rows missing either value, or whose key contains a
     * space, are skipped. When two readings share a serial, the one later in query order wins.
     * Only the number of keys is logged.
     */
    public static Map<String, String> getEncryptionKeys() {

        Map<String, String> map = new HashMap<>();

        List<Lettura> readings = new Select("lettura_id", "matricola_radio", "chiave_decriptazione")
                .from(Lettura.class)
                .where("stato != 'SPE'")
                .execute();

        for (Lettura lettura:readings
                ) {
            if(null== lettura.matricola_radio || lettura.matricola_radio.isEmpty()
                    || null == lettura.chiave_decriptazione || lettura.chiave_decriptazione.isEmpty()
                    || lettura.chiave_decriptazione.contains(" ")
                    )continue;
            map.put(lettura.matricola_radio, lettura.chiave_decriptazione);
        }

        Log.i("keyMap", "keys: " + map.size());
        return map;
    }

    /**
     * Unlike clearTable, this delete and the one in dropAppalti run without an explicit
     * transaction.
     */
    public static void dropConfigurazioni(){
        new Delete().from(Configurazione.class).execute();
    }


    public static void dropAppalti(){
        new Delete().from(Appalto.class).execute();
    }

    /**
     * True when any RadioDato row for the serial has chiave ERROR_FLAGS. getAlarms returns the
     * ERROR_APP rows instead, so the two can disagree for the same serial.
     */
    public static boolean hasAlarms(String matricola_radio) {
        return new Select().from(RadioDato.class)
                .where("matricola_radio = ? AND chiave = 'ERROR_FLAGS'", matricola_radio)
                .count() > 0;
    }

    public static List<RadioDato> getAlarms(String matricola_radio){
        return new Select().from(RadioDato.class)
                .where("matricola_radio = ? AND chiave = 'ERROR_APP'", matricola_radio)
                .execute();
    }


    /**
     * Looks up the stored letturista by dispositivo_id. When one is found, SQLUtils.delete
     * receives the stored row's id before the new object is saved; otherwise the object is just
     * saved. No transaction wraps the two steps.
     */
    public static void saveOrUpdateLetturista(Letturista letturista) {
        Letturista persisted = Letturista.load(Letturista.class, letturista.dispositivo_id);

        if(persisted != null){
            SQLUtils.delete(letturista, persisted.getId());
            letturista.save();
        } else {
            letturista.save();
        }
    }
}
