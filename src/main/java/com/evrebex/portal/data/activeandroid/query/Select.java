package com.evrebex.portal.data.activeandroid.query;

import com.evrebex.portal.data.activeandroid.Model;

/**
 * Starts a query for whole rows: new Select().from(X.class).where(...).execute().
 */
public final class Select implements Sqlable {
    public From from(Class<? extends Model> table) {
        return new From(table, this);
    }

    @Override
    public String toSql() {
        return "SELECT * ";
    }
}
