/*
 * Scans the app's resource directories for installed packages (Bibles, dictionaries, study notes,
 * maps, audio, reading plans, people, book introductions and miscellaneous works) and builds an
 * info object for each one it finds. The work runs through an empty in-memory SQLite database:
 * each package file is attached under its directory name, checked for the tables its kind needs,
 * read through setBasicInfo, then detached. open must succeed before any retrieval call, because
 * it creates the helper, the connection and the config database that the scans share; close
 * releases all three. Each retrieval reopens the connection first, and a corrupt file resets it so
 * that later packages are still scanned.
 */
package com.fennoria.BibleReader.System;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDatabaseCorruptException;
import android.database.sqlite.SQLiteOpenHelper;

import com.fennoria.BibleReader.Common.Tools.DbTools;
import com.fennoria.BibleReader.Common.Tools.SecretBox;
import com.fennoria.BibleReader.DataEngine.Player.BiblePlayer;
import com.fennoria.BibleReader.DataEngine.UserRecord.ConfigDatabase;
import com.fennoria.BibleReader.DataEngine.UserRecord.UserDatabase;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Map;

public class InfoDatabase {
	/**
	 * Keys looked up in the type column of each package's info table; getInfo matches them with
	 * LIKE, so case differences in the stored type are tolerated.
	 */
	private static final String INFO_TYPE_FOR_ID = "id";
	private static final String INFO_TYPE_FOR_SIGNATURE = "Signature";
	private static final String INFO_TYPE_FOR_FULLNAME = "Full name";
	private static final String INFO_TYPE_FOR_KEY_NUMBER = "Number of keys";
	private static final String INFO_TYPE_FOR_SHORTNAME = "Short name";
	private static final String INFO_TYPE_FOR_PKGNAME = "Package name";
	private static final String INFO_TYPE_FOR_VERSION = "Version Code";
	private static final String INFO_TYPE_FOR_COPYRIGHT = "Copyright";
	private static final String INFO_TYPE_FOR_CONTENT_TYPE = "Content type";
	private static final String INFO_TYPE_FOR_MASTER_ID = "Master";
	private static final String INFO_TYPE_FOR_VALID_BOOKS = "Valid books";
	private static final String INFO_TYPE_FOR_RANGE_TYPE = "Range type";
	private static final String INFO_TABLE = "info";
	private static final String INFO_TYPE = "type";
	private static final String INFO_VALUE = "value";
	/**
	 * Sentinel returned by getInfo when an entry is absent or null; callers compare against it to
	 * decide validity and optional settings.
	 */
	private static final String INFO_VALUE_NOT_AVAILABLE = "N/A";
	private static final String BOOKNAMES_TABLE = "booknames";
	private static final String BOOKNAMES_BOOK_ID = "book_id";
	private static final String BOOKNAMES_SHORTNAME = "shortname";
	private static final String BOOKNAMES_FULLNAME = "fullname";
	private static final String INFO_TYPE_FOR_SWITCHES = "Switches";
	private static final String INFO_TYPE_FOR_TOC = "Table of contents";
	/**
	 * Hosts the in-memory connection; recreated by open and released by close.
	 */
	private DatabaseHelper mDatabaseHelper;
	/**
	 * Working connection that package files are attached to; it is replaced whenever a corrupt
	 * file is met, which drops any attachments.
	 */
	private SQLiteDatabase mDb = null;
	private Context mContext = null;
	private ConfigDatabase mConfig;

	/**
	 * Replaces any earlier helper and connection, opens a fresh readable connection and then the
	 * shared config database. If the config database cannot be opened, close tears down the
	 * connection again and false is returned, so a true result means mDb and mConfig are both
	 * usable.
	 */
	public boolean open(Context ctx) {
		mContext = ctx;
		if (mDatabaseHelper != null) {
			mDatabaseHelper.close();
		}
		mDatabaseHelper = new DatabaseHelper(ctx);
		if (mDatabaseHelper == null) {
			return false;
		} else {
			mDatabaseHelper.close();
		}

		if (mDb != null) {
			mDb.close();
		}
		mDb = mDatabaseHelper.getReadableDatabase();

		if (mDb == null) {
			mDatabaseHelper.close();
			return false;
		}
		// The config database supplies the disabled-dictionary list and the secret-key reset used
		// during signature checks.
		mConfig = ConfigDatabase.getInstance();
		if (!mConfig.open(ctx)) {
			close();
			return false;
		}
		return true;
	}

