/*
 * Counts records for the statistics and alert badges. Some counts use raw SQL, loading the
 * matching rows and taking the cursor's row count. Others build an ActiveAndroid Select and call
 * count(). Nothing is shared between methods: each one runs its own query and closes any cursor it
 * opens before returning.
 */
package it.fenletec.gea5.db;

import android.database.Cursor;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.query.From;
import com.activeandroid.query.Select;

import it.fenletec.gea5.db.entities.Lettura;
import it.fenletec.gea5.db.entities.RadioDato;
import it.fenletec.gea5.db.entities.Segnalazione;

import java.util.ArrayList;
import java.util.List;

/**
 * Every method is static and returns an int count from a single query, or from two queries in
 * getAlertMetersNr.
 */
public class StatisticsDAO {
    /**
     * Give a composition of query and additional proprieties about readings to retrieve in order to get statistics
     * @param matricolaRadioFilter "manual" for readings without matricola_radio, "walkby" for readings with it
     */
    public static int getLettureCount(String optionalStato, String excludeStato, String lettura_eseguita, String excludeLetturaEseguita, String accNuova, String hasPostcard, String matricolaRadioFilter)
    {
        // Reading rows in stato SPE are always left out. Each non-empty filter adds one condition,
        // and its argument is added at the same point so placeholders and arguments stay in step.
        // For example, stato "LET" plus lettura_eseguita "E" gives "... stato = ? and
        // lettura_eseguita = ?" with arguments [LET, E].
        String query;
        List<String> args = new ArrayList<>();
        if(optionalStato!=null && !optionalStato.isEmpty()) {
            query = "select * from letture where stato != 'SPE' and stato = ?";
            args.add(optionalStato);
        }
        else
            query = "select * from letture where stato != 'SPE'";

        if(excludeStato != null && !excludeStato.isEmpty()){
            query += " and stato != ?";
            args.add(excludeStato);
        }
        if(lettura_eseguita != null && !lettura_eseguita.isEmpty()){
            query += " and lettura_eseguita = ?";
            args.add(lettura_eseguita);
        }
        if(excludeLetturaEseguita != null && !excludeLetturaEseguita.isEmpty()){
            // The explicit null test keeps rows with no lettura_eseguita; a plain != alone would
            // drop them, because comparing with NULL is never true in SQL.
            query += " and (lettura_eseguita is null or lettura_eseguita != ?)";
            args.add(excludeLetturaEseguita);
        }
        if(accNuova != null && !accNuova.isEmpty()){
            query += " and acc_nuova = ?";
            args.add(accNuova);
        }
        // Only the presence of hasPostcard matters, not its value. If no postcard segnalazione
        // code is found, no postcard condition is added at all, not even the cartolina test.
        if(hasPostcard != null && !hasPostcard.isEmpty()){

            Segnalazione seg = ReadingsDAO.getSegnalazioneCodeForPostcard();
            if(seg != null){
                String code = seg.codice;
                // The same %code% pattern is bound three times, once for each segn column.
                query += " and  (segn1 like ?  or  segn2 like ?  or segn3 like ? or cartolina>0)";
                args.add("%" + code + "%");
                args.add("%" + code + "%");
                args.add("%" + code + "%");
            }
        }
        // Values other than "manual" and "walkby" add no condition. "manual" counts both NULL and
        // empty matricola_radio as missing.
        if (matricolaRadioFilter != null) {
            switch (matricolaRadioFilter) {
                case "manual":
                    query += " and (matricola_radio IS NULL or matricola_radio = '')";
                    break;
                case "walkby":
                    query += " and matricola_radio IS NOT NULL and matricola_radio != ''";
                    break;

            }
        }

        // The count is the number of rows the cursor returns.
        Cursor listCursor=  ActiveAndroid.getDatabase().rawQuery(query, args.toArray(new String[0]));

        int count = listCursor.getCount();
        listCursor.close();
        return count;
    }

    public static int getLettureToUploadCount(boolean completed){
        // Counts readings in stato LET, plus readings in ASS or CAR that have a non-empty
        // data_primo_passaggio or esito_contatto.
        From query = new Select()
                .from(Lettura.class)
                .where("(stato = 'LET' OR (stato IN ('ASS', 'CAR') AND ((data_primo_passaggio IS NOT NULL AND data_primo_passaggio != '') OR (esito_contatto IS NOT NULL AND esito_contatto != ''))))");
        // With completed set, only readings whose lettura_eseguita is 'E' are counted.
        if (completed) {
            query = query.where("lettura_eseguita = ?", "E");
        }
        return query.count();
    }

    /**
     *
     * @return the number of old readings with cancellation status = SPE
     */
    public static int getCountOldReadings(){
        String q= "select * from letture where stato = 'SPE'";
        Cursor listCursor=  ActiveAndroid.getDatabase().rawQuery(q, null);
        int count = listCursor.getCount();
        listCursor.close();
        return count;
    }

    /**
     * Get count of all distinct Punti Prese that have themselves or one of their
     * Punti Erogazione marked as modified
     */

    public static int getPreseToUploadCount()
    {
        // DISTINCT counts a presa once even when several of its erogazioni are modified. Because
        // of the inner join, a presa with no erogazione is not counted, even when the presa itself
        // is modified.
        String q = "SELECT DISTINCT p.punto_presa_id   FROM punti_presa p   JOIN punti_erogazione e ON p.punto_presa_id = e.punto_presa_id" + "  WHERE p.modificato = 1 OR e.modificato = 1";
        Cursor listCursor=  ActiveAndroid.getDatabase().rawQuery(q, null);
        int count = listCursor.getCount();
        listCursor.close();
        return count;
    }


    /**
     *
     * @return the number of rows in nuove_utenze
     */
    public static int getLettureExtraCount(){
        // Counts every row of nuove_utenze, with no filter.
        String q= "select * from nuove_utenze";
        Cursor listCursor=  ActiveAndroid.getDatabase().rawQuery(q, null);
        int count = listCursor.getCount();
        listCursor.close();
        return count;
    }

    /***
     Restituisce il numero di Avvisi Rilasciati
     semplicemente la lista modalita_preavviso = 4 AND esito_contatto != ''
     */
    public static int getAvvisiRilasciati() {
        return new Select().from(Lettura.class).where("modalita_preavviso = 4 AND esito_contatto != ''").count();
    }


    /***
     Restituisce il numero di Avvisi da Rilasciare
     semplicemente la lista modalita_preavviso = 4 AND esito_contatto == ''
     */
    public static int getAvvisiDaRilasciare(){
        return new Select().from(Lettura.class).where("modalita_preavviso = 4 AND esito_contatto == ''").count();
    }

    /**
     * Return the number of ERROR_APP alerts to display
     */
    public static int getAlertNr() {
        return new Select().from(RadioDato.class).where("chiave = 'ERROR_APP'").count();
    }

    public static int getAlertMetersNr() {
        // Adds the ERROR_FLAGS rows to the STATUS rows whose valore is not '0'. For example, 2
        // ERROR_FLAGS rows and 3 STATUS rows, one of them '0', give 2 + 2 = 4.
        return new Select().from(RadioDato.class).where("chiave = 'ERROR_FLAGS'").count() + new Select().from(RadioDato.class).where("chiave = 'STATUS'").where("valore != '0'").count();
    }
}
