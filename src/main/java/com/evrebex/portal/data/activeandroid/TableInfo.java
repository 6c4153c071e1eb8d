/*
 * Caches, per model class, the table name and @Column fields found by reflection, and converts
 * between a model and a database row. get builds each TableInfo once and keeps it in a static map
 * under a lock. The constructor collects the annotated fields a single time, so getCreateSql,
 * toValues and load all use the same field list and the same column names. Model.save writes rows
 * through toValues, and From reads rows back through load.
 */
package com.evrebex.portal.data.activeandroid;

import android.content.ContentValues;
import android.database.Cursor;

import com.evrebex.portal.data.activeandroid.annotation.Column;
import com.evrebex.portal.data.activeandroid.annotation.Table;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A model's table name and @Column fields, read once by reflection, and the conversion of a model
 * to and from a row.
 */
public final class TableInfo {
    /**
     * Keyed by the exact class, so a subclass gets its own entry, built from its own and inherited
     * fields; this map is only touched inside the synchronized get.
     */
    private static final Map<Class<? extends Model>, TableInfo> sInfos = new HashMap<Class<? extends Model>, TableInfo>();

    private final String mName;
    private final Constructor<? extends Model> mConstructor;
    private final List<Field> mFields = new ArrayList<Field>();

    private TableInfo(Class<? extends Model> type) {
        // getAnnotation returns null for a class without @Table, so such a class fails here with a
        // NullPointerException.
        mName = type.getAnnotation(Table.class).name();
        try {
            // getDeclaredConstructor finds the no-arg constructor even when it is not public;
            // setAccessible below lets load call it anyway.
            mConstructor = type.getDeclaredConstructor();
        } catch (NoSuchMethodException e) {
            throw new IllegalArgumentException(type + " has no no-arg constructor", e);
        }
        mConstructor.setAccessible(true);
        // Walks from the class upward and stops before Model, so subclass fields come before
        // superclass fields and Model's own row id field is never a column.
        for (Class<?> c = type; c != Model.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                if (field.isAnnotationPresent(Column.class)) {
                    field.setAccessible(true);
                    mFields.add(field);
                }
            }
        }
    }

    /**
     * Synchronized so two threads cannot build entries at once or both put into the unsynchronized
     * HashMap.
     */
    public static synchronized TableInfo get(Class<? extends Model> type) {
        TableInfo info = sInfos.get(type);
        if (info == null) {
            info = new TableInfo(type);
            sInfos.put(type, info);
        }
        return info;
    }

    public String getName() {
        return mName;
    }

    String getCreateSql() {
        // The Id column always comes first. Example: @Table(name="Note") with a String field
        // @Column(name="Title") gives "CREATE TABLE IF NOT EXISTS Note (Id INTEGER PRIMARY KEY
        // AUTOINCREMENT, Title TEXT)".
        StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append(mName)
                .append(" (").append(Model.ID_COLUMN).append(" INTEGER PRIMARY KEY AUTOINCREMENT");
        for (Field field : mFields) {
            Class<?> type = field.getType();
            // String maps to TEXT, double and float to REAL, and every other type (int, long,
            // boolean and the rest) to INTEGER.
            String sqlType = type == String.class ? "TEXT"
                    : (type == double.class || type == Double.class || type == float.class || type == Float.class) ? "REAL"
                    : "INTEGER";
            sql.append(", ").append(columnName(field)).append(' ').append(sqlType);
        }
        return sql.append(')').toString();
    }

    ContentValues toValues(Model model) {
        ContentValues values = new ContentValues();
        try {
            for (Field field : mFields) {
                String column = columnName(field);
                Object value = field.get(model);
                // A null field is written as SQL NULL. A Boolean is stored as 1 or 0, which load
                // reads back with getInt != 0. A Float is widened to double, and other Numbers are
                // stored as long. Anything else is stored as its toString text.
                if (value == null) {
                    values.putNull(column);
                } else if (value instanceof Boolean) {
                    values.put(column, (Boolean) value ? 1 : 0);
                } else if (value instanceof Double || value instanceof Float) {
                    values.put(column, ((Number) value).doubleValue());
                } else if (value instanceof Number) {
                    values.put(column, ((Number) value).longValue());
                } else {
                    values.put(column, value.toString());
                }
            }
        } catch (IllegalAccessException e) {
            // The fields were made accessible in the constructor; any access failure that still
            // occurs is rethrown unchecked.
            throw new IllegalStateException(e);
        }
        return values;
    }

    /**
     * Makes a new model through the no-arg constructor and fills it from the cursor's current row.
     * T is picked by the caller and must match this TableInfo's class, or the caller gets a
     * ClassCastException later.
     */
    @SuppressWarnings("unchecked")
    public <T extends Model> T load(Cursor cursor) {
        try {
            Model model = mConstructor.newInstance();
            // The row id is set first so that a later save on the loaded model updates this row
            // instead of inserting a copy.
            model.setRowId(cursor.getLong(cursor.getColumnIndexOrThrow(Model.ID_COLUMN)));
            for (Field field : mFields) {
                int index = cursor.getColumnIndexOrThrow(columnName(field));
                Class<?> type = field.getType();
                // On NULL, a reference field is set to null, while a primitive field keeps its
                // default (0 or false), because setting null on a primitive field would throw.
                if (cursor.isNull(index)) {
                    if (!type.isPrimitive()) {
                        field.set(model, null);
                    }
                } else if (type == String.class) {
                    field.set(model, cursor.getString(index));
                } else if (type == int.class || type == Integer.class) {
                    field.set(model, cursor.getInt(index));
                } else if (type == long.class || type == Long.class) {
                    field.set(model, cursor.getLong(index));
                } else if (type == double.class || type == Double.class) {
                    field.set(model, cursor.getDouble(index));
                } else if (type == float.class || type == Float.class) {
                    field.set(model, cursor.getFloat(index));
                } else if (type == boolean.class || type == Boolean.class) {
                    field.set(model, cursor.getInt(index) != 0);
                }
            }
            return (T) model;
        } catch (Exception e) {
            // Wraps any failure as an IllegalStateException naming the table: a column missing
            // from the cursor (getColumnIndexOrThrow), a constructor that throws, or a set that is
            // refused.
            throw new IllegalStateException("cannot load a row of " + mName, e);
        }
    }

    /**
     * The column name comes from the annotation, not from the field's Java name.
     */
    private static String columnName(Field field) {
        return field.getAnnotation(Column.class).name();
    }
}
