/*
 * Holds one study-notes package. read uses the database index to find a chapter's block in a
 * zipped, encrypted part file and keeps the decoded text in content. gets cuts each verse's note
 * out of that text and appends links to the nearest verses that have notes. gets and recommend
 * rely on a prior successful read, and both return nothing once the database has switched to
 * another notes id.
 */
package com.fennoria.BibleReader.StudyNotes;

import android.database.Cursor;

import com.fennoria.BibleReader.Common.Tools.XZipConnector;
import com.fennoria.BibleReader.System.PathDefs;
import com.fennoria.BibleReader.System.Sys;
import com.fennoria.BibleReader.eBible.R;

public class StudyNotes {
	private final boolean	RECOMMEND_ENABLE = true;

	private SNDatabase snDb;
	
	/**
	 * book and chapter start at Matt 1, which is what read(int) uses before any two-argument read.
	 */
	public String book="Matt", fullname, shortname, pkgname, id;
	private String noNoteMessage;
	public int chapter=1;
	private String content;
	private int baseOffset;
	
	public StudyNotes(SNDatabase db) {
		snDb = db;
		fullname = db.fullname;
		shortname = db.shortname;
		pkgname = db.pkgname;
		id = db.currentSNotes;
		noNoteMessage = db.noNoteMessage;
	}

	public boolean read(int chapter) {
		return read(book, chapter);
	}
	
	public synchronized boolean read( String book, int chapter) {
		// book and chapter are set before any check, so later gets and recommend calls query this
		// chapter.
		this.book = book;
		this.chapter = chapter;
		
		String path = PathDefs.getStudyNotesPath(id, false);
		if( path == null )
			return false;
		
		Cursor c = snDb.queryRelatedNotes(id, book, chapter);
		if( c == null )
			return false;
		if( c.getCount() < 1) {
			c.close();
			return false;
		}
		
		c.moveToFirst();
		// The row gives the byte range in the part file, the base offset of the verse offsets, and
		// the part number; id "abc" with part 3 gives "path/abc.03.snotes".
		int snoffset = c.getInt( c.getColumnIndexOrThrow("bstart") );
		int sncount = c.getInt( c.getColumnIndexOrThrow("bcount") );
		baseOffset = c.getInt( c.getColumnIndexOrThrow("baseoffset") );
		int subFile = c.getInt( c.getColumnIndexOrThrow("part") );
		c.close();
		
		String fn = String.format( "%s/%s.%02d.snotes", path, id, subFile );
		content = XZipConnector.getStringWithUnZipDecryption( fn, Sys.d.secret(pkgname), snoffset, sncount );
		// A missing or unreadable part file comes back as "".
		if( content != null && content.length() == 0 ) content = null;
		return content != null;
	}
	
	public synchronized String gets(int verseBegin, int verseEnd) {
		if( snDb.currentSNotes == null )
			return null;
		if( ! id.equals(snDb.currentSNotes) ){
			return null;
		}
		if( content == null ) {
			return null;
		}
		
		Cursor c = snDb.queryRelatedNotes(id, book, chapter, verseBegin, verseEnd);
		if( c == null )
			return null;
		
		if( c.getCount() < 1 ) {
			c.close();
			return null;
		}
		
		int ri = c.getColumnIndexOrThrow("offset");
		int ci = c.getColumnIndexOrThrow("count");
		StringBuilder sb = null;
		// Rows are walked from last to first. A row with offset 1200, count 50 and baseOffset 1000
		// yields content characters 200 to 250, followed by two line breaks; rows whose offset is
		// below baseOffset are skipped.
		c.moveToLast();
		do {
			int irs = c.getInt(ri) - baseOffset;
			int ics = c.getInt(ci);
			if(irs >= 0){
				if( sb == null )
					sb = new StringBuilder();
				sb.append( content.substring(irs, irs + ics) );
				sb.append("<br/><br/>");
			}
		} while(c.moveToPrevious());
		c.close();
		
		// If every row was skipped, only the recommend links are returned.
		return (sb == null ? "":sb.toString() ) + recommend(verseBegin, verseEnd);
	}
	
	public synchronized String recommend(int verseBegin, int verseEnd) {
		String s = "";
		if( snDb.currentSNotes == null )
			return s;
		if( ! id.equals(snDb.currentSNotes) )
			return s;
		if( content == null )
			return s;

		// A value below 1 means no noted verse on that side; each found side adds a newline, a
		// label and a link.
		int last = snDb.getNearestVerseBeforeThis(id, book, chapter, verseBegin);
		int next = snDb.getNearestVerseAfterThis(id, book, chapter, verseEnd);
		if( last < 1 && next < 1 )
			return s;

		if( last > 0 )
			s = "\n" + Sys.d.str(R.string.eb_snotes_last_verse) + getTagControlString( book, chapter, last );
		if( next > 0 )
			s += "\n" + Sys.d.str(R.string.eb_snotes_next_verse) + getTagControlString( book, chapter, next );
		return s;
	}
	
	private String getTagControlString( String book, int chapter, int verse ) {
		// The src value "tag" is the source SNPopup.executeAction handles by moving the reader
		// without locking.
		return "<cmd type=\"reader\" index=\"" + book + "." + chapter + "." + verse + "\" src=\"tag\" text=\"" + String.format( Sys.d.str(R.string.ed_display_verse_format), verse ) + "\"/> ";
	}
	
	public String getNoNoteMessage( int verseBegin, int verseEnd ) {
		return noNoteMessage + recommend(verseBegin, verseEnd);
	}
}
