/*
 * Builds the option lists for the filters over the letture table. Each method runs one GROUP BY
 * query on a single column, counts the rows in each group, and turns each group into a
 * ListboxItemWrapper holding the grouped value, a text for it and the row count. The texts come
 * from a join with Ente, from ReadingHelper dictionaries, or from the raw value repeated. Every
 * method opens its own cursor and closes it before returning, so nothing is shared between calls.
 */
package it.fenletec.gea5.db;

import android.database.Cursor;

import com.activeandroid.ActiveAndroid;

import it.fenletec.gea5.common.reading.ReadingHelper;
import it.fenletec.gea5.db.entities.ListboxItemWrapper;

import java.util.ArrayList;
import java.util.List;

/**
 * All methods are static and independent; each one follows the same steps: query, null check, read
 * every row, close.
 */
public class FiltersDAO {

    /**
     * Returns one item per ente found in letture. For example, 5 readings for ente 3 and 2 for
     * ente 7 give two items, ("3", its description, 5) and ("7", its description, 2).
     */
    public static List<ListboxItemWrapper> getEnte(){

        // The inner join drops readings whose ente_id has no matching Ente row, so those readings
        // are not counted in any item.
        final  String query = "Select l.ente_id,e.ente_descrizione, count(*) as CountRows from letture l " +
                                "inner join Ente e on l.ente_id = e.ente_id " +
                                "group by l.ente_id,e.ente_descrizione";

        Cursor readingsCursor =  ActiveAndroid.getDatabase().rawQuery(query, null);

        // A null cursor makes the method return null instead of an empty list, so callers must
        // handle both null and an empty result.
        if(readingsCursor == null){
            return  null;
        }

        List<ListboxItemWrapper> ret = new ArrayList();
        // With no groups, moveToFirst finds no row and getCount is 0, so the loop never runs and
        // an empty list is returned.
        readingsCursor.moveToFirst();

        // The loop is bounded by getCount and advances with moveToNext at the end of each pass, so
        // each group row is read once.
        for(int i=0;i<readingsCursor.getCount();i++){

            // Columns are looked up by name; the alias CountRows here must match the alias written
            // in the query.
            int ente_id = readingsCursor.getInt(readingsCursor.getColumnIndex("ente_id"));
            String descrizione = readingsCursor.getString(readingsCursor.getColumnIndex("ente_descrizione"));
            int count = readingsCursor.getInt(readingsCursor.getColumnIndex("CountRows"));

            // The numeric ente id is turned into text because the wrapper's first argument is a
            // String.
            ListboxItemWrapper item =
                    new ListboxItemWrapper(Integer.toString(ente_id),descrizione, count);

            ret.add(item);
            readingsCursor.moveToNext();
        }

        // Closing here covers the normal path; the early null return has no cursor to close.
        readingsCursor.close();
        return ret;
    }

    /**
     * Groups readings by fornitura; the second text comes from
     * ReadingHelper.getDictionaryFornitura for each raw value.
     */
    public static List<ListboxItemWrapper> getFornitura(){

        final  String query = "Select fornitura, count(*) as CountRows from letture group by fornitura ";

        Cursor readingsCursor =  ActiveAndroid.getDatabase().rawQuery(query, null);

        if(readingsCursor == null){
            return  null;
        }

        List<ListboxItemWrapper> ret = new ArrayList();
        readingsCursor.moveToFirst();

        for(int i=0;i<readingsCursor.getCount();i++){

            String fornitura = readingsCursor.getString(readingsCursor.getColumnIndex("fornitura"));
            String dictionaryFornitura = ReadingHelper.getDictionaryFornitura(fornitura);
            int count = readingsCursor.getInt(readingsCursor.getColumnIndex("CountRows"));

            ListboxItemWrapper item =
                    new ListboxItemWrapper(fornitura, dictionaryFornitura, count);

            ret.add(item);
            readingsCursor.moveToNext();
        }

        readingsCursor.close();
        return ret;
    }

