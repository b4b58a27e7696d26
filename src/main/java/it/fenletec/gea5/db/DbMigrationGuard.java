/*
 * Repairs a database whose schema is ahead of its recorded user_version. It reads the
 * ActiveAndroid database name and version from manifest meta-data and collects the ALTER TABLE ...
 * ADD statements from the asset migration scripts newer than the stored version. If at least one
 * of those columns already exists, it adds the rest and raises the version. Any other kind of
 * migration statement, a missing table, or no column already present leaves the database
 * unchanged. It acts only while the stored version is still below AA_DB_VERSION, so it has to run
 * before the normal upgrade does.
 */
package it.fenletec.gea5.db;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Correzione runtime difensiva: se le colonne aggiunte dalle migration esistono gia'
 * ma la user_version del DB non e' ancora aggiornata, aggiunge le mancanti e riallinea la versione.
 */
public final class DbMigrationGuard {

    private static final String TAG = "DbMigrationGuard";
    private static final String MIGRATIONS_PATH = "migrations";
    /**
     * Captures the table and column from one-line add-column statements, with COLUMN optional; for
     * example, "ALTER TABLE t ADD COLUMN c TEXT" gives t and c. The whole statement must match, so
     * any other SQL fails the match.
     */
    private static final Pattern ALTER_ADD = Pattern.compile(
            "^ALTER\\s+TABLE\\s+(\\w+)\\s+ADD\\s+(?:COLUMN\\s+)?(\\w+)\\b.*$",
            Pattern.CASE_INSENSITIVE | Pattern.DOTALL
    );

    private DbMigrationGuard() {}

    public static void repair(Context context) {
        SQLiteDatabase db = null;
        try {
            ApplicationInfo application = context.getPackageManager().getApplicationInfo(
                    context.getPackageName(),
                    PackageManager.GET_META_DATA
            );
            if (application.metaData == null) {
                return;
            }

            String dbName = application.metaData.getString("AA_DB_NAME");
            int currentVersion = application.metaData.getInt("AA_DB_VERSION");
            if (dbName == null || currentVersion <= 0) {
                return;
            }

            File path = context.getDatabasePath(dbName);
            if (!path.exists()) {
                return;
            }

            db = SQLiteDatabase.openDatabase(path.getPath(), null, SQLiteDatabase.OPEN_READWRITE);
            int installedVersion = db.getVersion();
            if (installedVersion >= currentVersion) {
                return;
            }

            List<String[]> addColumns = new ArrayList<>();
            // Scripts are read for every version after the installed one up to the target; for
            // example, installed 3 and target 5 reads 4.sql and 5.sql. A script not found in the
            // assets contributes nothing.
            for (int version = installedVersion + 1; version <= currentVersion; version++) {
                for (String statement : readMigration(context, version)) {
                    Matcher matcher = ALTER_ADD.matcher(statement);
                    if (!matcher.matches()) {
                        // Se una migration contiene altro che ADD COLUMN, non tentiamo riparazioni automatiche.
                        return;
                    }
                    addColumns.add(new String[]{matcher.group(1), matcher.group(2), statement});
                }
            }

            boolean columnsAlreadyAdded = false;
            // An empty column set means the table does not exist, so the repair stops. Otherwise,
            // a single column that is already present is enough to treat the migrations as partly
            // applied.
            for (String[] column : addColumns) {
                Set<String> existingColumns = getColumns(db, column[0]);
                if (existingColumns.isEmpty()) {
                    return;
                }
                if (existingColumns.contains(column[1].toLowerCase(Locale.ROOT))) {
                    columnsAlreadyAdded = true;
                }
            }

            if (!columnsAlreadyAdded) {
                return;
            }

            Log.w(TAG, "Colonne gia' presenti: riallineo il DB da versione "
                    + installedVersion + " a " + currentVersion);
            // Inside the transaction the columns are checked again and only the absent ones are
            // added. The version is then set to the target, so the stored user_version matches
            // AA_DB_VERSION.
            db.beginTransaction();
            try {
                for (String[] column : addColumns) {
                    Set<String> existingColumns = getColumns(db, column[0]);
                    if (!existingColumns.contains(column[1].toLowerCase(Locale.ROOT))) {
                        db.execSQL(column[2]);
                        Log.i(TAG, "Aggiunta colonna " + column[0] + "." + column[1]);
                    }
                }
                db.setVersion(currentVersion);
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        } catch (Throwable e) {
            Log.e(TAG, "Riallineamento DB non riuscito", e);
        } finally {
            if (db != null && db.isOpen()) {
                db.close();
            }
        }
    }

    /**
     * Reads assets/migrations/<version>.sql as UTF-8 and treats each non-empty line as one
     * statement with every semicolon removed, so a statement spread over several lines is split
     * apart. A missing file gives an empty list.
     */
    private static List<String> readMigration(Context context, int version) throws IOException {
        List<String> statements = new ArrayList<>();
        InputStream input;
        try {
            input = context.getAssets().open(MIGRATIONS_PATH + "/" + version + ".sql");
        } catch (IOException notPackaged) {
            return statements;
        }

        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(input, StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                line = line.replace(";", "").trim();
                if (!line.isEmpty()) {
                    statements.add(line);
                }
            }
        }
        return statements;
    }

    private static Set<String> getColumns(SQLiteDatabase db, String table) {
        Set<String> columns = new HashSet<>();
        try (Cursor cursor = db.rawQuery("PRAGMA table_info(" + table + ")", null)) {
            int nameIndex = cursor.getColumnIndex("name");
            while (cursor.moveToNext()) {
                columns.add(cursor.getString(nameIndex).toLowerCase(Locale.ROOT));
            }
        }
        return columns;
    }
}
