/*
 * Builds and runs the statement begun by a Select or a Delete. toSql joins the base's text, the
 * table name and an optional WHERE and ORDER BY. execute and executeSingle run a query when the
 * base is a Select and a delete otherwise. A query binds the where arguments through its own
 * CursorFactory and turns each row into a model with TableInfo.load; a delete passes the arguments
 * to execSQL.
 */
package com.evrebex.portal.data.activeandroid.query;

import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteCursorDriver;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQuery;

import com.evrebex.portal.data.activeandroid.ActiveAndroid;
import com.evrebex.portal.data.activeandroid.Model;
import com.evrebex.portal.data.activeandroid.TableInfo;
import com.evrebex.portal.data.activeandroid.util.ActiveAndroidLog;

import java.util.ArrayList;
import java.util.List;

/**
 * The table part of a Select or Delete, with its where clause and order. Arguments are bound as
 * parameters with their own types; a null argument is bound as NULL, so it matches nothing.
 */
public final class From implements Sqlable {
    private final Class<? extends Model> mType;
    private final Sqlable mQueryBase;
    private String mWhere;
    /**
     * Starts empty, so a From with no where binds nothing.
     */
    private Object[] mArguments = new Object[0];
    private String mOrderBy;

    From(Class<? extends Model> type, Sqlable queryBase) {
        mType = type;
        mQueryBase = queryBase;
    }

    /**
     * Each "?" in the clause takes the next argument in order; calling where again replaces both
     * the clause and the arguments.
     */
    public From where(String clause, Object... args) {
        mWhere = clause;
        mArguments = args;
        return this;
    }

    public From orderBy(String orderBy) {
        mOrderBy = orderBy;
        return this;
    }

    @Override
    public String toSql() {
        // Example, with a table named Note: where("Title = ?", "a").orderBy("Id") gives "SELECT *
        // FROM Note WHERE Title = ? ORDER BY Id".
        StringBuilder sql = new StringBuilder(mQueryBase.toSql()).append("FROM ")
                .append(ActiveAndroid.getTableName(mType));
        if (mWhere != null) {
            sql.append(" WHERE ").append(mWhere);
        }
        if (mOrderBy != null) {
            sql.append(" ORDER BY ").append(mOrderBy);
        }
        return sql.toString();
    }

    /**
     * Every matching row, an empty list when none matches. A delete returns an empty list.
     */
    public <T extends Model> List<T> execute() {
        // Any base that is not a Select, such as Delete, falls through to the delete path.
        if (mQueryBase instanceof Select) {
            return query(toSql());
        }
        delete();
        return new ArrayList<T>();
    }

    /**
     * The first matching row, or null when none matches. A delete returns null.
     */
    public <T extends Model> T executeSingle() {
        if (mQueryBase instanceof Select) {
            // LIMIT 1 goes after any ORDER BY, so this returns the first row in that order.
            List<T> rows = query(toSql() + " LIMIT 1");
            return rows.isEmpty() ? null : rows.get(0);
        }
        delete();
        return null;
    }

    private void delete() {
        String sql = toSql();
        ActiveAndroidLog.v(sql);
        ActiveAndroid.getDatabase().execSQL(sql, mArguments);
    }

    private <T extends Model> List<T> query(String sql) {
        ActiveAndroidLog.v(sql);
        // Copied to a final local so that the anonymous factory can read it.
        final Object[] args = mArguments;
        Cursor cursor = ActiveAndroid.getDatabase().rawQueryWithFactory(new SQLiteDatabase.CursorFactory() {
            @Override
            public Cursor newCursor(SQLiteDatabase db, SQLiteCursorDriver driver, String editTable, SQLiteQuery query) {
                for (int i = 0; i < args.length; i++) {
                    // Bind indexes start at 1, hence i + 1; bindObjectToProgram chooses the bind
                    // call from each argument's Java type.
                    DatabaseUtils.bindObjectToProgram(query, i + 1, args[i]);
                }
                return new SQLiteCursor(driver, editTable, query);
            }
        }, sql, null, null);
        List<T> rows = new ArrayList<T>();
        try {
            TableInfo info = TableInfo.get(mType);
            while (cursor.moveToNext()) {
                rows.add(info.<T>load(cursor));
            }
        } finally {
            // The cursor is closed even when load throws partway through.
            cursor.close();
        }
        return rows;
    }
}
