// Stand-in for ActiveAndroid (com.activeandroid), which no registry serves: own code written from the app's callers.
package com.activeandroid.query;

import android.database.Cursor;
import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteDatabase;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.Cache;
import com.activeandroid.Model;
import com.activeandroid.serializer.TypeSerializer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The body of a SELECT or DELETE: table, joins, where clauses and their "?" arguments, grouping,
 * order and paging. Each where/and/or clause is put in parentheses and joined with AND / AND / OR.
 * Arguments are bound with their own type (booleans as 1/0, dates as epoch milliseconds, models by
 * key, enums by name, anything else as its text).
 */
public final class From {
    private final Class<? extends Model> type;
    private final String[] columns;
    private final boolean delete;
    private String alias;
    private final List<Join> joins = new ArrayList<>();
    private final StringBuilder where = new StringBuilder();
    private final List<Object> whereArguments = new ArrayList<>();
    private String groupBy;
    private String orderBy;
    private String limit;
    private String offset;

    From(Class<? extends Model> type, String[] columns, boolean delete) {
        this.type = type;
        this.columns = columns;
        this.delete = delete;
    }

    public From as(String alias) {
        this.alias = alias;
        return this;
    }

    public Join join(Class<? extends Model> table) {
        return addJoin("INNER", table);
    }

    public Join leftJoin(Class<? extends Model> table) {
        return addJoin("LEFT", table);
    }

    private Join addJoin(String kind, Class<? extends Model> table) {
        Join join = new Join(this, kind, table);
        joins.add(join);
        return join;
    }

    public From where(String clause) {
        return clause("AND", clause);
    }

    public From where(String clause, Object... args) {
        return clause("AND", clause, args);
    }

    public From and(String clause) {
        return clause("AND", clause);
    }

    public From and(String clause, Object... args) {
        return clause("AND", clause, args);
    }

    public From or(String clause, Object... args) {
        return clause("OR", clause, args);
    }

    private From clause(String operator, String clause, Object... args) {
        if (where.length() > 0) {
            where.append(' ').append(operator).append(' ');
        }
        where.append('(').append(clause).append(')');
        Collections.addAll(whereArguments, args);
        return this;
    }

    public From groupBy(String groupBy) {
        this.groupBy = groupBy;
        return this;
    }

    public From orderBy(String orderBy) {
        this.orderBy = orderBy;
        return this;
    }

    public From limit(int limit) {
        this.limit = String.valueOf(limit);
        return this;
    }

    public From offset(int offset) {
        this.offset = String.valueOf(offset);
        return this;
    }

    public String toSql() {
        return toSql(limit);
    }

    private String toSql(String limit) {
        String table = Cache.getTableInfo(type).getTableName();
        StringBuilder sql = new StringBuilder();
        if (delete) {
            sql.append("DELETE FROM ").append(table);
        } else {
            sql.append("SELECT ")
                    .append(columns != null ? String.join(", ", columns) : (alias != null ? alias : table) + ".*")
                    .append(" FROM ").append(table);
            if (alias != null) {
                sql.append(" AS ").append(alias);
            }
            for (Join join : joins) {
                sql.append(' ').append(join.toSql());
            }
        }
        if (where.length() > 0) {
            sql.append(" WHERE ").append(where);
        }
        if (!delete) {
            if (groupBy != null) {
                sql.append(" GROUP BY ").append(groupBy);
            }
            if (orderBy != null) {
                sql.append(" ORDER BY ").append(orderBy);
            }
            if (limit != null) {
                sql.append(" LIMIT ").append(limit);
                if (offset != null) {
                    sql.append(" OFFSET ").append(offset);
                }
            } else if (offset != null) {
                sql.append(" LIMIT -1 OFFSET ").append(offset);
            }
        }
        return sql.toString();
    }

