/*
 * Tells whether a table exists whose CREATE statement mentions every given column.
 */
package com.fennoria.BibleReader.System;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public class SimpleDatabase {
    public static boolean hasValidTable(SQLiteDatabase db, String altDbName, String table, String[] columns) {
        if(db == null)
            return false;

        String sql;
        // altDbName points the lookup at that attached database's sqlite_master; LIKE makes the
        // name match case-insensitive, with % and _ as wildcards.
        if(altDbName != null)
            sql = "select sql from " + altDbName + ".sqlite_master where type='table' and name like ?;";
        else
            sql = "select sql from sqlite_master where type='table' and name like ?;";
        Cursor result = db.rawQuery(sql, new String[]{String.valueOf(table)});
        if(result == null)
            return false;

        boolean found = false;
        // Only the first matching row is checked, each column being a case-insensitive substring
        // test on the schema; an empty column list passes.
        if(result.moveToNext()) {
            String schema = result.getString(0).toLowerCase();
            found = true;
            for(String col : columns)
                if(!schema.contains(col.toLowerCase()))
                    found = false;
        }

        result.close();
        return found;
    }
}
