/*
 * Turns rows of a translation's contents table into ChapterBundle arrays, reading verse text
 * through decompression of the book file. load first reads the book's chapter-0 row for base
 * offsets. It then queries the requested chapters, decodes the span from the first row's offset to
 * the last row's end, splits it on "<v/>", and walks the cursor rows alongside the pieces. prepare
 * sets the i_* column indexes and load sets chapterContent, and getChapterBundle consumes both, so
 * they must run in that order on the same cursor.
 */
package com.fennoria.BibleReader.DataEngine.Book;

import android.database.Cursor;
import android.database.sqlite.SQLiteException;

import com.fennoria.BibleReader.Common.DataType.ChapterBundle;
import com.fennoria.BibleReader.System.XZip2Connector;

public class BookManager
{
	private BibleBook bible;
	private String biblePrefix = null;
	private BookDatabase mBookDatabase;

	// BookDatabase column index
	private int i_id;
	private int i_book;
	private int i_chapter;
	private int i_paragraph;
	private int i_verse;
	private int i_verseto;
	private int i_title;
	private int i_offset;
	private int i_count;

	private String[] chapterContent;

	private String workDirectory;
	/**
	 * contentOffset is the chapter-0 row's offset and is added to each read position. notesOffset
	 * is that value plus the chapter-0 row's count and is handed to NotesManager.
	 */
	private long contentOffset;
	private long notesOffset;

	private NotesManager nmanager = null;

	public BookManager(BibleBook bible) {
		this.bible = bible;
		mBookDatabase = bible.dbase;
		workDirectory = bible.folder;
		biblePrefix = bible.translation;
	}

	/**
	 * load
	 * load a single chapter or contiguous chapters of a book
	 */
	public ChapterBundle[] load(String book, int chapter_from) {
		return load(book, chapter_from, chapter_from);
	}

	public ChapterBundle[] load(String book, int chapter_from, int chapter_to) {
		ChapterBundle[] result = null;
		Cursor c;

		if (!mBookDatabase.isOpen()) return null;
		if (!getOffsets(book)) return null;

		c = mBookDatabase.queryContentsItemByBookAndChapter(book, chapter_from, chapter_to);
		// prepare must run before any row access, because every getter reads the i_* indexes it
		// sets.
		if (!prepare(c)) { c.close(); return null; } //don't remove this line
		if (c.getCount() < 1) { c.close(); return null; }

		gotoFirst(c);
		// Example: a first row offset of 100 and a last row with offset 400 and count 50 give
		// endOffset 450 and length 350, read from contentOffset+100.
		long startOffset = c.getLong(i_offset);
		gotoLast(c);
		long I_offset = c.getLong(i_offset);
		int I_count = c.getInt(i_count);
		long endOffset = I_offset + I_count;
		long length = endOffset - startOffset;

		long offset = contentOffset;
		String text = null;

		String bookFile = workDirectory + "/" + biblePrefix + "." + book.toLowerCase() + ".book";
		text = XZip2Connector.getToggleStringWithUnZipDecryption(bookFile, bible.getKey(), startOffset+offset, length);

		if (text == null || text.equals("")) { c.close(); return null; } //to stop errors.

		// Piece i is used as the text of cursor row i, so the pieces must follow row order. Fewer
		// pieces than rows makes getChapterBundle throw ArrayIndexOutOfBoundsException.
		chapterContent = text.split("<v/>");
		result = getChapterBundle(c);

		c.close();
		return result;
	}

	public boolean prepare(Cursor c) {
		chapterContent = null;
		try {
			i_id = c.getColumnIndexOrThrow(BookDatabase.CONTENT_ID);
			i_book = c.getColumnIndexOrThrow(BookDatabase.CONTENT_BOOK);
			i_chapter = c.getColumnIndexOrThrow(BookDatabase.CONTENT_CHAPTER);
			i_paragraph = c.getColumnIndexOrThrow(BookDatabase.CONTENT_PARAGRAPH);
			i_verse = c.getColumnIndexOrThrow(BookDatabase.CONTENT_VERSE);
			i_verseto = c.getColumnIndexOrThrow(BookDatabase.CONTENT_VERSETO);
			i_title = c.getColumnIndexOrThrow(BookDatabase.CONTENT_TITLE);
			i_offset = c.getColumnIndexOrThrow(BookDatabase.CONTENT_OFFSET);
			i_count = c.getColumnIndexOrThrow(BookDatabase.CONTENT_COUNT);

		} catch (IllegalArgumentException e) {
			return false;
		}

		return true;
	}

