package com.fennoria.BibleReader.Common.Tools;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public class DbTools {
	/**
	 * The name is "table" (main schema) or "schema.table" (an attached database).
	 */
	public static boolean existsTable(SQLiteDatabase db, String name) {
		int dot = name.lastIndexOf('.');
		if (dot < 0) return existsTable(db, "main", new String[] {name});
		return existsTable(db, name.substring(0, dot), new String[] {name.substring(dot + 1)});
	}

	/**
	 * True only when every one of the tables exists in the schema. A schema name cannot be a
	 * parameter, so it is quoted as an identifier; the table names are parameters.
	 */
	public static boolean existsTable(SQLiteDatabase db, String schema, String[] tables) {
		String sql = "select count(*) from " + quote(schema) + ".sqlite_master where type='table' and name=?";
		for (String table : tables) {
			Cursor c = db.rawQuery(sql, new String[] {table});
			try {
				if (!c.moveToFirst() || c.getInt(0) == 0) return false;
			} finally {
				c.close();
			}
		}
		return true;
	}

	/**
	 * The structure is "column type", e.g. "key blob": true when the table of the main schema has
	 * that column with that declared type.
	 */
	public static boolean existsStructure(SQLiteDatabase db, String table, String structure) {
		String[] want = structure.split(" ");
		// PRAGMA takes no parameters, so the table name is quoted as an identifier.
		Cursor c = db.rawQuery("pragma table_info(" + quote(table) + ")", null);
		try {
			int name = c.getColumnIndex("name");
			int type = c.getColumnIndex("type");
			while (c.moveToNext()) {
				if (c.getString(name).equalsIgnoreCase(want[0]) && c.getString(type).equalsIgnoreCase(want[1]))
					return true;
			}
		} finally {
			c.close();
		}
		return false;
	}

	private static String quote(String identifier) {
		return "\"" + identifier.replace("\"", "\"\"") + "\"";
	}
}
