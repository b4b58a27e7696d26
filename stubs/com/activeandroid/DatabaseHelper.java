// Stand-in for ActiveAndroid (com.activeandroid), which no registry serves: own code written from the app's callers.
package com.activeandroid;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.activeandroid.annotation.Column;
import com.activeandroid.serializer.TypeSerializer;
import com.activeandroid.util.ReflectionUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.List;

/**
 * Opens the database file. A new file gets one table per model class. A file whose user_version is
 * below the manifest's AA_DB_VERSION runs assets/migrations/<N>.sql for each N above it, in order,
 * then gets the tables of model classes it does not have yet.
 */
final class DatabaseHelper extends SQLiteOpenHelper {
    private final Context context;
    private final List<TableInfo> tables;

    DatabaseHelper(Context context, String name, int version, List<TableInfo> tables) {
        super(context, name, null, version);
        this.context = context;
        this.tables = tables;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        createTables(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        for (int version = oldVersion + 1; version <= newVersion; version++) {
            for (String statement : readMigration(version)) {
                db.execSQL(statement);
            }
        }
        createTables(db);
    }

    private void createTables(SQLiteDatabase db) {
        for (TableInfo table : tables) {
            db.execSQL(createTableSql(table));
        }
    }

    /** Statements of migrations/<version>.sql split at ';', "--" comment lines dropped; none when the file is absent. */
    private String[] readMigration(int version) {
        InputStream input;
        try {
            input = context.getAssets().open("migrations/" + version + ".sql");
        } catch (IOException absent) {
            return new String[0];
        }
        StringBuilder sql = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(input, StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                if (!line.trim().startsWith("--")) {
                    sql.append(line).append('\n');
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read migration " + version, e);
        }
        return java.util.Arrays.stream(sql.toString().split(";"))
                .map(String::trim).filter(s -> !s.isEmpty()).toArray(String[]::new);
    }

    static String createTableSql(TableInfo table) {
        StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS ")
                .append(table.getTableName()).append(" (")
                .append(table.getIdName()).append(" INTEGER PRIMARY KEY AUTOINCREMENT");
        for (Field field : table.getFields()) {
            String name = table.getColumnName(field);
            String type = sqlType(field.getType());
            if (name.equalsIgnoreCase(table.getIdName()) || type == null) {
                continue;
            }
            sql.append(", ").append(name).append(' ').append(type);
            Column column = field.getAnnotation(Column.class);
            if (column.notNull()) {
                sql.append(" NOT NULL");
            }
            if (column.unique()) {
                sql.append(" UNIQUE");
            }
        }
        return sql.append(')').toString();
    }

    /** SQLite type of a field type (after its TypeSerializer, if one is registered); null when it cannot be stored. */
    static String sqlType(Class<?> type) {
        TypeSerializer serializer = Cache.getParserForType(type);
        if (serializer != null) {
            type = serializer.getSerializedType();
        }
        if (type == int.class || type == Integer.class || type == long.class || type == Long.class
                || type == short.class || type == Short.class || type == byte.class || type == Byte.class
                || type == boolean.class || type == Boolean.class || ReflectionUtils.isModel(type)) {
            return "INTEGER";
        }
        if (type == double.class || type == Double.class || type == float.class || type == Float.class) {
            return "REAL";
        }
        if (type == String.class || type == char.class || type == Character.class
                || ReflectionUtils.isSubclassOf(type, Enum.class)) {
            return "TEXT";
        }
        if (type == byte[].class || type == Byte[].class) {
            return "BLOB";
        }
        return null;
    }
}