	/**
	 * Each subdirectory of the Bible path that holds "<name>/<name>.index" is attached as schema
	 * <name>; only those with info, notes and contents tables become BibleInfo entries, with
	 * custom book names and the table of contents added.
	 */
	public synchronized ArrayList<BibleInfo> retreiveBibles() {
		ArrayList<BibleInfo> result = new ArrayList<BibleInfo>();
		if (mContext == null) {
			return result;
		}
		String dir = PathDefs.getBiblePath(null, false);
		if (dir == null) {
			return result;
		}
		// Reopening gives a fresh connection, so no database attached by an earlier scan is still
		// present when names are attached again.
		mDb.close();
		mDb = mDatabaseHelper.getReadableDatabase();
		if (mDb == null) {
			return result;
		}
		File target = new File(dir);
		if (target.exists() && target.isDirectory()) {
			File actList[] = target.listFiles();
			int scnt = (actList == null ? 0 : actList.length);
			for (int i = 0; i < scnt; i++) {
				if (actList[i].isDirectory()) {
					String dbname = actList[i].getName();
					File sfile = new File(actList[i].getAbsolutePath() + "/"
							+ dbname + ".index");
					if (sfile.exists()) {
						// A failed attach skips this directory; attach has already logged the
						// error and, on corruption, reset the connection.
						if (attach(dbname, sfile.getAbsolutePath())) {
							try {
								if (existsRequiredTables(BaseInfo.BIBLE, dbname)) {
									BibleInfo binfo = new BibleInfo(mContext,
											dbname);
									setBasicInfo(binfo, sfile.getAbsolutePath());
									setCustomTable(binfo);
									setChapters(binfo);
									result.add(binfo);
								}
								// Detach runs whether or not the tables matched, keeping the
								// schema name free for the next package.
								detach(dbname);
							} catch (SQLiteDatabaseCorruptException e) {
								mDb.close();
								mDb = mDatabaseHelper.getReadableDatabase();
							}
						}
					}
				}
			}
		}
		return result;
	}

	/**
	 * Builds DictInfo entries the same way as Bibles, then marks each enabled unless its directory
	 * name is in the disabled list from the config database.
	 */
	public synchronized ArrayList<DictInfo> retrieveDictionary() {
		ArrayList<DictInfo> result = new ArrayList<DictInfo>();
		if (mContext == null) {
			return result;
		}
		String dir = PathDefs.getDictionaryPath(null, false);
		if (dir == null) {
			return result;
		}
		mDb.close();
		mDb = mDatabaseHelper.getReadableDatabase();
		if (mDb == null) {
			return result;
		}
		File target = new File(dir);
		if (target.exists() && target.isDirectory()) {
			boolean hasEnabled = false;
			ArrayList<String> disabledDict = getDisabledDicts();
			File actList[] = target.listFiles();
			int scnt = (actList == null ? 0 : actList.length);
			for (int i = 0; i < scnt; i++) {
				if (actList[i].isDirectory()) {
					String dbname = actList[i].getName();
					File sfile = new File(actList[i].getAbsolutePath() + "/"
							+ dbname + ".index");
					if (sfile.exists()) {
						if (attach(dbname, sfile.getAbsolutePath())) {
							try {
								if (existsRequiredTables(BaseInfo.DICTIONARY,dbname)) {
									DictInfo binfo = new DictInfo(dbname);
									setBasicInfo(binfo, sfile.getAbsolutePath());
									binfo.enable = !disabledDict.contains(dbname);
									hasEnabled |= binfo.enable;
									result.add(binfo);
								}
								detach(dbname);
							} catch (SQLiteDatabaseCorruptException e) {
								mDb.close();
								mDb = mDatabaseHelper.getReadableDatabase();
							}
						}
					}
				}
			}
			// Ensures at least one dictionary is enabled: if every found dictionary is disabled,
			// the first one in the result is switched on.
			if(hasEnabled == false){
				if(!result.isEmpty()){
					result.get(0).enable = true;
				}
			}
		}
		return result;
	}

	/**
	 * Reads the "Disabled dicts" setting as a semicolon-separated list; for example "abc;xyz"
	 * yields ["abc", "xyz"]. A missing or empty setting yields an empty list.
	 */
	private ArrayList<String> getDisabledDicts() {
		ArrayList<String> ret = new ArrayList<String>();
		String val = getConfigureValue("Disabled dicts", null);
		if (val == null || val.equals("")) {
			return ret;
		}
		String[] items = val.split(";");
		for (int i = 0; i < items.length; i++) {
			ret.add(items[i]);
		}
		return ret;
	}

