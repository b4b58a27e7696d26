// Stand-in for ActiveAndroid (com.activeandroid), which no registry serves: own code written from the app's callers.
package com.activeandroid;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * What @Table and @Column say about one Model subclass: table name, key column, and the mapped
 * fields with their column names. A field whose column has the key column's name (SQLite names
 * ignore case) is stored in the key column itself.
 */
public final class TableInfo {
    private final Class<? extends Model> type;
    private final String tableName;
    private final String idName;
    private final Map<Field, String> columns = new LinkedHashMap<>();

    TableInfo(Class<? extends Model> type) {
        this.type = type;
        Table table = type.getAnnotation(Table.class);
        if (table == null) {
            throw new IllegalArgumentException(type.getName() + " has no @Table");
        }
        tableName = table.name();
        idName = table.id();

        // Superclass fields first, so columns keep declaration order from the top down.
        List<Class<?>> hierarchy = new ArrayList<>();
        for (Class<?> c = type; c != null && c != Model.class; c = c.getSuperclass()) {
            hierarchy.add(0, c);
        }
        for (Class<?> c : hierarchy) {
            for (Field field : c.getDeclaredFields()) {
                Column column = field.getAnnotation(Column.class);
                if (column == null || Modifier.isStatic(field.getModifiers())) {
                    continue;
                }
                field.setAccessible(true);
                columns.put(field, column.name().isEmpty() ? field.getName() : column.name());
            }
        }
    }

    public Class<? extends Model> getType() {
        return type;
    }

    public String getTableName() {
        return tableName;
    }

    public String getIdName() {
        return idName;
    }

    public Collection<Field> getFields() {
        return Collections.unmodifiableSet(columns.keySet());
    }

    public String getColumnName(Field field) {
        return columns.get(field);
    }

    /** The field stored in the key column, or null when only Model holds the key. */
    Field getIdField() {
        for (Map.Entry<Field, String> e : columns.entrySet()) {
            if (e.getValue().equalsIgnoreCase(idName)) {
                return e.getKey();
            }
        }
        return null;
    }
}
