// Stand-in for ActiveAndroid (com.activeandroid), which no registry serves: own code written from the app's callers.
package com.activeandroid;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.activeandroid.query.Select;
import com.activeandroid.serializer.TypeSerializer;
import com.activeandroid.util.Log;
import com.activeandroid.util.ReflectionUtils;

import java.lang.reflect.Field;
import java.util.List;

/**
 * A row of the table its subclass's @Table names. mId holds the value of the key column (null
 * while the object has never been saved or loaded). save() inserts when mId is null and updates
 * the row with key mId otherwise (inserting it again under that key if it is gone). Two models are
 * equal when they map the same table and carry the same key.
 */
public abstract class Model {
    private Long mId = null;

    public final Long getId() {
        return mId;
    }

    public static <T extends Model> T load(Class<T> type, long id) {
        TableInfo info = Cache.getTableInfo(type);
        return new Select().from(type).where(info.getIdName() + " = ?", id).executeSingle();
    }

    public final Long save() {
        SQLiteDatabase db = Cache.openDatabase();
        TableInfo info = Cache.getTableInfo(getClass());
        String idName = info.getIdName();
        ContentValues values = new ContentValues();
        for (Field field : info.getFields()) {
            try {
                putValue(values, info.getColumnName(field), field.getType(), field.get(this));
            } catch (IllegalAccessException e) {
                Log.e(e.getClass().getName(), e);
            }
        }
        // A field stored in the key column: that column is written under the table's key name.
        Field idField = info.getIdField();
        if (idField != null) {
            Object key = values.get(info.getColumnName(idField));
            values.remove(info.getColumnName(idField));
            if (mId == null && key != null && !(key instanceof Number && ((Number) key).longValue() == 0)) {
                values.put(idName, ((Number) key).longValue());
            }
        }

        // When an existing key matches no row, this stub inserts the row again under that key;
        // ActiveAndroid only runs the update, so the row stays missing.
        if (mId != null && db.update(info.getTableName(), values, idName + " = ?",
                new String[]{mId.toString()}) > 0) {
            return mId;
        }
        if (mId != null) {
            values.put(idName, mId);
        }
        // insert returns -1 (and logs) when a constraint refuses the row; the object stays unsaved.
        long id = db.insert(info.getTableName(), null, values);
        // A refused insert leaves mId null in this stub, so a later save inserts again;
        // ActiveAndroid assigns the -1 that insert returned to mId.
        if (id != -1) {
            mId = id;
            if (idField != null) {
                setNumber(idField, id);
            }
        }
        return mId;
    }

    public final void delete() {
        TableInfo info = Cache.getTableInfo(getClass());
        Cache.openDatabase().delete(info.getTableName(), info.getIdName() + " = ?",
                new String[]{String.valueOf(mId)});
    }

    /** Rows of type whose column foreignKey holds this row's key. */
    protected <T extends Model> List<T> getMany(Class<T> type, String foreignKey) {
        return new Select().from(type)
                .where(Cache.getTableInfo(type).getTableName() + "." + foreignKey + " = ?", getId())
                .execute();
    }

    /** Fills the mapped fields present among the cursor's columns, and mId from the key column. */
    public final void loadFromCursor(Cursor cursor) {
        TableInfo info = Cache.getTableInfo(getClass());
        int idIndex = cursor.getColumnIndex(info.getIdName());
        if (idIndex >= 0 && !cursor.isNull(idIndex)) {
            mId = cursor.getLong(idIndex);
        }
        for (Field field : info.getFields()) {
            int index = cursor.getColumnIndex(info.getColumnName(field));
            if (index < 0) {
                continue;
            }
            try {
                Object value = readValue(cursor, index, field.getType());
                if (value != null || !field.getType().isPrimitive()) {
                    field.set(this, value);
                }
            } catch (IllegalAccessException | IllegalArgumentException e) {
                Log.e(e.getClass().getName(), e);
            }
        }
    }

    /** Puts value (of a field declared as type) into values as the database holds it: serializer applied, booleans 1/0, models by key, enums by name. */
    private static void putValue(ContentValues values, String column, Class<?> type, Object value) {
        if (value != null) {
            TypeSerializer serializer = Cache.getParserForType(type);
            if (serializer != null) {
                value = serializer.serialize(value);
            }
        }
        if (value == null) {
            values.putNull(column);
        } else if (value instanceof Boolean) {
            values.put(column, ((Boolean) value) ? 1 : 0);
        } else if (value instanceof Integer || value instanceof Short || value instanceof Byte) {
            values.put(column, ((Number) value).intValue());
        } else if (value instanceof Long) {
            values.put(column, (Long) value);
        } else if (value instanceof Float || value instanceof Double) {
            values.put(column, ((Number) value).doubleValue());
        } else if (value instanceof String || value instanceof Character) {
            values.put(column, value.toString());
        } else if (value instanceof byte[]) {
            values.put(column, (byte[]) value);
        } else if (value instanceof Model) {
            values.put(column, ((Model) value).getId());
        } else if (value instanceof Enum) {
            values.put(column, ((Enum<?>) value).name());
        }
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static Object readValue(Cursor cursor, int index, Class<?> type) {
        if (cursor.isNull(index)) {
            return null;
        }
        TypeSerializer serializer = Cache.getParserForType(type);
        Class<?> stored = serializer != null ? serializer.getSerializedType() : type;
        Object value;
        if (stored == int.class || stored == Integer.class) {
            value = cursor.getInt(index);
        } else if (stored == long.class || stored == Long.class) {
            value = cursor.getLong(index);
        } else if (stored == short.class || stored == Short.class) {
            value = cursor.getShort(index);
        } else if (stored == byte.class || stored == Byte.class) {
            value = (byte) cursor.getInt(index);
        } else if (stored == boolean.class || stored == Boolean.class) {
            value = cursor.getInt(index) != 0;
        } else if (stored == double.class || stored == Double.class) {
            value = cursor.getDouble(index);
        } else if (stored == float.class || stored == Float.class) {
            value = cursor.getFloat(index);
        } else if (stored == String.class) {
            value = cursor.getString(index);
        } else if (stored == char.class || stored == Character.class) {
            String s = cursor.getString(index);
            value = s.isEmpty() ? null : s.charAt(0);
        } else if (stored == byte[].class) {
            value = cursor.getBlob(index);
        } else if (ReflectionUtils.isModel(stored)) {
            value = load((Class<? extends Model>) stored, cursor.getLong(index));
        } else if (ReflectionUtils.isSubclassOf(stored, Enum.class)) {
            value = Enum.valueOf((Class<Enum>) stored, cursor.getString(index));
        } else {
            return null;
        }
        return serializer != null ? serializer.deserialize(value) : value;
    }

    private void setNumber(Field field, long value) {
        try {
            Class<?> type = field.getType();
            if (type == int.class || type == Integer.class) {
                field.set(this, (int) value);
            } else if (type == long.class || type == Long.class) {
                field.set(this, value);
            }
        } catch (IllegalAccessException e) {
            Log.e(e.getClass().getName(), e);
        }
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof Model) || mId == null) {
            return false;
        }
        Model other = (Model) obj;
        return mId.equals(other.mId)
                && Cache.getTableInfo(getClass()).getTableName()
                .equals(Cache.getTableInfo(other.getClass()).getTableName());
    }

    @Override
    public int hashCode() {
        return mId == null ? System.identityHashCode(this)
                : 31 * Cache.getTableInfo(getClass()).getTableName().hashCode() + mId.hashCode();
    }

    @Override
    public String toString() {
        return Cache.getTableInfo(getClass()).getTableName() + "@" + mId;
    }
}