	/**
	 * Same scan as the Bible one, but walks the directory listing from its last entry to its first
	 * and requires an snotes table.
	 */
	public synchronized ArrayList<StudyNotesInfo> retreiveStudyNotes() {
		ArrayList<StudyNotesInfo> result = new ArrayList<StudyNotesInfo>();
		if (mContext == null) {
			return result;
		}
		String dir = PathDefs.getStudyNotesPath(null, false);
		if (dir == null) {
			return result;
		}
		mDb.close();
		mDb = mDatabaseHelper.getReadableDatabase();
		if (mDb == null) {
			return result;
		}
		File target = new File(dir);
		if (target.exists() && target.isDirectory()) {
			File actList[] = target.listFiles();
			int scnt = (actList == null ? 0 : actList.length);
			for (int i = scnt - 1; i >= 0; i--) {
				if (actList[i].isDirectory()) {
					String dbname = actList[i].getName();
					File sfile = new File(actList[i].getAbsolutePath() + "/"+ dbname + ".index");
					if (sfile.exists()) {
						if (attach(dbname, sfile.getAbsolutePath())) {
							try {
								if (existsRequiredTables(BaseInfo.STUDY_NOTES,dbname)) {
									StudyNotesInfo sinfo = new StudyNotesInfo(dbname);
									setBasicInfo(sinfo, sfile.getAbsolutePath());
									result.add(sinfo);
								}
								detach(dbname);
							} catch (SQLiteDatabaseCorruptException e) {
								mDb.close();
								mDb = mDatabaseHelper.getReadableDatabase();
							}
						}
					}
				}
			}
		}

		return result;
	}

	/**
	 * Map packages use "<name>/<name>.maps" rather than an .index file and must contain a mapdata
	 * table.
	 */
	public synchronized ArrayList<MapsInfo> retreiveMaps() {
		ArrayList<MapsInfo> result = new ArrayList<MapsInfo>();
		if (mContext == null) {
			return result;
		}
		String dir = PathDefs.getMapsPath(null, false);
		if (dir == null) {
			return result;
		}
		mDb.close();
		mDb = mDatabaseHelper.getReadableDatabase();
		if (mDb == null) {
			return result;
		}
		File target = new File(dir);
		if (target.exists() && target.isDirectory()) {
			File actList[] = target.listFiles();
			int scnt = (actList == null ? 0 : actList.length);
			for (int i = scnt - 1; i >= 0; i--) {
				if (actList[i].isDirectory()) {
					String dbname = actList[i].getName();
					File sfile = new File(actList[i].getAbsolutePath() + "/"
							+ dbname + ".maps");
					if (sfile.exists()) {
						if (attach(dbname, sfile.getAbsolutePath())) {
							try {
								if (existsRequiredTables(BaseInfo.MAPS, dbname)) {
									MapsInfo binfo = new MapsInfo(dbname);
									setBasicInfo(binfo, sfile.getAbsolutePath());
									result.add(binfo);
								}
								detach(dbname);
							} catch (SQLiteDatabaseCorruptException e) {
								mDb.close();
								mDb = mDatabaseHelper.getReadableDatabase();
							}
						}
					}
				}
			}
		}
		return result;
	}

	/**
	 * Audio packages use "<name>/<name>.audio" and need a target table; the scan also checks
	 * whether the player's current id is among the directory names found.
	 */
	public synchronized ArrayList<AudioInfo> retreiveAudio() {
		ArrayList<AudioInfo> result = new ArrayList<AudioInfo>();
		if (mContext == null) {
			return result;
		}
		String dir = PathDefs.getAudioPath(null, false);
		if (dir == null) {
			return result;
		}
		mDb.close();
		mDb = mDatabaseHelper.getReadableDatabase();
		if (mDb == null) {
			return result;
		}
		boolean activatePlayerExisted = false;
		// Id of the audio package the player currently uses; null means none is active.
		String apkgname = BiblePlayer.getInstance(mContext).currentId();
		File target = new File(dir);
		if (target.exists() && target.isDirectory()) {
			File actList[] = target.listFiles();
			int len = (actList == null ? 0 : actList.length);
			for (int i = len - 1; i >= 0; i--) {
				if (actList[i].isDirectory()) {
					String dbname = actList[i].getName();
					File sfile = new File(actList[i].getAbsolutePath() + "/"
							+ dbname + ".audio");
					if (sfile.exists()) {
						if (attach(dbname, sfile.getAbsolutePath())) {
							try {
								if (existsRequiredTables(BaseInfo.AUDIO, dbname)) {
									AudioInfo ainfo = new AudioInfo(dbname);
									setBasicInfo(ainfo, sfile.getAbsolutePath());
									if(apkgname != null && apkgname.equals(dbname)){
										activatePlayerExisted = true;
									}
									result.add(ainfo);
								}
								detach(dbname);
							} catch (SQLiteDatabaseCorruptException e) {
								mDb.close();
								mDb = mDatabaseHelper.getReadableDatabase();
							}
						}
					}
				}
			}
		}
		// When the active package was not found: if other audio packages exist, the package name
		// of the first result (the last directory in the listing, because of the reverse loop) is
		// put at the front of the fresh-install list, unless it is already there; if none exist,
		// the active audio is cleared.
		if(activatePlayerExisted == false){
			if(result.size()>0){
				String pkg = result.get(0).pkgname;
				if(!Sys.instance.freshInstalledPackages.contains(pkg)){
					Sys.instance.freshInstalledPackages.add(0,pkg);
				}
			}else{
				Sys.instance.updateActiveAudio(null);
			}
		}
		return result;
	}

