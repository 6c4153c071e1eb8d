package com.evrebex.portal.data.activeandroid;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.HashSet;
import java.util.Set;

/**
 * Holds the app's one SQLite database. Each model's table is created on its first use.
 */
public final class ActiveAndroid {
    private static final String DATABASE_NAME = "pedometer.db";
    private static final int DATABASE_VERSION = 1;

    private static SQLiteOpenHelper sOpenHelper;
    private static final Set<Class<? extends Model>> sCreatedTables = new HashSet<Class<? extends Model>>();

    private ActiveAndroid() {
    }

    public static synchronized void initialize(Context context) {
        dispose();
        sOpenHelper = new SQLiteOpenHelper(context.getApplicationContext(), DATABASE_NAME, null, DATABASE_VERSION) {
            @Override
            public void onCreate(SQLiteDatabase db) {
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
    }

    public static synchronized void dispose() {
        if (sOpenHelper != null) {
            sOpenHelper.close();
            sOpenHelper = null;
        }
        sCreatedTables.clear();
    }

    public static synchronized SQLiteDatabase getDatabase() {
        return sOpenHelper.getWritableDatabase();
    }

    /**
     * The table of the given model, created if it does not exist yet. A table created inside a
     * transaction is checked again later, since a rollback drops it.
     */
    public static synchronized String getTableName(Class<? extends Model> type) {
        TableInfo info = TableInfo.get(type);
        if (!sCreatedTables.contains(type)) {
            SQLiteDatabase db = getDatabase();
            db.execSQL(info.getCreateSql());
            if (!db.inTransaction()) {
                sCreatedTables.add(type);
            }
        }
        return info.getName();
    }

    public static void beginTransaction() {
        getDatabase().beginTransaction();
    }

    public static void endTransaction() {
        getDatabase().endTransaction();
    }

    public static void setTransactionSuccessful() {
        getDatabase().setTransactionSuccessful();
    }
}
