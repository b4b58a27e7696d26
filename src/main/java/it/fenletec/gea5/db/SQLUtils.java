/*
 * Helpers around ActiveAndroid: a cache flush, a builder for SQL IN clauses on From queries, and
 * update and delete by id that write the row directly instead of going through the Model's own
 * save. Both update and delete use getContentValues, which reads every mapped field of the model
 * by reflection into ContentValues. It relies on the library's TableInfo and any registered
 * TypeSerializer to do so. After each write they notify content observers on the URI for the model
 * type and id, so observers of that row can reload it.
 */
package it.fenletec.gea5.db;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.Cache;
import com.activeandroid.Model;
import com.activeandroid.TableInfo;
import com.activeandroid.content.ContentProvider;
import com.activeandroid.query.From;
import com.activeandroid.serializer.TypeSerializer;
import com.activeandroid.util.Log;
import com.activeandroid.util.ReflectionUtils;
import com.google.common.primitives.Bytes;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;

public class SQLUtils {

    /**
     * Delegates to ActiveAndroid, so models loaded afterwards are read again from the database
     * rather than taken from the library cache.
     */
    public static void clearCache()
    {
        ActiveAndroid.clearCache();
    }


    /**
     * Adds a where clause with one ? placeholder per value, bound in list order. For example,
     * column "stato" with values [A, B, C] adds "stato IN (?,?,?)" with arguments A, B and C.
     */
    public static From IN(From from, String column, List<String> values)
    {
        StringBuilder placeholders = new StringBuilder();
        for (int i = 0; i < values.size(); i++) {
            placeholders.append("?,");
        }
        // Removes the trailing comma left by the loop; the length check keeps an empty list from
        // shortening the builder.
        if (placeholders.length() > 0) placeholders.setLength(placeholders.length() - 1);
        return from.where(String.format(column + " IN (%s)", placeholders.toString()), values.toArray());
    }

    /**
     * This is an alternative to Model.save
     * that writes the row directly without going through the Model subclass
     * @param model model to be saved
     * @param id id of model to be saved
     * @return the id of saved entity
     */
    public static Long update(Model model, Long id)
    {
        // The id is both the row key in the WHERE clause and part of the notification URI, so it
        // is checked first.
        if (id == null)
            throw new IllegalArgumentException("id value cannot be null.");

        final SQLiteDatabase db = ActiveAndroid.getDatabase();
        final ContentValues values = new ContentValues();

        // TableInfo gives the table name, the id column name and the mapped fields that
        // getContentValues reads.
        TableInfo info = Cache.getTableInfo(model.getClass());
        String id_field = info.getIdName();
        getContentValues(model, values, info);

        // Updates only the row whose id column equals id; every mapped column gets the model's
        // current value, and null fields are written as NULL.
        db.update(info.getTableName(), values, id_field + "=" + id, null);

        // Observers registered on this type and id are told that the row changed.
        Cache.getContext().getContentResolver().notifyChange(
                ContentProvider.createUri(info.getType(), id), null);

        return id;
    }

    /**
     * Deletes the row with the given id from the model's table and sends the same change
     * notification as update; a null id is rejected first.
     */
    public static Long delete(Model model, Long id)
    {
        if (id == null)
            throw new IllegalArgumentException("id value cannot be null.");

        final SQLiteDatabase db = ActiveAndroid.getDatabase();
        final ContentValues values = new ContentValues();

        TableInfo info = Cache.getTableInfo(model.getClass());
        String id_field = info.getIdName();
        getContentValues(model, values, info);

        db.delete(info.getTableName(), id_field + "=" + id, null);

        Cache.getContext().getContentResolver().notifyChange(
                ContentProvider.createUri(info.getType(), id), null);

        return id;
    }

    // LIBRARY METHOD USED TO RETRIEVE ALL COLUMN DATA FROM MODEL
    private static void getContentValues(Model model, ContentValues values, TableInfo info) {
        // Follows the library's column mapping: each field is read by reflection, converted by a
        // TypeSerializer if one is registered for its type, then stored under its column name by
        // the first type branch that matches.
        for (Field field : info.getFields()) {
            final String fieldName = info.getColumnName(field);
            Class<?> fieldType = field.getType();

            // Mapped fields can be private, so access checks are turned off before the value is
            // read.
            field.setAccessible(true);

            try {
                Object value = field.get(model);

                // Serialize the value if a TypeSerializer is registered for the field type
                if (value != null) {
                    final TypeSerializer typeSerializer = Cache.getParserForType(fieldType);
                    if (typeSerializer != null) {
                        value = typeSerializer.serialize(value);
                        // Get the serialized type, null is acceptable if null is serialized.
                        if (value != null) {
                            // After serialization the branch is chosen from the serialized value's
                            // class, not the declared field type; a mismatch with the serializer's
                            // declared type is only logged.
                            fieldType = value.getClass();
                            if (!fieldType.equals(typeSerializer.getSerializedType())) {
                                Log.w(String.format("TypeSerializer returned wrong type: expected a %s but got a %s", typeSerializer.getSerializedType(), fieldType));
                            }
                        }
                    }
                }

                // A null value, including one returned by a serializer, becomes an explicit SQL
                // NULL for the column.
                if (value == null) {
                    values.putNull(fieldName);
                } else if (fieldType.equals(Byte.class)||fieldType.equals(byte.class)) {
                    values.put(fieldName, (Byte) value);
                } else if (fieldType.equals(Short.class)||fieldType.equals(short.class)) {
                    values.put(fieldName, (Short)  value);
                } else if (fieldType.equals(Integer.class)||fieldType.equals(int.class)) {
                    values.put(fieldName, (Integer) value);
                } else if (fieldType.equals(Long.class)||fieldType.equals(long.class)) {
                    values.put(fieldName, (Long) value);
                } else if (fieldType.equals(Float.class)||fieldType.equals(float.class)) {
                    values.put(fieldName, (Float) value);
                } else if (fieldType.equals(Double.class)||fieldType.equals(double.class)) {
                    values.put(fieldName, (Double) value);
                } else if (fieldType.equals(Boolean.class)||fieldType.equals(boolean.class)) {
                    values.put(fieldName, (Boolean) value);
                } else if (fieldType.equals(Character.class)||fieldType.equals(char.class)) {
                    // A char is stored as a one-character string.
                    values.put(fieldName, value.toString());
                } else if (fieldType.equals(String.class)) {
                    values.put(fieldName, value.toString());
                } else if (fieldType.equals(Byte[].class) || fieldType.equals(byte[].class)) {
                    // Boxed Byte[] arrays are converted to a primitive byte[] with Guava's
                    // Bytes.toArray, because ContentValues stores only byte[].
                    values.put(fieldName, value instanceof Byte[] ? Bytes.toArray(Arrays.asList((Byte[]) value)) : (byte[]) value);
                } else if (ReflectionUtils.isModel(fieldType)) {
                    // A field holding another model is stored as that model's row id.
                    values.put(fieldName, ((Model) value).getId());
                } else if (ReflectionUtils.isSubclassOf(fieldType, Enum.class)) {
                    // Enums are stored by constant name, so renaming a constant changes what gets
                    // written.
                    values.put(fieldName, ((Enum<?>) value).name());
                }
            } catch (IllegalArgumentException e) {
                // Reflection errors are logged and that field is skipped; the loop goes on with
                // the remaining fields.
                Log.e(e.getClass().getName(), e);
            } catch (IllegalAccessException e) {
                Log.e(e.getClass().getName(), e);
            }
        }
    }
}
