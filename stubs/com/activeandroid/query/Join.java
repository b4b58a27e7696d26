// Stand-in for ActiveAndroid (com.activeandroid), which no registry serves: own code written from the app's callers.
package com.activeandroid.query;

import com.activeandroid.Cache;
import com.activeandroid.Model;

import java.util.Arrays;

/** One JOIN clause of a From: kind, table, optional alias and the ON condition with its arguments. */
public final class Join {
    private final From from;
    private final String kind;
    private final Class<? extends Model> table;
    private String alias;
    private String on;
    Object[] arguments = new Object[0];

    Join(From from, String kind, Class<? extends Model> table) {
        this.from = from;
        this.kind = kind;
        this.table = table;
    }

    public Join as(String alias) {
        this.alias = alias;
        return this;
    }

    public From on(String on) {
        this.on = on;
        return from;
    }

    public From on(String on, Object... args) {
        this.on = on;
        this.arguments = Arrays.copyOf(args, args.length);
        return from;
    }

    String toSql() {
        StringBuilder sql = new StringBuilder(kind).append(" JOIN ")
                .append(Cache.getTableInfo(table).getTableName());
        if (alias != null) {
            sql.append(" AS ").append(alias);
        }
        if (on != null) {
            sql.append(" ON ").append(on);
        }
        return sql.toString();
    }
}
