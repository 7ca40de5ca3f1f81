/*
 * Wraps a context so that openOrCreateDatabase ignores the requested name, mode and factory and
 * opens configure.db under the debug folder from PathDefs.
 */
package com.fennoria.BibleReader.DataEngine.UserRecord;

import android.content.Context;
import android.content.ContextWrapper;
import android.database.sqlite.SQLiteDatabase;

import com.fennoria.BibleReader.System.PathDefs;

// opens the configuration database from the debug folder
class DebugContext extends ContextWrapper {
	final ConfigDatabase configDatabase;
	
	DebugContext(Context base, ConfigDatabase configDatabase) {
		super(base);
		this.configDatabase = configDatabase;
	}

	@Override
	public SQLiteDatabase openOrCreateDatabase(String name, int mode,
			SQLiteDatabase.CursorFactory factory) {

		// CREATE_IF_NECESSARY creates the file when it is missing instead of failing.
		return SQLiteDatabase.openDatabase(PathDefs.getDebugPath(true)
				+ "/configure.db", null,
				SQLiteDatabase.CREATE_IF_NECESSARY);
	}

}