	/**
	 * Collects plans from the "user", "annual" and "defined" directories in that order, so callers
	 * see user plans first.
	 */
	public synchronized ArrayList<PlanInfo> retreivePlans() {
		ArrayList<PlanInfo> plans = new ArrayList<PlanInfo>();
		mDb.close();
		mDb = mDatabaseHelper.getReadableDatabase();
		if (mDb == null) {
			return plans;
		}
		plans.addAll(retreivePlansInType("user"));
		plans.addAll(retreivePlansInType("annual"));
		plans.addAll(retreivePlansInType("defined"));
		return plans;
	}

	/**
	 * Scans one plan directory for files ending in ".plan", attaches each under the part of its
	 * name before the first dot, and merges in progress and notification settings from the user
	 * database.
	 */
	public synchronized ArrayList<PlanInfo> retreivePlansInType(String plantype) {
		ArrayList<PlanInfo> plans = new ArrayList<PlanInfo>();
		UserDatabase datasource = UserDatabase.getInstance();
		if (!datasource.open(mContext)) {
			return plans;
		}
		if (mContext == null) {
			return plans;
		}
		String dir = PathDefs.getPlansPath(plantype, false);
		if (dir == null) {
			return plans;
		}
		File target = new File(dir);
		if (target.exists() && target.isDirectory()) {
			File planList[] = target.listFiles();
			if (planList == null)
				return plans;
			// The comparator sorts paths in descending order and the loop below walks from the
			// end, so plans are processed in ascending order: files a.plan and b.plan sort to [b,
			// a] and are read a first, then b.
			Arrays.sort(planList, new Comparator<File>() {
				@Override
				public int compare(File object1, File object2) {
					return object2.toString().compareTo(object1.toString());
				}
			});
			int plen = planList.length;
			for (int i = plen - 1; i >= 0; i--) {
				if (planList[i].isFile()) {
					String pname = planList[i].getName();
					if (!pname.endsWith(".plan"))
						continue;
					File sfile = planList[i];
					// Only the text before the first dot is used, so "daily.reading.plan" is
					// attached as "daily".
					String planname = pname.split("\\.")[0];
					if (attach(planname, sfile.getAbsolutePath())) {
						try {
							
							if (existsRequiredTables(BaseInfo.PLAN, planname)) {
								PlanInfo binfo = new PlanInfo(planname,
										plantype);
								setBasicInfo(binfo, sfile.getAbsolutePath());
								// get progress data
								Cursor cursor = datasource
										.queryPlanRecord(planname);
								if (cursor != null) {
									// A plan with no progress row counts as 0 complete; otherwise
									// the first row gives the completed fraction, the notification
									// time, and whether notify_enable is "Y".
									if (cursor.getCount() < 1) {
										binfo.completed = 0;
									} else {
										cursor.moveToFirst();
										binfo.completed = cursor.getFloat(cursor.getColumnIndex("done"));
										binfo.notificationTime = cursor.getString(cursor.getColumnIndex("notify_time"));
										binfo.notificationEnabled = cursor.getString(cursor.getColumnIndex("notify_enable")).equals("Y");
									}
									cursor.close();
								} else {
									binfo.completed = 0;
								}
								// User plans are kept only when setBasicInfo judged their info
								// valid; annual and defined plans are kept regardless.
								if (!plantype.equals("user")|| binfo.vailddir) {
									plans.add(binfo);
								}
							}
							detach(planname);
						} catch (SQLiteDatabaseCorruptException e) {
							mDb.close();
							mDb = mDatabaseHelper.getReadableDatabase();
						}
					}
				}
			}
		}
		return plans;
	}

