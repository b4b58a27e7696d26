/*
 * Turns a JSON string into a Date by trying a list of SimpleDateFormat patterns in order,
 * returning the first successful parse or null when none fits. The no-argument constructor
 * installs the three built-in patterns, while the two-argument one uses only the two supplied
 * patterns.
 */
package it.fenletec.gea5.rest.deserializer;

import android.util.Log;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class DateDeserializer implements JsonDeserializer<Date> {

    public final String dateFormat1 = "yyyy-MM-dd'T'HH:mm:ssZ";
    public final String dateFormat2 = "yyyy-MM-dd HH:mm:ss";
    public final String dateFormat3 = "yyyy-MM-dd";

    private String mDateFormat1;
    private String mDateFormat2;
    private List<String> mListDateFormat;

    public DateDeserializer(){
        // setto i  formatter e li ordino sequenzialmente per la ricerca
        mListDateFormat = new ArrayList<>();
        mListDateFormat.add(dateFormat1);
        mListDateFormat.add(dateFormat2);
        // Order matters because parse accepts a match on a prefix of the text. If the date-only
        // pattern came before the date-time one, it would accept a string shaped yyyy-MM-dd
        // HH:mm:ss and drop its time.
        mListDateFormat.add(dateFormat3);
    }

    public DateDeserializer(String dateFormat1, String dateFormat2) {
        mDateFormat1 = dateFormat1;
        mDateFormat2 = dateFormat2;
        // setto i  formatter e li ordino sequenzialmente per la ricerca
        mListDateFormat = new ArrayList<>();
        mListDateFormat.add(mDateFormat1);
        mListDateFormat.add(mDateFormat2);
    }

    @Override
    public Date deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        String userDateString = json.getAsString();
        for (String dateFormat : mListDateFormat) {
            // A new formatter is built for each attempt, so no formatter instance is shared across
            // calls or threads.
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat(dateFormat, Locale.ITALIAN);

            try {
                return simpleDateFormat.parse(userDateString);
            } catch (ParseException e) {
                Log.w("Fromatter date", "Impossible parse of " + userDateString + " with this format: " + dateFormat);
                // loggiamo l'errore, ma in questo modo non viene abortita la procedura di deserializzazione
                // se nessun formato corrisponde ritorniamo null
            }
        }

        return null;
    }
}
