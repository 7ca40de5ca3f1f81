/*
 * Keeps an in-memory SQLite connection and attaches each introduction resource's index file to it
 * as a schema named by the resource id, then answers queries over those schemas' contents tables.
 * Entries are IntroInfo items that must all share one type. add attaches the file before recording
 * the item, and detach removes an item only after its DETACH succeeds. Content rows locate text in
 * a part file by part, offset and count, and carry a show flag. open must run before any attach or
 * query.
 */
package com.fennoria.BibleReader.DataEngine.Intro;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.fennoria.BibleReader.System.BaseInfo;
import com.fennoria.BibleReader.System.IntroInfo;
import com.fennoria.BibleReader.System.PathDefs;
import com.fennoria.BibleReader.System.Sys;

import java.util.ArrayList;

public class IntroDatabase {
	/**
	 * These are column positions in every select below; COL_ID is the id literal that only get(id,
	 * title) adds.
	 */
	public static final int COL_TITLE = 0;
	public static final int COL_PART = 1;
	public static final int COL_OFFSET = 2;
	public static final int COL_COUNT = 3;
	public static final int COL_SHOW = 4;
	public static final int COL_ID = 5;
	
	private static final int DATABASE_VERSION = 1;
	private static final String CONTENT_TABLE = "contents";
	private static final String CONTENT_TITLE = "title";
	private static final String CONTENT_SHOW = "show";
	private static final String CONTENT_DATA_COLUMNS = CONTENT_TITLE + "," + "part" + "," + "offset" + "," + "count" + "," + CONTENT_SHOW;
	
	/**
	 * Reserved titles of template rows. The leading '!' is what lets content loaders skip them.
	 */
	public static final String TITLES_TEMPLATE = "!__title_template__";
	public static final String ROWS_TEMPLATE = "!__title_row_template__";
	public static final String CONTENT_TEMPLATE = "!__content_template__";
	public static final String SECTIONS_TEMPLATE = "!__content_section_template__";
	
	private ArrayList<IntroInfo> infos;
	private SQLiteDatabase mDb;
	private DatabaseHelper mDatabaseHelper;
	
	private class DatabaseHelper extends SQLiteOpenHelper {
		public DatabaseHelper(Context context) {
			// A null name makes SQLiteOpenHelper use an in-memory database, so all data lives in
			// the attached files and there is nothing to create or upgrade.
			super(context, null, null, DATABASE_VERSION);
		}
		
		@Override
		public void onCreate(SQLiteDatabase db) {}
		
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {}
	}
	
	/**
	 * Searches the global resource list for the given type for this id. Unknown types return
	 * false, and the type must be non-null.
	 */
	public static boolean isIntroductionAvailable(String id, String type) {
		if(type.equals(BaseInfo.BOOKS_INTRO)) {
			for(BaseInfo info : Sys.instance.bksintroResources) {
				if(info.id.equals(id)) {
					return true;
				}
			}
		}
		
		if(type.equals(BaseInfo.PEOPLES)) {
			for(BaseInfo info : Sys.instance.peoplesResources) {
				if(info.id.equals(id)) {
					return true;
				}
			}
		}
		
		if(type.equals(BaseInfo.MISC)) {
			for(BaseInfo info : Sys.instance.miscResources) {
				if(info.id.equals(id)) {
					return true;
				}
			}
		}	
		
		return false;
	}
	
	public IntroDatabase() {
		infos = new ArrayList<IntroInfo>();
		mDb = null;
	}
	
	/**
	 * A second call keeps the existing connection and re-attaches the current infos through
	 * refreshDatabase.
	 */
	public boolean open(Context context) {
		if(mDatabaseHelper != null) {
			refreshDatabase();
			return true;
		}
		
		mDatabaseHelper = new DatabaseHelper(context);
		
		if(mDatabaseHelper == null) {
			return false;
		}
		mDatabaseHelper.close();
		
		mDb = mDatabaseHelper.getReadableDatabase();
		if(mDb == null) {
			return false;
		}
		
		for(IntroInfo info : infos) {
			attach(info);
		}
		
		return true;
	}
	
	public void refreshDatabase() {
		// Copies the list because detachAll removes items from infos. Each item is then added
		// back, re-running ATTACH, and any item whose attach fails is dropped.
		ArrayList<IntroInfo> kept = new ArrayList<IntroInfo>(infos);
		detachAll();
		for(IntroInfo info : kept) {
			add(info);
		}
	}
	
	/**
	 * Matches the id exactly against the added infos; returns null when none is found.
	 */
	public String packagename(String id) {
		for(IntroInfo info : infos) {
			if(info.id.equals(id)) {
				return info.pkgname;
			}
		}
		return null;
	}
	
	public String fullname(String id) {
		for(IntroInfo info : infos) {
			if(info.id.equals(id)) {
				return info.fullname;
			}
		}
		return null;
	}

	
	public String shortname(String id) {
		for(IntroInfo info : infos) {
			if(info.id.equals(id)) {
				return info.shortname;
			}
		}
		return null;
	}	

	/**
	 * Returns the live list, so callers see later add and detach changes.
	 */
	public ArrayList<IntroInfo> getInfos() {
		return infos;
	}
	
	/**
	 * Uses the where clause that IntroInfo.getCondition builds for the first info with this id.
	 * Returns null if no such info exists or it gives no condition.
	 */
	public Cursor get(String id, String title, int part) {
		Cursor c = null;
		String q = null;

		for(IntroInfo item : infos) {
			if(!item.id.equals(id)) {
				continue;
			}
			
			String where = item.getCondition(title, part);
			if(where != null) {
				q = "select " + CONTENT_TITLE + "," + "part" + "," + "offset" + "," + "count" + "," + CONTENT_SHOW + 
					" from " + id + "." + CONTENT_TABLE + " where " + where + ";"; 
				break;
			}
		}

		if(q != null) {
			c = mDb.rawQuery(q, null);
		}
		
		return c;
	}
	