    public static List<ListboxItemWrapper> getPeriodicita(){

        // SQL GROUP BY puts all NULL periodicita rows in one group, so the dictionary lookup may
        // receive null for that row.
        final  String query = "Select periodicita, count(*) as CountRows from letture group by periodicita ";

        Cursor readingsCursor =  ActiveAndroid.getDatabase().rawQuery(query, null);

        if(readingsCursor == null){
            return  null;
        }

        List<ListboxItemWrapper> ret = new ArrayList();
        readingsCursor.moveToFirst();

        for(int i=0;i<readingsCursor.getCount();i++){

            String periodicita = readingsCursor.getString(readingsCursor.getColumnIndex("periodicita"));

            int count = readingsCursor.getInt(readingsCursor.getColumnIndex("CountRows"));

            ListboxItemWrapper item =
                    new ListboxItemWrapper(periodicita, ReadingHelper.getDictionaryPeriodicita(periodicita), count);

            ret.add(item);
            readingsCursor.moveToNext();
        }

        readingsCursor.close();
        return ret;
    }

    public static List<ListboxItemWrapper> getLocalita(){

        final  String query = "Select localita, count(*) as CountRows from letture group by localita ";

        Cursor readingsCursor =  ActiveAndroid.getDatabase().rawQuery(query, null);

        if(readingsCursor == null){
            return  null;
        }

        List<ListboxItemWrapper> ret = new ArrayList();
        readingsCursor.moveToFirst();

        for(int i=0;i<readingsCursor.getCount();i++){

            String localita = readingsCursor.getString(readingsCursor.getColumnIndex("localita"));

            int count = readingsCursor.getInt(readingsCursor.getColumnIndex("CountRows"));

            // localita has no dictionary, so the raw value is used both as the value and as its
            // text.
            ListboxItemWrapper item =
                    new ListboxItemWrapper(localita,localita, count);

            ret.add(item);
            readingsCursor.moveToNext();
        }

        readingsCursor.close();
        return ret;
    }

    public static List<ListboxItemWrapper> getIndirizzo(){

        final  String query = "Select indirizzo, count(*) as CountRows from letture group by indirizzo ";

        Cursor readingsCursor =  ActiveAndroid.getDatabase().rawQuery(query, null);

        if(readingsCursor == null){
            return  null;
        }

        List<ListboxItemWrapper> ret = new ArrayList();
        readingsCursor.moveToFirst();

        for(int i=0;i<readingsCursor.getCount();i++){

            String indirizzo = readingsCursor.getString(readingsCursor.getColumnIndex("indirizzo"));

            int count = readingsCursor.getInt(readingsCursor.getColumnIndex("CountRows"));

            // Like getLocalita, the address string is used both as the value and as its text.
            ListboxItemWrapper item =
                    new ListboxItemWrapper(indirizzo,indirizzo, count);

            ret.add(item);
            readingsCursor.moveToNext();
        }

        readingsCursor.close();
        return ret;
    }

    public static List<ListboxItemWrapper> getAccessibilita(){

        // Groups by the acc column; ReadingHelper.getDictionaryAccessibilita supplies the text for
        // each code.
        final  String query = "Select acc, count(*) as CountRows from letture group by acc ";

        Cursor readingsCursor =  ActiveAndroid.getDatabase().rawQuery(query, null);

        if(readingsCursor == null){
            return  null;
        }

        List<ListboxItemWrapper> ret = new ArrayList();
        readingsCursor.moveToFirst();

        for(int i=0;i<readingsCursor.getCount();i++){

            String acc = readingsCursor.getString(readingsCursor.getColumnIndex("acc"));

            int count = readingsCursor.getInt(readingsCursor.getColumnIndex("CountRows"));

            ListboxItemWrapper item =
                    new ListboxItemWrapper(acc,ReadingHelper.getDictionaryAccessibilita(acc), count);

            ret.add(item);
            readingsCursor.moveToNext();
        }

        readingsCursor.close();
        return ret;
    }
}