	/**
	 * Scans people packages like the others and, when a package names a master, registers it under
	 * BaseInfo.PEOPLES in the matching entry of associatedGroups. A missing Master entry leaves
	 * masterId as "N/A", which is then used as the lookup key.
	 */
	public ArrayList<PeoplesInfo> retreivePeoples(
			Map<String, AssociatedInfo> associatedGroups) {
		ArrayList<PeoplesInfo> result = new ArrayList<PeoplesInfo>();
		if (mContext == null) {
			return result;
		}
		String dir = PathDefs.getPeoplesPath(null, false, false);
		if (dir == null) {
			return result;
		}
		mDb.close();
		mDb = mDatabaseHelper.getReadableDatabase();
		if (mDb == null) {
			return result;
		}
		File target = new File(dir);
		if (target.exists() && target.isDirectory()) {
			File actList[] = target.listFiles();
			if (actList == null)
				return result;
			for (int i = actList.length - 1; i >= 0; i--) {
				if (actList[i].isDirectory()) {
					String dbname = actList[i].getName();
					File sfile = new File(actList[i].getAbsolutePath() + "/"
							+ dbname + ".index");
					if (sfile.exists()) {
						if (attach(dbname, sfile.getAbsolutePath())) {
							try {
								if (existsRequiredTables(BaseInfo.PEOPLES, dbname)) {
									PeoplesInfo binfo = new PeoplesInfo(dbname);
									setBasicInfo(binfo, sfile.getAbsolutePath());
									if (binfo.masterId != null) {
										AssociatedInfo temp = associatedGroups
												.get(binfo.masterId);
										if (temp != null) {
											temp.associatedInfo.put(BaseInfo.PEOPLES, binfo);
										}
									}
									result.add(binfo);
								}
								detach(dbname);
							} catch (SQLiteDatabaseCorruptException e) {
								mDb.close();
								mDb = mDatabaseHelper.getReadableDatabase();
							}
						}
					}
				}
			}
		}
		return result;
	}

	/**
	 * Same scan for book introductions; packages whose master id matches a key in associatedGroups
	 * are registered there under BaseInfo.BOOKS_INTRO.
	 */
	public ArrayList<BooksIntroInfo> retreiveBooksIntro(Map<String, AssociatedInfo> associatedGroups) {
		ArrayList<BooksIntroInfo> result = new ArrayList<BooksIntroInfo>();
		if (mContext == null) {
			return result;
		}
		String dir = PathDefs.getBooksIntroPath(null, false, false);
		if (dir == null) {
			return result;
		}
		mDb.close();
		mDb = mDatabaseHelper.getReadableDatabase();
		if (mDb == null) {
			return result;
		}
		File target = new File(dir);
		if (target.exists() && target.isDirectory()) {
			File actList[] = target.listFiles();
			if (actList == null)
				return result;
			for (int i = actList.length - 1; i >= 0; i--) {
				if (actList[i].isDirectory()) {
					String dbname = actList[i].getName();
					File sfile = new File(actList[i].getAbsolutePath() + "/"
							+ dbname + ".index");
					if (sfile.exists()) {
						if (attach(dbname, sfile.getAbsolutePath())) {
							try {
								if (existsRequiredTables(BaseInfo.BOOKS_INTRO, dbname)) {
									BooksIntroInfo binfo = new BooksIntroInfo(
											dbname);
									setBasicInfo(binfo, sfile.getAbsolutePath());
									if (binfo.masterId != null) {
										AssociatedInfo temp = associatedGroups
												.get(binfo.masterId);
										if (temp != null) {
											temp.associatedInfo.put(
												BaseInfo.BOOKS_INTRO, binfo);
										}
									}
									result.add(binfo);
								}
								detach(dbname);
							} catch (SQLiteDatabaseCorruptException e) {
								mDb.close();
								mDb = mDatabaseHelper.getReadableDatabase();
							}
						}
					}
				}
			}
		}
		return result;
	}

	/**
	 * Same scan for miscellaneous packages; matches in associatedGroups are registered under
	 * BaseInfo.MISC.
	 */
	public ArrayList<MiscInfo> retreiveMiscellaneous(Map<String, AssociatedInfo> associatedGroups) {
		ArrayList<MiscInfo> result = new ArrayList<MiscInfo>();
		if (mContext == null) {
			return result;
		}
		String dir = PathDefs.getMiscellaneousPath(null, false, false);
		if (dir == null) {
			return result;
		}
		mDb.close();
		mDb = mDatabaseHelper.getReadableDatabase();
		if (mDb == null) {
			return result;
		}
		File target = new File(dir);
		if (target.exists() && target.isDirectory()) {
			File actList[] = target.listFiles();
			if (actList == null)
				return result;
			for (int i = actList.length - 1; i >= 0; i--) {
				if (actList[i].isDirectory()) {
					String dbname = actList[i].getName();
					File sfile = new File(actList[i].getAbsolutePath() + "/"
							+ dbname + ".index");
					if (sfile.exists()) {
						if (attach(dbname, sfile.getAbsolutePath())) {
							try {
								if (existsRequiredTables(BaseInfo.MISC, dbname)) {
									MiscInfo binfo = new MiscInfo(dbname);
									setBasicInfo(binfo, sfile.getAbsolutePath());
									if (binfo.masterId != null) {
										AssociatedInfo temp = associatedGroups
												.get(binfo.masterId);
										if (temp != null) {
											temp.associatedInfo.put(BaseInfo.MISC, binfo);
										}
									}
									result.add(binfo);
								}
								detach(dbname);
							} catch (SQLiteDatabaseCorruptException e) {
								mDb.close();
								mDb = mDatabaseHelper.getReadableDatabase();
							}
						}
					}
				}
			}
		}
		return result;
	}