	/**
	 * Returns only rows with show=1, or null if the id was never added.
	 */
	public Cursor getTitles(String id) {
		Cursor c = null;
		String q = null;
		
		for(IntroInfo item : infos) {
			if(!item.id.equals(id)) {
				continue;
			}
			
			q = "select " + CONTENT_TITLE + "," + "part" + "," + "offset" + "," + "count" + "," + CONTENT_SHOW +
				" from " + id + "." + CONTENT_TABLE + " where " + CONTENT_SHOW + "=1;";
			break;
		}
		
		if(q != null) {
			c = mDb.rawQuery(q, null);
		}
		
		return c;
	}
	
	/**
	 * With a null id, one select per attached info is joined by UNION, each tagging its rows with
	 * the id in a sixth column. The title is bound once per select as a LIKE pattern, and
	 * String.valueOf turns a null title into the text "null".
	 */
	public Cursor get(String id, String title) {
		String q = "";
		ArrayList<String> args = new ArrayList<String>();
		for(IntroInfo item : infos) {
			if(id != null && !item.id.equals(id)) {
				continue;
			}
			
			if(q.length() > 0) {
				q += " union ";
			}
			
			q += "select " + CONTENT_TITLE + "," + "part" + "," + "offset" + "," + "count" + "," + CONTENT_SHOW + "," + "'" + item.id + "'" +
					" from " + item.id + "." + CONTENT_TABLE + " where " + CONTENT_TITLE + " like ?";
			args.add(String.valueOf(title));

			if(id != null) {
				break;
			}
		}

		return q.length() == 0 ? null : mDb.rawQuery(q + ";", args.toArray(new String[0]));
	}
	
	/**
	 * Returns only the four reserved template rows for the id.
	 */
	public Cursor getTemplates(String id) {
		String q = null;
		Cursor c = null;
		
		for(IntroInfo item : infos) {
			if(!item.id.equals(id)) {
				continue;
			}
			
			q = "select " + CONTENT_TITLE + "," + "part" + "," + "offset" + "," + "count" + "," + CONTENT_SHOW + 
					" from " + id + "." + CONTENT_TABLE + " where title='" + TITLES_TEMPLATE + "' or title='" + ROWS_TEMPLATE + "' or title='" + CONTENT_TEMPLATE + "' or title='" + SECTIONS_TEMPLATE + "';";
			break;
		}

		if(q != null) {
			c = mDb.rawQuery(q, null);
		}
		
		return c;
	}
	
	/**
	 * After this, mDb is null, so open must run again before any further use.
	 */
	public void close() {
		detachAll();
		
		mDb.close();
		mDb = null;
		
		mDatabaseHelper.close();
		mDatabaseHelper = null;
	}
	
	/**
	 * The first info's type stands for the whole set, since add refuses other types; returns null
	 * when empty.
	 */
	public String type() {
		return infos.size() == 0 ? null : infos.get(0).type;
	}
	
	/**
	 * An item already present (per IntroInfo.equals) returns true without attaching again.
	 */
	public boolean add(IntroInfo item) {
		if(infos.size() != 0 && !infos.get(0).type.equals(item.type)) { // 只允许对应的类型
			return false;
		}
		
		if(infos.contains(item)) {
			return true;
		}

		if(!attach(item)) {
			return false;
		}
		
		infos.add(item);
		return true;
	}

	public void removeAll() {
		detachAll();
	}
	
	public void remove(IntroInfo item) {
		if(!infos.contains(item)) {
			return;
		}
		detach(item.id);
	}
	
	/**
	 * The alias and file name both use the lower-cased id, so id GEN attaches <base>/gen.index as
	 * gen. On failure it detaches that alias and returns false.
	 */
	protected boolean attach(IntroInfo item) {
		String v = item.id.toLowerCase();
		String base = null;

		try {
			if(item.type.equals(BaseInfo.PEOPLES)) {
				base = PathDefs.getPeoplesPath(v, false, false);
			} else if(item.type.equals(BaseInfo.MISC)) {
				base = PathDefs.getMiscellaneousPath(v, false, false);
			} else if(item.type.equals(BaseInfo.BOOKS_INTRO)) {
				base = PathDefs.getBooksIntroPath(v, false, false);
			}

			if(base == null) {
				return false;
			}

			base += "/" + v + ".index";
			mDb.execSQL("attach database '" + base + "' as " + v + ";" );
			return true;
		} catch (SQLException e) {
			e.printStackTrace();
			detach(v);
			return false;
		} catch (NumberFormatException e) {
			e.printStackTrace();
			detach(v);
			return false;
		}

	}
	
	protected void detachAll() {
		detach(null);
	}
	/**
	 * A null id detaches every info. Walking backwards keeps unvisited indexes stable while items
	 * are removed. An item whose DETACH throws stays in infos.
	 */
	protected void detach(String id) {
		if(mDb == null) {
			return;
		}
		
		IntroInfo item = null;
		for(int index = infos.size() - 1; index >= 0; index --) {
			item = infos.get(index);
			
			if(id != null && !item.id.equals(id)) {
				continue;
			}
			
			try {
				mDb.execSQL("detach database " + item.id);
				infos.remove(item);
			} catch(IllegalStateException ise) {
				continue;
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
	}
	
}