    /** Join arguments first, then where arguments: the order of their "?" in the SQL. */
    private Object[] getArguments() {
        List<Object> args = new ArrayList<>();
        if (!delete) {
            for (Join join : joins) {
                Collections.addAll(args, join.arguments);
            }
        }
        args.addAll(whereArguments);
        for (int i = 0; i < args.size(); i++) {
            args.set(i, toBindable(args.get(i)));
        }
        return args.toArray();
    }

    private static Object toBindable(Object arg) {
        if (arg == null) {
            return null;
        }
        TypeSerializer serializer = Cache.getParserForType(arg.getClass());
        if (serializer != null) {
            arg = serializer.serialize(arg);
        }
        if (arg instanceof Boolean) {
            return ((Boolean) arg) ? 1L : 0L;
        }
        if (arg instanceof Model) {
            return ((Model) arg).getId();
        }
        if (arg instanceof Enum) {
            return ((Enum<?>) arg).name();
        }
        if (arg instanceof Number || arg instanceof String || arg instanceof byte[]) {
            return arg;
        }
        return arg.toString();
    }

    /** Runs the SELECT with typed arguments. */
    private Cursor query(String sql) {
        // Each argument is bound with its own SQLite type (double, long, blob, text or null),
        // whereas ActiveAndroid hands every argument to rawQuery as its text, so a comparison that
        // relies on an integer being bound as an integer can behave differently here than in the
        // library.
        final Object[] args = getArguments();
        SQLiteDatabase db = ActiveAndroid.getDatabase();
        return db.rawQueryWithFactory((database, driver, editTable, query) -> {
            for (int i = 0; i < args.length; i++) {
                Object arg = args[i];
                if (arg == null) {
                    query.bindNull(i + 1);
                } else if (arg instanceof Double || arg instanceof Float) {
                    query.bindDouble(i + 1, ((Number) arg).doubleValue());
                } else if (arg instanceof Number) {
                    query.bindLong(i + 1, ((Number) arg).longValue());
                } else if (arg instanceof byte[]) {
                    query.bindBlob(i + 1, (byte[]) arg);
                } else {
                    query.bindString(i + 1, arg.toString());
                }
            }
            return new SQLiteCursor(driver, editTable, query);
        }, sql, null, null);
    }

    /** The rows as model objects (an empty list when none match); a DELETE runs and returns an empty list. */
    public <T extends Model> List<T> execute() {
        if (delete) {
            // Here the DELETE notifies no content observers, whereas ActiveAndroid's From.execute
            // calls notifyChange on the table's content URI after the delete.
            ActiveAndroid.getDatabase().execSQL(toSql(), getArguments());
            return new ArrayList<>();
        }
        return read(toSql(limit));
    }

    /** The first row, or null when none matches. */
    public <T extends Model> T executeSingle() {
        if (delete) {
            execute();
            return null;
        }
        List<T> rows = read(toSql("1"));
        return rows.isEmpty() ? null : rows.get(0);
    }

    public int count() {
        try (Cursor cursor = query("SELECT COUNT(*) FROM (" + toSql() + ")")) {
            return cursor.moveToFirst() ? cursor.getInt(0) : 0;
        }
    }

    public boolean exists() {
        try (Cursor cursor = query("SELECT EXISTS(" + toSql() + ")")) {
            return cursor.moveToFirst() && cursor.getInt(0) != 0;
        }
    }

    @SuppressWarnings("unchecked")
    private <T extends Model> List<T> read(String sql) {
        List<T> rows = new ArrayList<>();
        try (Cursor cursor = query(sql)) {
            while (cursor.moveToNext()) {
                // Each row becomes a new object, whereas ActiveAndroid first looks up the instance
                // already held in its entity cache for that row's id, so two queries of one row
                // give the same object there but two objects here.
                T row = (T) newModel();
                row.loadFromCursor(cursor);
                rows.add(row);
            }
        }
        return rows;
    }

    private Model newModel() {
        try {
            java.lang.reflect.Constructor<? extends Model> constructor = type.getDeclaredConstructor();
            constructor.setAccessible(true);
            return constructor.newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(type.getName() + " needs a constructor without parameters", e);
        }
    }
}
