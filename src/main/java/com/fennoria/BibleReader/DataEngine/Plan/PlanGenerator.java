/*
 * Builds a user reading plan as an SQLite file named user00 to user09. create opens the file and
 * writes its info rows. generate then spreads a range of books and chapters over a range of dates
 * on a worker thread and stores one row per date. TagContentGenerator turns each day's chapter
 * count into "Book.a-b;" text. Delegate receives progress. savePlan and saveInfo write nothing
 * unless create has opened mDb, so create must come first.
 */
package com.fennoria.BibleReader.DataEngine.Plan;

import android.content.ContentValues;
import android.content.Context;
import android.content.ContextWrapper;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Build;
import android.text.format.Time;

import com.fennoria.BibleReader.DataEngine.R;
import com.fennoria.BibleReader.DataEngine.UserRecord.UserDatabase;
import com.fennoria.BibleReader.System.PathDefs;
import com.fennoria.BibleReader.System.Sys;

import java.io.File;

public class PlanGenerator {
	private static final int DATABASE_VERSION = 1;
	public static final int LESS_FIRST_THEN_MORE = 100;
	public static final int MORE_FIRST_THEN_LESS = 101;
	public static final int EVEN_AROUND_PERIOD = 102;

	/**
	 * Chapter count for each book index, aligned with books; the range checks and the chapter
	 * walks read it.
	 */
	public static final int[] chapters = { 50, 40, 27, 36, 34, 24, 21, 4, 31,
			24, 22, 25, 29, 36, 10, 13, 10, 42, 150, 31, 12, 8, 66, 52, 5, 48,
			12, 14, 3, 9, 1, 4, 7, 3, 3, 3, 2, 14, 4, 28, 16, 24, 21, 28, 16,
			16, 13, 6, 6, 4, 4, 5, 3, 6, 4, 3, 1, 13, 5, 5, 3, 5, 1, 1, 1, 22 };
	String[] books;
	private static final String USER_PLAN_PREFIX = Sys.instance
			.str(R.string.ed_plan_custom_fullname);
	private String mPlanId;
	private String mDatabaseName;
	private String mDatabasePath;
	private SQLiteDatabase mDb;
	private DatabaseHelper mDatabaseHelper;
	private Delegate mDelegate = null;
	private Context mContext;

	public interface Delegate {
		void onProgressStatus(float percentage, boolean done);
	}

	public PlanGenerator(Context context, Delegate d) {
		mContext = context.getApplicationContext();
		books = mContext.getResources().getStringArray(R.array.ed_bible_keys);
		mDelegate = d;
	}

	/**
	 * Detaches the plan from PlanDatabase if it is the one attached there, then deletes the file;
	 * a missing file is a no-op.
	 */
	public static void remove(String planId) {
		String fileDirPath = PathDefs.getPlansPath("user", true);
		File file = new File(fileDirPath + "/" + planId + ".plan");
		if (!file.exists())
			return;
		PlanDatabase pdb = PlanDatabase.getInstance();
		if (pdb.currentPlan != null && pdb.currentPlan.equals(planId))
			pdb.detach(planId);
		file.delete();
	}

	/**
	 * Only seq modulo 10 is used, so 13 removes user03.
	 */
	public static void remove(int seq) {
		remove(String.format("%s%02d", "user", (seq % 10)));
	}

	private class DatabaseHelper extends SQLiteOpenHelper {
		public DatabaseHelper(Context context) {
			// Both branches point the helper at mDatabasePath/mDatabaseName rather than the app's
			// default database folder: on SDK 7 or lower through the overridden
			// openOrCreateDatabase, and on later SDKs through the full path.
			super((Build.VERSION.SDK_INT <= 7) ? new ContextWrapper(context) {
				@Override
				public SQLiteDatabase openOrCreateDatabase(String name,
						int mode, SQLiteDatabase.CursorFactory factory) {
					return SQLiteDatabase.openDatabase(mDatabasePath + "/"
							+ mDatabaseName, null,
							SQLiteDatabase.CREATE_IF_NECESSARY);
				}
			} : context,
					(Build.VERSION.SDK_INT > 7) ? (mDatabasePath + "/" + mDatabaseName)
							: mDatabaseName, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL("create table plan(_date text primary key,content text)");
			db.execSQL("create table info(type text primary key,value text,content text)");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}
	};

