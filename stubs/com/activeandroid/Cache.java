// Stand-in for ActiveAndroid (com.activeandroid), which no registry serves: own code written from the app's callers.
package com.activeandroid;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;

import com.activeandroid.serializer.TypeSerializer;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Process-wide state: the application context, the open database, the TableInfo of each model
 * class and the registered TypeSerializers. Set up from the manifest meta-data of the application:
 * AA_DB_NAME (file name), AA_DB_VERSION (schema version), AA_MODELS (model class names separated
 * by commas or blanks) and AA_SERIALIZERS (TypeSerializer class names, same separators).
 */
public final class Cache {
    private static Context sContext;
    private static DatabaseHelper sHelper;
    private static final Map<Class<?>, TableInfo> sTableInfos = new HashMap<>();
    private static final Map<Class<?>, TypeSerializer> sParsers = new HashMap<>();

    private Cache() {}

    /** Opens (creating or migrating) the database; a second call closes the first database. */
    public static synchronized void initialize(Context context) {
        // A second call closes and reopens the database in this stub, whereas ActiveAndroid logs
        // that it is already initialized and returns.
        dispose();
        sContext = context;
        Bundle meta = readMetaData(context);
        String dbName = meta.getString("AA_DB_NAME", "Application.db");
        int version = meta.getInt("AA_DB_VERSION", 1);

        // java.util.Date is stored as epoch milliseconds.
        sParsers.put(Date.class, new DateSerializer());
        for (String name : split(meta.getString("AA_SERIALIZERS"))) {
            TypeSerializer serializer = (TypeSerializer) newInstance(name);
            sParsers.put(serializer.getDeserializedType(), serializer);
        }

        List<TableInfo> tables = new ArrayList<>();
        // Without AA_MODELS this stub maps no models, while ActiveAndroid then scans the
        // application's classes for Model subclasses.
        for (String name : split(meta.getString("AA_MODELS"))) {
            Class<?> type = loadClass(name);
            tables.add(getTableInfo(type));
        }

        sHelper = new DatabaseHelper(context, dbName, version, tables);
        sHelper.getWritableDatabase();
    }

    public static synchronized void dispose() {
        if (sHelper != null) {
            sHelper.close();
            sHelper = null;
        }
        sTableInfos.clear();
        sParsers.clear();
        sContext = null;
    }

    static synchronized SQLiteDatabase openDatabase() {
        if (sHelper == null) {
            throw new IllegalStateException("ActiveAndroid is not set up: the Application must extend com.activeandroid.app.Application");
        }
        return sHelper.getWritableDatabase();
    }

    public static Context getContext() {
        return sContext;
    }

    @SuppressWarnings("unchecked")
    public static synchronized TableInfo getTableInfo(Class<?> type) {
        TableInfo info = sTableInfos.get(type);
        if (info == null) {
            info = new TableInfo((Class<? extends Model>) type);
            sTableInfos.put(type, info);
        }
        return info;
    }

    public static synchronized TypeSerializer getParserForType(Class<?> type) {
        return sParsers.get(type);
    }

    private static Bundle readMetaData(Context context) {
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(
                    context.getPackageName(), PackageManager.GET_META_DATA);
            return info.metaData != null ? info.metaData : new Bundle();
        } catch (PackageManager.NameNotFoundException e) {
            return new Bundle();
        }
    }

    private static String[] split(String list) {
        if (list == null || list.trim().isEmpty()) {
            return new String[0];
        }
        return list.trim().split("[,\\s]+");
    }

    private static Class<?> loadClass(String name) {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException("Class named in the manifest meta-data not found: " + name, e);
        }
    }

    private static Object newInstance(String name) {
        try {
            return loadClass(name).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot create " + name, e);
        }
    }

    /** Date <-> epoch milliseconds. */
    private static final class DateSerializer extends TypeSerializer {
        @Override
        public Class<?> getDeserializedType() {
            return Date.class;
        }

        @Override
        public Class<?> getSerializedType() {
            return Long.class;
        }

        @Override
        public Object serialize(Object data) {
            return data == null ? null : ((Date) data).getTime();
        }

        @Override
        public Object deserialize(Object data) {
            return data == null ? null : new Date((Long) data);
        }
    }
}