	/**
	 * Returns the config database's value for key, or initval when the setting is absent.
	 */
	private String getConfigureValue(String key, String initval) {
		String val = mConfig.querySetting(key);
		if (val == null) {
			val = initval;
		}
		return val;
	}

	/**
	 * Releases the config database, the connection and the helper in that order and nulls them, so
	 * open must be called again before further scans.
	 */
	public void close() {
		if(mConfig != null){
			mConfig.close();
		}
		mConfig = null;		
		mDb.close();
		mDb = null;
		mDatabaseHelper.close();
		mDatabaseHelper = null;
	}

	/**
	 * Reads the value for a type from the info table of the schema attached as dbname. The first
	 * matching row wins; no row, a null cursor or a null value all give "N/A". The schema name is
	 * quoted, so directory names containing spaces or quotes still form a valid reference.
	 */
	private String getInfo(String dbname, String type)throws SQLiteDatabaseCorruptException {
		Cursor res = mDb.query(quoteIdentifier(dbname) + ".info", new String[] { INFO_VALUE },
				INFO_TYPE+" like ?", new String[] { type }, null, null, null);
		if (res == null)
			return INFO_VALUE_NOT_AVAILABLE;
		String result = INFO_VALUE_NOT_AVAILABLE;
		if (res.getCount() > 0) {
			res.moveToFirst();
			result = res.getString(0);
		}
		res.close();

		return (result == null ? INFO_VALUE_NOT_AVAILABLE : result);
	}

	/**
	 * Fills the common fields from the package's info table, then the fields specific to its kind.
	 * A package is valid only when full name, short name and package name are all present and its
	 * "id" entry equals the attached name. The non-short-circuit & makes sure the signature is
	 * always checked, even when the info is already invalid.
	 */
	private boolean setBasicInfo(BaseInfo info, String resDir)throws SQLiteDatabaseCorruptException {
		info.fullname = this.getInfo(info.id, INFO_TYPE_FOR_FULLNAME);
		info.shortname = this.getInfo(info.id, INFO_TYPE_FOR_SHORTNAME);
		info.pkgname = this.getInfo(info.id, INFO_TYPE_FOR_PKGNAME);
		info.copyright = this.getInfo(info.id, INFO_TYPE_FOR_COPYRIGHT);
		String v = this.getInfo(info.id, INFO_TYPE_FOR_VERSION);
		try {
			// Keeps the highest version seen per package name: with 3 recorded, a package at 5
			// replaces it; with 7 recorded it stays 7. A non-numeric version, such as "N/A",
			// leaves both the field and the map untouched.
			info.version = Long.parseLong(v);
			Long ver = Sys.instance.pkgsVersion.get(info.pkgname);
			if (ver == null || ver < info.version) {
				Sys.instance.pkgsVersion.put(info.pkgname, info.version);
			}
		} catch (NumberFormatException e) {
			// no feed back
		}

		info.setResourceDirectory(resDir);

		if (info.type.equals(BaseInfo.PLAN)) {
			PlanInfo ip = (PlanInfo) info;
			if (ip.plantype == "user") {
				info.pkgname = "com.fennoria.user.plan." + info.id;
			}
			ip.contentType = this.getInfo(info.id, INFO_TYPE_FOR_CONTENT_TYPE);
		}

		if (info.type.equals(BaseInfo.DICTIONARY)) {
			DictInfo dp = (DictInfo) info;
			try {
				// Key count is optional; a missing entry gives "N/A", which fails to parse and
				// leaves numOfKeys unchanged.
				dp.numOfKeys = Integer
						.valueOf(this.getInfo(info.id, INFO_TYPE_FOR_KEY_NUMBER).trim());
			} catch (NumberFormatException e) {
				// no feed back
			}
		}

		if (info.type.equals(BaseInfo.BIBLE)) {
			BibleInfo bi = (BibleInfo) info;
			String sw = this.getInfo(info.id, INFO_TYPE_FOR_SWITCHES);
			if (sw == INFO_VALUE_NOT_AVAILABLE) {
				sw = null;
			}
			bi.setSwitches(sw);
		}

		if (info.type.equals(BaseInfo.STUDY_NOTES)) {
			StudyNotesInfo si = (StudyNotesInfo) info;
			String validBooks = this.getInfo(info.id, INFO_TYPE_FOR_VALID_BOOKS);
			// Valid books are optional; "N/A" is passed on as null.
			si.setValidBooks((validBooks.equals(INFO_VALUE_NOT_AVAILABLE) ? null: validBooks));
		}

		if (info.type.equals(BaseInfo.PEOPLES)
				|| info.type.equals(BaseInfo.BOOKS_INTRO)
				|| info.type.equals(BaseInfo.MISC)) {
			IntroInfo ii = (IntroInfo) info;
			ii.masterId = this.getInfo(info.id, INFO_TYPE_FOR_MASTER_ID);
			String validBooks = this.getInfo(info.id, INFO_TYPE_FOR_VALID_BOOKS);
			ii.setValidBooks((validBooks.equals(INFO_VALUE_NOT_AVAILABLE) ? null : validBooks));
			// Range codes map as 3 to BOOK_CHAPTER_RANGE, 2 to BOOK_RANGE and 1 to BOOK_ONLY;
			// anything else, including "N/A", becomes UNKNOWN.
			String rangeType = this.getInfo(info.id, INFO_TYPE_FOR_RANGE_TYPE).trim();
			if(rangeType.equals("3")){
				ii.rangeType = IntroInfo.RangeType.BOOK_CHAPTER_RANGE;
			}else if(rangeType.equals("2")){
				ii.rangeType = IntroInfo.RangeType.BOOK_RANGE;
			}else if(rangeType.equals("1")){
				ii.rangeType = IntroInfo.RangeType.BOOK_ONLY;
			}else{
				ii.rangeType = IntroInfo.RangeType.UNKNOWN;
			}
		}
		boolean vad = true;
		if (info.fullname.equals(INFO_VALUE_NOT_AVAILABLE)
				|| info.shortname.equals(INFO_VALUE_NOT_AVAILABLE)
				|| info.pkgname.equals(INFO_VALUE_NOT_AVAILABLE)) {
			vad = false;
		}

		if (info.id.equals(this.getInfo(info.id, INFO_TYPE_FOR_ID))) {
			info.vailddir = vad;
		} else {
			info.vailddir = false;
		}
		return (verifySignature(info) & info.vailddir);
	}

