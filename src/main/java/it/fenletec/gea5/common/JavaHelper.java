package it.fenletec.gea5.common;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Small helpers on strings, dates and fields read or written by name.
 */
public class JavaHelper {

    public static boolean isNullOrEmpty(String value) {
        return value == null || value.isEmpty();
    }

    /**
     * Value of the named field of obj (public or not, declared in its class or a superclass),
     * boxed.
     */
    public static Object get(Object obj, String fieldName) {
        try {
            return findField(obj.getClass(), fieldName).get(obj);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    public static void set(Object obj, String fieldName, Object value) {
        try {
            findField(obj.getClass(), fieldName).set(obj, value);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Field findField(Class<?> type, String fieldName) {
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            try {
                Field field = c.getDeclaredField(fieldName);
                field.setAccessible(true);
                return field;
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new IllegalArgumentException("No field " + fieldName + " in " + type.getName());
    }

    /** Today as dd-MM-yyyy. */
    public static String getCurrentDateString() {
        return format("dd-MM-yyyy");
    }

    /** Today as dd-MM-yyyy. */
    public static String getDateAsString() {
        return format("dd-MM-yyyy");
    }

    /** Now as HH:mm:ss. */
    public static String getCurrentTimeString() {
        return format("HH:mm:ss");
    }

    /** Now as dd-MM-yyyy HH:mm:ss. */
    public static String getCurrentDateTimeString() {
        return format("dd-MM-yyyy HH:mm:ss");
    }

    /**
     * The app's current GPS position as "lat, lon", or an empty string when there is none.
     */
    public static String getCurrentPositionString() {
        if (AppContext.gpsHelper == null || !AppContext.gpsHelper.hasLocation())
            return "";
        return String.format(Locale.US, "%.6f, %.6f", AppContext.gpsHelper.getLatitude(), AppContext.gpsHelper.getLongitude());
    }

    /**
     * The current instant; its epoch milliseconds are the same in every time zone.
     */
    public static Date GetUTCDateTimeAsDate() {
        return Calendar.getInstance(TimeZone.getTimeZone("UTC")).getTime();
    }

    private static String format(String pattern) {
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(new Date());
    }
}