	/**
	 * seq 12 gives the id user02 and a full name of the prefix plus " (12)", while seq 0 gives the
	 * prefix alone. An existing file is replaced only if overWrite is set and it is a regular
	 * file; otherwise create returns false.
	 */
	public boolean create(int seq, boolean overWrite) {
		mPlanId = String.format("%s%02d", "user", (seq % 10));

		mDatabasePath = PathDefs.getPlansPath("user", true);
		mDatabaseName = mPlanId + ".plan";

		File file = new File(mDatabasePath + "/" + mDatabaseName);
		if (file.exists()) {
			if (overWrite && file.isFile()) {
				file.delete();
			} else
				return false;
		}
		;

		if (mDb != null) {
			mDb.close();
		}
		if (mDatabaseHelper != null) {
			mDatabaseHelper.close();
		}
		mDatabaseHelper = new DatabaseHelper(mContext);
		if (mDatabaseHelper == null)
			return false;
		mDb = mDatabaseHelper.getWritableDatabase();
		if (mDb == null)
			return false;

		saveInfo(
				PlanDatabase.INFO_TYPE_FOR_FULLNAME,
				USER_PLAN_PREFIX
						+ (seq == 0 ? "" : (" (" + seq + ")")));
		saveInfo(PlanDatabase.INFO_TYPE_FOR_SHORTNAME, mPlanId.toUpperCase());
		saveInfo(PlanDatabase.INFO_TYPE_FOR_ID, mPlanId);
		saveInfo(PlanDatabase.INFO_TYPE_FOR_CONTENT_TYPE, "Text");

		return true;
	}

	/**
	 * Synchronized with savePlan, so the worker thread cannot write while the connection is being
	 * closed.
	 */
	public synchronized void close() {
		if (mDb != null)
			mDb.close();
		mPlanId = null;
		mDb = null;
	}

	/**
	 * Discards the plan being built: the connection is closed and the file is deleted.
	 */
	public void quit() {
		String pid = mPlanId;
		close();

		if (pid == null)
			return;
		remove(pid);
	}

	public void generate(final String trans, final String fromBook,
			final String toBook, final int fromChapter, final int toChapter,
			final Time startDate, final Time endDate, final int algorithm) {
		// startDate is advanced in place by the worker, so the caller's Time object ends past the
		// period.
		new Thread() {
			public void run() {
				generateInThread(trans, fromBook, toBook, fromChapter,
						toChapter, startDate, endDate, algorithm);
			}
		}.start();
	}

	public void generateInThread(String trans, String fromBook, String toBook,
			int fromChapter, int toChapter, Time startDate, Time endDate,
			int algorithm) {

		int from_bk = 0, to_bk = 0;
		for (; from_bk < books.length; from_bk++) {
			if (books[from_bk].equals(fromBook))
				break;
		}
		for (; to_bk < books.length; to_bk++) {
			if (books[to_bk].equals(toBook))
				break;
		}

		// An unknown book, a chapter outside its book, or a range that runs backwards ends at once
		// with a done report at 0 percent.
		if (from_bk == books.length || to_bk == books.length || from_bk > to_bk
				|| fromChapter < 1 || fromChapter > chapters[from_bk]
				|| toChapter < 1 || toChapter > chapters[to_bk]
				|| (from_bk == to_bk && fromChapter > toChapter)) {
			if (mDelegate != null)
				mDelegate.onProgressStatus(0, true);
			return;
		}

		saveTranslation(trans);

		// Inclusive day count: start Jan 1 and end Jan 3 give 2 + 1 = 3 days; calendar dates are
		// counted, so the time of day does not matter.
		int totalDays = Time.getJulianDay(endDate.normalize(true), endDate.gmtoff)
				- Time.getJulianDay(startDate.normalize(true), startDate.gmtoff) + 1;
		if (totalDays <= 0) {
			if (mDelegate != null)
				mDelegate.onProgressStatus(0, true);
			return;
		}

		int totalLessons = 0;
		int fc = fromChapter - 1;// without offset
		int tc = 0;

		// Counts chapters from fromChapter to toChapter inclusive: starting at chapter 48 of a
		// 50-chapter book and ending at chapter 2 of the next gives 3 + 2 = 5.
		for (int i = from_bk; i <= to_bk; i++) {
			tc = (i == to_bk) ? toChapter : chapters[i];
			totalLessons += (tc - fc);
			fc = 0;
		}

		TagContentGenerator tg;
		tg = new TagContentGenerator(from_bk, fromChapter);

		// 10 lessons over 4 days gives qLessons 2 and rLessons 2.
		int lessons, qLessons = totalLessons / totalDays, rLessons = totalLessons
				% totalDays;
		int sBonus = 0, eBonus = 0;
		// Up to two remainder lessons become bonuses for the first and last day.
		if (algorithm == EVEN_AROUND_PERIOD) {
			if (rLessons > 0) {
				--rLessons;
				sBonus = 1;
			}
			if (rLessons > 0) {
				--rLessons;
				eBonus = 1;
			}
		}

		// day counter deciding when the remaining lessons are added
		float sq = -1.0f;
		for (int i = 0; i < totalDays; i++) {
			String date = String.format("%04d-%02d-%02d", startDate.year,
					startDate.month + 1, startDate.monthDay);

			switch (algorithm) {
			// The first day gets an extra lesson, the next totalDays - rLessons days get none, and
			// the rest get one each: 10 over 4 days gives 3,2,2,3.
			case LESS_FIRST_THEN_MORE:
				lessons = qLessons;
				if (sq > 0) {
					--sq;
				} else if (rLessons > 0)
					++lessons;
				if (sq == -1 && rLessons > 0)
					sq = totalDays - rLessons;
				break;
			// Extras go to the first rLessons days: 10 over 4 days gives 3,3,2,2.
			case MORE_FIRST_THEN_LESS:
				lessons = qLessons;
				if (rLessons > 0) {
					++lessons;
					--rLessons;
				}
				break;
			// sq gains totalDays/rLessons whenever it falls below 1, and a day with sq in [1,2)
			// gets an extra. For 13 over 5 days, the bonuses leave rLessons 1, so sq becomes 5 and
			// counts down to reach 1 on day 3, giving 3,2,2,3,3.
			case EVEN_AROUND_PERIOD:
				lessons = qLessons;
				if (sq == -1)
					sq = 0;
				if (sq < 1) {
					if (rLessons > 0)
						sq += (float) totalDays / rLessons;
				}
				if (sq >= 1 && sq < 2)
					++lessons;
				--sq;
				break;
			default:
				lessons = 0;
			}

			if (i == 0 && sBonus != 0 || i == totalDays - 1 && eBonus != 0)
				++lessons;

			// Days with no lessons get no row; a 0 from savePlan means no open database and stops
			// the loop.
			if (lessons != 0) {
				if (savePlan(date, "<plan>" + tg.generate(lessons) + "</plan>") == 0)
					break;

				// Reported only on every fifth day that has lessons.
				if (mDelegate != null && i % 5 == 0) {
					mDelegate.onProgressStatus(((float) i * 100.0f)
							/ (float) totalDays, false);
					Thread.yield();
				}
			}

			// normalize carries the day past month and year ends.
			startDate.monthDay++;
			startDate.normalize(true);
		}

		if (mDelegate != null)
			mDelegate.onProgressStatus(100, true);

	}