	/**
	 * Sizes the array from the first and last rows' chapters, e.g. 3 to 5 gives 3 bundles. A new
	 * bundle starts whenever the chapter changes between consecutive rows.
	 */
	private ChapterBundle[] getChapterBundle(Cursor c) {
		gotoLast(c);
		int lastChapter = getChapter(c);
		gotoFirst(c);
		int chapter = getChapter(c);
		ChapterBundle[] chapBundles;

		int verse;
		String book;
		String title;
		String mainText;
		int verseto;
		boolean newParagraph;

		chapBundles = new ChapterBundle[lastChapter - chapter + 1];

		ChapterBundle cb = new ChapterBundle(bible.translation, getBook(c), chapter);

		int n = 0;
		int i = 0;
		do {
			int _c = getChapter(c);
			if (chapter != _c) {
				chapBundles[n] = cb;
				chapter = _c;
				cb = new ChapterBundle(bible.translation, getBook(c), chapter);
				n++;
			}

			verse = getVerse(c);
			verseto = getVerseTo(c);
			title = chapterContent == null ? "" : getTitle(c);
			mainText = chapterContent == null ? "" : chapterContent[i];

			// On the last row the failed move leaves the cursor past the end, and the loop's own
			// gotoNext then also returns false and ends the loop.
			newParagraph = isNewParagraph(c);

			cb.put(verse, verseto, title, mainText, newParagraph, bible.rightAlignment);
			i++;
		} while (gotoNext(c));

		cb.complete();

		chapterContent = null;
		chapBundles[n] = cb;
		return chapBundles;
	}

	private String getBook(Cursor c) {
		if (c.getCount() < 1) return null;
		String book = c.getString(i_book);
		return book;
	}

	private int getChapter(Cursor c) {
		if (c.getCount() < 1) return 0;
		int chapter = c.getInt(i_chapter);
		return chapter;
	}

	private String getTitle(Cursor c) {
		if (c.getCount() < 1) return null;
		String title = c.getString(i_title);
		return title;
	}

	/**
	 * Returns true when the following row has a different paragraph number. It moves back
	 * afterwards so the caller's position is kept.
	 */
	private boolean isNewParagraph(Cursor c) {
		if (!gotoNext(c)) return false;
		int n = c.getInt(i_paragraph);
		gotoPrevious(c);
		int p = c.getInt(i_paragraph);
		return (n != p);
	}

	private int getVerse(Cursor c) {
		if (c.getCount() < 1) return 0;
		int verse = c.getInt(i_verse);
		return verse;
	}

	private int getVerseTo(Cursor c) {
		if (c.getCount() < 1) return 0;
		int verseto = c.getInt(i_verseto);
		return verseto;
	}

	private boolean gotoNext(Cursor c)
	{
		if (c.getCount() < 1) return false;
		return c.moveToNext();
	}

	private boolean gotoFirst(Cursor c)
	{
		if (c.getCount() < 1) return false;
		return c.moveToFirst();
	}

	private boolean gotoLast(Cursor c)
	{
		if (c.getCount() < 1) return false;
		return c.moveToLast();
	}

	private boolean gotoPrevious(Cursor c)
	{
		if (c.getCount() < 1) return false;
		return c.moveToPrevious();
	}

	/**
	 * SQLiteException and IllegalStateException are swallowed, and the method returns false while
	 * the previous offset values stay unchanged.
	 */
	private synchronized boolean getOffsets(String book) {
		Cursor c;
		boolean result = false;

		try {
			c = mBookDatabase.queryContentsItemByBookAndChapter(book, 0);
			if (c != null) {
				if (c.getCount() > 0) {
					if (prepare(c)) {
						c.moveToFirst();
						contentOffset = c.getLong(i_offset);
						notesOffset = c.getInt(i_count) + contentOffset;
						result = true;
					}
				}
				c.close();
			}
		} catch (SQLiteException e) {
		} catch (IllegalStateException e) {
		}

		return result;
	}

	/**
	 * Any earlier NotesManager is resigned before being replaced, so only the latest one is kept
	 * here.
	 */
	public NotesManager getNotesManager(String id) {
		if (nmanager != null) nmanager.resign();
		nmanager = new NotesManager(bible, id, notesOffset);
		return nmanager;
	}
}