	/**
	 * Returns true only when the package's info values verify against the stored secret for its
	 * package name. Before checking, the signature value is removed from the full list of info
	 * values. If that check fails, the stored secret is reset and a key derived from version plus
	 * id is tried instead; a match there marks the signature as good and records the key, but the
	 * method still returns false.
	 */
	private boolean verifySignature(BaseInfo info)throws SQLiteDatabaseCorruptException {
		String signature = this.getInfo(info.id, INFO_TYPE_FOR_SIGNATURE);
		if(signature == null)
			return false;
		boolean result = false;
		// The table name is unqualified; with the main in-memory database holding no tables,
		// SQLite resolves it to the info table of an attached database.
		Cursor res = mDb.query(INFO_TABLE, new String[] { INFO_VALUE }, null,
				null, null, null, null);
		if (res == null)
			return false;
		if (res.getCount() > 0) {
			ArrayList<String> list = new ArrayList<String>();
			res.moveToFirst();
			do {
				list.add(res.getString(0));
			} while (res.moveToNext());
			// remove drops one occurrence of the signature value, so the signature itself is not
			// part of the signed data; if no value equals it, nothing is verified.
			if (list.remove(signature)) {
				if (SecretBox.verifyInfoSignature(list,
						Sys.instance.secret(info.pkgname), signature)) {
					info.setSignatureStatus(true);
					result = true;
				} else {
					// try free key
					mConfig.resetSecretKey(info.pkgname);
					String key = SecretBox.encryptStatment(info.version
							+ info.id);
					// The derived key is capped at 32 characters before use and before being
					// stored.
					if (key.length() > 32) {
						key = key.substring(0, 32);
					}
					if (SecretBox.verifyInfoSignature(list, key, signature)) {
						info.setSignatureStatus(true);
						Sys.instance.freeKeyStore.put(info.pkgname, key);
					}
				}
			}
		}
		res.close();
		return result;
	}

	private void setChapters(BibleInfo binfo)throws SQLiteDatabaseCorruptException {
		// The table of contents is stored as a single info entry and handed over as is, "N/A"
		// included.
		binfo.setTOC(this.getInfo(binfo.id, INFO_TYPE_FOR_TOC));
	}

