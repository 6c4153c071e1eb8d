package com.evrebex.portal.data.activeandroid;

import android.database.sqlite.SQLiteDatabase;

/**
 * A row of the table named by the subclass's @Table; its @Column fields are the columns. The row
 * id is the ORM's own: transient, so neither JSON nor Java serialization carries it.
 */
public abstract class Model {
    public static final String ID_COLUMN = "Id";

    private transient Long mRowId;

    public Model() {
    }

    /**
     * Inserts the model as a new row the first time; later calls update that row.
     */
    public void save() {
        String table = ActiveAndroid.getTableName(getClass());
        SQLiteDatabase db = ActiveAndroid.getDatabase();
        if (mRowId == null) {
            mRowId = db.insert(table, null, TableInfo.get(getClass()).toValues(this));
        } else {
            db.update(table, TableInfo.get(getClass()).toValues(this), ID_COLUMN + " = ?",
                    new String[]{mRowId.toString()});
        }
    }

    public void delete() {
        ActiveAndroid.getDatabase().delete(ActiveAndroid.getTableName(getClass()), ID_COLUMN + " = ?",
                new String[]{String.valueOf(mRowId)});
    }

    void setRowId(long rowId) {
        mRowId = rowId;
    }
}
