/*
 * Head of a SQL delete. from hands this to a From, which puts "DELETE " before its FROM clause and
 * runs the statement through execSQL.
 */
package com.evrebex.portal.data.activeandroid.query;

import com.evrebex.portal.data.activeandroid.Model;

/**
 * Starts a delete: new Delete().from(X.class).where(...).execute().
 */
public final class Delete implements Sqlable {
    public From from(Class<? extends Model> table) {
        return new From(table, this);
    }

    @Override
    public String toSql() {
        return "DELETE ";
    }
}