	/**
	 * Applies optional per-book name overrides from the package's booknames table, one replace
	 * call per row of book id, short name and full name.
	 */
	private void setCustomTable(BibleInfo binfo)throws SQLiteDatabaseCorruptException {
		if (!DbTools.existsTable(mDb,binfo.id +"."+ BOOKNAMES_TABLE)) {
			// custom names does not exist
			return;
		}
		Cursor c = null;
		try {
			c = mDb.rawQuery("select " + BOOKNAMES_BOOK_ID+ "," + BOOKNAMES_SHORTNAME + "," + BOOKNAMES_FULLNAME
							+ " from " + quoteIdentifier(binfo.id)+"."+BOOKNAMES_TABLE, 
							null);
			if(c== null) return;
			if (c.getCount() > 0) {
				while (c.moveToNext()) {
					binfo.replace(c.getString(0), c.getString(1), c.getString(2));
				}
			}
			c.close();
		} catch (SQLException e) {
			// A malformed-image error is rethrown as a corruption exception so that the scanning
			// loop resets the connection. A missing table is ignored, and any other error is
			// rethrown with the package id added.
			if(e.getMessage().contains("database disk image is malformed")){
				throw new SQLiteDatabaseCorruptException(e.getMessage());
			}else if(e.getMessage().contains("no such table")){
				//do nothing
			}else{
				e.printStackTrace();
				throw new SQLException("Caused by:"+binfo.id+":"+e.getMessage());
			}
		} finally {
			// Closes the cursor on every path, including early returns and thrown errors.
			if (c != null && !c.isClosed()) {
				c.close();
			}
		}
	}

	/**
	 * Attaches the file at location under the schema name dbname, with both passed as bound
	 * arguments. An empty or null name is refused. On corruption the connection is reopened and
	 * false is returned; other SQL errors detach the name first.
	 */
	private boolean attach(String dbname, String location) {
		try {
			if(dbname == null || dbname.equals(""))return false;
			mDb.execSQL("attach database ? as ?;", new Object[] { location, dbname });
		} catch (SQLiteDatabaseCorruptException e) {
			mDb.close();
			e.printStackTrace();
			if(mDatabaseHelper!=null){
				mDb = mDatabaseHelper.getReadableDatabase();
			}
			return false;						
		}catch (SQLException e) {
			e.printStackTrace();
			this.detach(dbname);
			return false;
		} catch (NumberFormatException e) {
			e.printStackTrace();
			this.detach(dbname);
			return false;
		} catch (IllegalStateException e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}

	/**
	 * Chooses the tables a package kind must contain: info plus one kind-specific table (two for
	 * Bibles), so a file of the wrong kind is skipped rather than read.
	 */
	private boolean existsRequiredTables(String type, String basename) {
		String[] required = null;
		if(type.equals(BaseInfo.BIBLE)){
			required = new String []{INFO_TABLE,"notes", "contents"};
		}
		if(type.equals(BaseInfo.DICTIONARY)){
			required = new String []{INFO_TABLE,"keywords"};
		}
		if(type.equals(BaseInfo.MAPS)){
			required = new String []{INFO_TABLE,"mapdata"};
		}
		if(type.equals(BaseInfo.PLAN)){
			required = new String []{INFO_TABLE,"plan"};
		}
		if(type.equals(BaseInfo.STUDY_NOTES)){
			required = new String []{INFO_TABLE,"snotes"};
		}
		if(type.equals(BaseInfo.AUDIO)){
			required = new String []{INFO_TABLE,"target"};
		}
		if(type.equals(BaseInfo.PEOPLES)
				||type.equals(BaseInfo.BOOKS_INTRO)
				||type.equals(BaseInfo.MISC)
				){
			required = new String []{INFO_TABLE,"contents"};
		}
		
		return DbTools.existsTable(mDb,basename, required);
	}

	/**
	 * Errors are only logged or ignored so that the scan continues; an IllegalStateException,
	 * raised for example on a closed connection, is swallowed.
	 */
	private void detach(String dbname) {
		try {
			mDb.execSQL("detach database ?;", new Object[] { dbname });
		} catch (SQLException e) {
			e.printStackTrace();
		} catch (IllegalStateException e){
			//do nothing
		}
	}

	/**
	 * Wraps a name in double quotes and doubles any inner quote: my"db becomes "my""db".
	 */
	private static String quoteIdentifier(String name) {
		return "\"" + name.replace("\"", "\"\"") + "\"";
	}

	/**
	 * A null name makes the helper open an in-memory database at version 1; the empty create and
	 * upgrade callbacks leave it without tables, so it serves only as a host for attached package
	 * files.
	 */
	private class DatabaseHelper extends SQLiteOpenHelper {

		public DatabaseHelper(Context context) {
			super(context, null, null, 1);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}
	}
}
