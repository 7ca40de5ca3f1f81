/*
 * Loads the note text of one book of a translation at construction and returns single notes by id.
 * Each note's offset and count come from the notes table and are cut from the loaded text, then
 * converted by Html.convertToFinalString. After resign, getNote returns null.
 */
package com.fennoria.BibleReader.DataEngine.Book;

import android.database.Cursor;

import com.fennoria.BibleReader.Common.Tools.Html;
import com.fennoria.BibleReader.Common.Tools.XZipConnector;
import com.fennoria.BibleReader.System.PathDefs;

public class NotesManager {
	private boolean inactive;
	private BookDatabase notedbase;
	public String currentBook;
	private String noteSea;
	private long notesOffset;
	private BibleBook bible;
	public boolean rightAlignlment;
	
	public NotesManager(BibleBook b, String book, long notesOffset) {
		inactive = false;
		rightAlignlment = false;
		this.notesOffset = notesOffset;
		bible = b;
		notedbase = b.dbase;
		prepareNotesFor(book);
		rightAlignlment = b.rightAlignment;
	}
	
	public void resign() {
		inactive = true;
		bible = null;
		notedbase = null;
		noteSea = null;
		System.gc();
	}
	
	private void prepareNotesFor(String book) {
		String bookFile = PathDefs.getBiblePath(bible.translation, false) + "/" + bible.translation 
				+ "." + book.toLowerCase()+ ".book";
		noteSea = XZipConnector.getStringWithUnZipDecryption(bookFile, 
				bible.getKey(), notesOffset, -1);
		currentBook = book;
	}
	
	public String getNote(String id) {
		if (inactive)
			return null;
		
		Cursor cursor = notedbase.queryNotesItemById(id);
		String text, note;
		int sea_offset, sea_count, i_offset, i_count;
		i_offset = cursor.getColumnIndexOrThrow("offset");
		i_count = cursor.getColumnIndexOrThrow("count");
		
		if (cursor != null && !cursor.isClosed()) {
			if (cursor.getCount() != 0 && noteSea != null) {
			    cursor.moveToFirst();
			    sea_offset = cursor.getInt(i_offset);
			    sea_count = cursor.getInt(i_count);
			    cursor.close();
			    try {
			    	// An offset or count outside the loaded text gives null instead of an
			    	// exception.
			    	text = noteSea.substring(sea_offset, sea_offset + sea_count);
			    } catch (StringIndexOutOfBoundsException e) {
			    	return null;
			    }
			    note = Html.convertToFinalString(text);
				return note;
			} else 
				cursor.close();
		}
		return null;
	}
}
