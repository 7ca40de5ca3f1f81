/*
 * Opens one translation's index database, reads its info table into public fields, and derives a
 * decryption key from the package name. Verse text is then read from a per-book compressed file.
 * open must succeed before getDraftContent or getKey give anything useful, because both rely on
 * dbase, folder, translation and the key that open sets, and close clears those fields again.
 * BookManager takes dbase, folder and translation directly from an opened instance.
 */
package com.fennoria.BibleReader.DataEngine.Book;

import android.content.Context;
import android.database.Cursor;

import com.fennoria.BibleReader.System.PathDefs;
import com.fennoria.BibleReader.System.Sys;
import com.fennoria.BibleReader.System.XZip2Connector;

public class BibleBook
{
	public BookDatabase dbase;
	public String fullName;
	public String shortName;
	public String packageName;
	/**
	 * bookName and bookEnd are parallel arrays filled from the "Table of contents" row, so index i
	 * pairs a name with the integer after its colon.
	 */
	public String[] bookName;
	public int[] bookEnd;
	public String[] depend;
	public long versionCode;
	public String folder;
	public String translation = null;
	public boolean rightAlignment = false;

	/**
	 * Assigned only after the info rows parse and the required names are present, and it stays
	 * null when open fails.
	 */
	private String DecryptKey = null;
	
	private Context mContext;

	public BibleBook(Context context) {
		mContext = context;
	}
	
	public boolean open(String translation) {
		// A null path stops open before any database is created.
		folder = PathDefs.getBiblePath(translation, false);
		if (folder == null) return false;

		dbase = new BookDatabase(mContext);
		// The index file is named after the translation, e.g. "abc" opens "abc.index" inside
		// folder.
		if (dbase.open(folder, translation + ".index")) {
			if (getBibleInfo()) {
				// packageName is non-null here because getBibleInfo returns false without it.
				String key = Sys.instance.secret(packageName);
				DecryptKey = key;
				this.translation = translation;
				return true;
			} else {
				// Missing required info closes and drops the database so the object returns to its
				// unopened state.
				dbase.close();
				dbase = null;
			}
		}
		return false;
	}

	/**
	 * Matches each row's type case-insensitively and ignores unknown types. A later row of the
	 * same type overwrites an earlier one.
	 */
	private boolean getBibleInfo()
	{
		Cursor c = dbase.queryAllInfoItems();
		int indexType = c.getColumnIndexOrThrow(BookDatabase.INFO_TYPE);
		int indexValue = c.getColumnIndexOrThrow(BookDatabase.INFO_VALUE);

		try
		{
			while (c.moveToNext()) {
				String t = c.getString(indexType);
				if (t.equalsIgnoreCase("Version Code")) {
					this.versionCode = Long.valueOf(c.getString(indexValue));
				} else if (t.equalsIgnoreCase("Full name")) {
					this.fullName = c.getString(indexValue);
				} else if (t.equalsIgnoreCase("Short name")) {
					this.shortName = c.getString(indexValue);
				} else if (t.equalsIgnoreCase("Package name")) {
					this.packageName = c.getString(indexValue);
				} else if (t.equalsIgnoreCase("Table of contents")) {
					String v = c.getString(indexValue);
					// Example: "Gen:50;Exod:90" gives bookName {Gen, Exod} and bookEnd {50, 90}.
					// An entry without a colon throws ArrayIndexOutOfBoundsException and a
					// non-numeric number throws NumberFormatException; both are caught below and
					// make open fail.
					String[] books = v.split(";");
					this.bookName = new String[books.length];
					this.bookEnd = new int[books.length];
					for (int i=0; i<books.length; i++) {
						String[] a = books[i].split(":");
						this.bookName[i] = a[0];
						this.bookEnd[i] = Integer.valueOf(a[1]);
					}
				} else if (t.equalsIgnoreCase("Dependences")) {
					this.depend = c.getString(indexValue).split(";");
				} else if (t.equalsIgnoreCase("Alignment")) {
					String al = c.getString(indexValue);
					// Any value other than "Right" leaves rightAlignment false.
					if (al.equalsIgnoreCase("Right")) rightAlignment = true;
				}
			}
		} catch (ArrayIndexOutOfBoundsException e) {
			e.printStackTrace();
			c.close();
			return false;
		} catch (NumberFormatException e) {
			e.printStackTrace();
			c.close();
			return false;
		}

		c.close();

		if (this.fullName==null || this.shortName==null || this.packageName==null) //TOC can be null
			return false;

		return true;
	}

	/**
	 * Returns "" when no row covers the verse, and null when either cursor is null or the book's
	 * chapter-0 row is missing.
	 */
	public String getDraftContent(String book, int chapter, int verse) {
		int start, end;

		Cursor cs = dbase.querySearchOffset(book, chapter, verse);
		if (cs == null) return null;

		if (cs.getCount() < 1) {
			cs.close();
			return "";
		}

		cs.moveToFirst();
		int start_col = cs.getColumnIndexOrThrow(BookDatabase.CONTENT_S_START);
		int end_col = cs.getColumnIndexOrThrow(BookDatabase.CONTENT_S_END);
		start = cs.getInt(start_col);
		end = cs.getInt(end_col);
		cs.close();

		// The chapter-0 row's offset is passed with position 0, so the decompressed string covers
		// the file from its start up to that offset. The verse's start and end then index into
		// that string.
		Cursor c = dbase.queryContentsItemByBookAndChapter(book, 0);
		if (c == null) return null;
		if (c.getCount() < 1) {
			c.close();
			return null;
		}

		c.moveToFirst();
		int col = c.getColumnIndexOrThrow(BookDatabase.CONTENT_OFFSET);
		int offset = (int)c.getLong(col);
		c.close();

		String result = null;

		String bookFile = folder + "/" + translation + "." + book.toLowerCase() + ".book";
		result = XZip2Connector.getStringWithUnZipDecryption(bookFile, getKey(), 0L, offset);
		// substring throws if end exceeds the string's length or start is greater than end.
		result = result.substring(start, end);

		return result;
	}
	
	public String getKey() {
		return DecryptKey;
	}

	/**
	 * Can be called on an unopened object because dbase is null-checked. The info fields such as
	 * fullName keep their values.
	 */
	public void close() {
		if (dbase != null) dbase.close();
		dbase = null;
		folder = null;
		translation = null;
	}
}