	private void saveTranslation(String trans) {
		UserDatabase udb = UserDatabase.getInstance();
		if (udb.open(mContext))
			udb.updatePlanRecord(mPlanId, trans, "08:00", false, 0, "");
	}

	/**
	 * _date is the primary key, so replace overwrites an existing row for the same date.
	 */
	public synchronized long savePlan(String date, String content) {
		if (mDb == null)
			return 0;
		ContentValues vals = new ContentValues();
		vals.put(PlanDatabase.PLAN_DATE, date);
		vals.put(PlanDatabase.PLAN_CONTENT, content);
		return mDb.replace(PlanDatabase.PLAN_TABLE, null, vals);
	}

	public long saveInfo(String type, String value) {
		if (mDb == null)
			return 0;
		ContentValues vals = new ContentValues();
		vals.put(PlanDatabase.INFO_TYPE, type);
		vals.put(PlanDatabase.INFO_VALUE, value);
		return mDb.replace(PlanDatabase.INFO_TABLE, null, vals);
	}

	/**
	 * Holds the next unread book index and chapter; each generate call consumes that many chapters
	 * and moves the position past them.
	 */
	private class TagContentGenerator {
		private int bk_index, ch_index;

		public TagContentGenerator(int bk, int ch) {
			bk_index = bk;
			ch_index = ch;
		}

		public String generate(int lessons) {
			int i, s, e;
			int bbk = bk_index, bch = ch_index;
			String content = "";

			s = bbk;
			// From chapter 48 of a 50-chapter book with 5 lessons, e is 53, drops to 3 in the next
			// book, and gives "B0.48-50;B1.1-2;" with the position at book 1, chapter 3.
			e = bch + lessons;
			// running past the last book ends in the exception handler
			for (i = bbk;; i++) {
				try {
					if (e > chapters[i]) {
						e -= chapters[i];
						// calculate to chapter=1 of the next book
						continue;
					} else
						// calculate to chapter[bch..(chapters[i]-1)] in (i)book
						break;
				} catch (ArrayIndexOutOfBoundsException ae) {
					// Walking past the last book ends the range as if it stopped at a book
					// boundary.
					e = 1;
					break;
				}
			}

			if (s == i) {
				content += books[s] + "." + bch;
				if (bch != e - 1)
					content += "-" + (e - 1);
				content += ";";
			} else {
				// When e is 1 the range ended exactly at a book's end, so the array leaves out the
				// latter book and the store past its end is caught below.
				String[] sxxx = new String[i - s + (e == 1 ? 0 : 1)];
				int ii;
				try {
					for (ii = s; ii <= i; ii++)
						// first range
						sxxx[ii - s] = books[ii];
				} catch (ArrayIndexOutOfBoundsException ae) {
				} // ignore it
				if (bch != 1) {
					// the ending of the former book
					sxxx[0] += "." + bch + (bch == chapters[s] ? "" : "-"
							+ chapters[s]);
				}
				if (e != 1) {
					// the beginning of the latter book
					sxxx[sxxx.length - 1] += ".1"
							+ (e == 2 ? "" : "-" + (e - 1));
				}

				for (ii = 0; ii < sxxx.length; ii++) {
					content += sxxx[ii];
					content += ";";
				}
			}

			bch = e;
			bbk = i;
			ch_index = bch;
			bk_index = bbk;

			return content;
		}
	}

}
