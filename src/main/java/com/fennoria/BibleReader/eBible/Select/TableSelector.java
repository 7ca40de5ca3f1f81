/*
 * Drives book and chapter choice: it builds an Old Testament and a New Testament book grid from
 * the chosen translations, then a chapter grid for a picked book, and tracks which grid is
 * showing. Cell clicks from all three TableViews come back here and go to one outside listener.
 * That listener tells the grids apart by tag: book cells carry BOOK_OFFSET plus the book's key
 * index, and chapter cells carry CHAPTER_OFFSET plus the chapter number. setupBooksTable must run
 * first, because it creates the ReaderStatus and the per-book chapter counts the chapter grid
 * uses.
 */
package com.fennoria.BibleReader.eBible.Select;

import android.view.View;

import com.fennoria.BibleReader.System.BibleInfo;
import com.fennoria.BibleReader.System.ReaderStatus;
import com.fennoria.BibleReader.System.Sys;

import java.util.ArrayList;

public class TableSelector implements View.OnClickListener
{
	public static final int BOOK_OFFSET = 1000;
	public static final int CHAPTER_OFFSET = 2000;
	public static final int TRANS_OFFSET = 100;
	
	private final int MODE_INIT		= 0;
	private final int MODE_BOOKS	= 1;
	private final int MODE_CHAPTERS	= 2;
	private final int MODE_VERSES	= 3;

	private final int COLOR01 = 0x7D0000;
	private final int COLOR02 = 0x81511C;
	private final int COLOR03 = 0x0068B7;
	private final int COLOR04 = 0x535353;
	private final int COLOR05 = 0x097C25;
	
	private final int COLOR06 = 0xFF00FF;
	private final int COLOR07 = 0x8957A1;
	private final int COLOR08 = 0xFF0000;
	private final int COLOR09 = 0x1B1B1B;
	private final int COLOR10 = 0x009DAB;
	
	private final int COLORCH = 0x535353;

	/**
	 * RGB text colour for each default key index, without alpha; setupBooksTable adds full alpha
	 * and needs an entry for every key index.
	 */
	private final int DEFAULT_COLOR[] = 
	{
			COLOR01, COLOR01, COLOR01, COLOR01, COLOR01,
			COLOR02, COLOR02, COLOR02, COLOR02, COLOR02,
			COLOR02, COLOR02, COLOR02, COLOR02, COLOR02,
			COLOR02, COLOR02, COLOR03, COLOR03, COLOR03,
			COLOR03, COLOR03, COLORCH, COLORCH, COLORCH,
			COLORCH, COLORCH, COLOR05, COLOR05, COLOR05,
			COLOR05, COLOR05, COLOR05, COLOR05, COLOR05,
			COLOR05, COLOR05, COLOR05, COLOR05, COLOR06,
			COLOR06, COLOR06, COLOR06, COLOR07, COLOR08,
			COLOR08, COLOR08, COLOR08, COLOR08, COLOR08,
			COLOR08, COLOR08, COLOR08, COLOR08, COLOR08,
			COLOR08, COLOR08, COLOR09, COLOR09, COLOR09,
			COLOR09, COLOR09, COLOR09, COLOR09, COLOR09,
			COLOR10
	};

	private TableView mOTBooksTable;
	private TableView mNTBooksTable;
	private TableView mChaptersTable;
	private View.OnClickListener mListener;
	private ReaderStatus mRead;
	private int mode = MODE_INIT;
	boolean mExistOTChapters = false;
	boolean mExistNTChapters = false;
	/**
	 * Last usable chapter for each default key index, filled by setupBooksTable and read by
	 * setupChaptersTable.
	 */
	private ArrayList<Integer> mChapterEnd = new ArrayList<Integer>();

	public TableSelector(TableView books, TableView nt_books, TableView chapters)
	{
		mOTBooksTable = books;
		mNTBooksTable = nt_books;
		mChaptersTable = chapters;
	}

	public void setOnClickListener(View.OnClickListener listener)
	{
		mListener = listener;
	}
	
	/**
	 * The argument is stored as the chapter and the verse is reset to 1; the object returned is
	 * the shared mRead, changed in place.
	 */
	public ReaderStatus getReaderStatus(int selectedVerse)
	{
		mRead.chapter = selectedVerse;
		mRead.verse = 1;
		return mRead;
	}
	
	public boolean setupChaptersTable(String targetBook)
	{
		final String[] defaultKeys = Sys.d.getDefaultKeys();
		// Linear search by key; an unknown book returns false and changes nothing.
		for (int i = 0; i < defaultKeys.length; i++)
		{
			if (targetBook.equals(defaultKeys[i])) return setupChaptersTable(i);
		}
		
		return false;
	}

	public boolean setupChaptersTable(int selectedBook)
	{
		// Before setupBooksTable there is no mRead or chapter list, so nothing is built.
		if (mode == MODE_INIT) return false;

		mRead.book = Sys.d.getDefaultKeys()[selectedBook];
		
		mChaptersTable.setOnClickListener(this);
		// Cells run from 1 to the last chapter and are tagged from 2001: a 3-chapter book gives
		// tags 2001, 2002 and 2003.
		mChaptersTable.setupTables(1, mChapterEnd.get(selectedBook), 0xFF535353, CHAPTER_OFFSET + 1);
		mode = MODE_CHAPTERS;

		return true;
	}

	public boolean setupBooksTable(String transRH, String transLH)
	{
		// "-----" means no second translation, and so does picking the same translation twice.
		if (transLH != null && transLH.equals("-----")) transLH = null;

		mRead = new ReaderStatus();
		mRead.setTranslation1(transRH);
		if (transRH.equals(transLH))
			mRead.setTranslation2(null);
		else
			mRead.setTranslation2(transLH);
		mExistOTChapters = false;
		mExistNTChapters = false;

		final BibleInfo rt = mRead.trans1Info;
		final BibleInfo lt = mRead.trans2Info;

		ArrayList<String> ot = new ArrayList<String>();
		ArrayList<String> nt = new ArrayList<String>();
		ArrayList<Integer> otColor = new ArrayList<Integer>();
		ArrayList<Integer> ntColor = new ArrayList<Integer>();

		mChapterEnd.clear();

		String[] defaultKeys = Sys.d.getDefaultKeys();
		for (int i = 0, ot_count = 0; i < defaultKeys.length; i++)
		{
			final String defaultKey = defaultKeys[i];
			// Each count comes from trans1Info or trans2Info, with -1 where that translation is
			// absent.
			final int l_end = rt == null ? -1 : rt.getLastChapter(defaultKey);
			final int r_end = lt == null ? -1 : lt.getLastChapter(defaultKey);
			// Books in both translations use the smaller count, and books in only one use that
			// one: 50 and 48 give 48, -1 and 30 give 30, 50 and -1 give 50.
			final int last_chapter = l_end == -1 ? r_end : Math.min(l_end, r_end == -1 ? l_end : r_end);
			final int color = 0xFF000000 | DEFAULT_COLOR[i];
			// A count of 0 lowers alpha to 0x3F, and TableView treats any colour that is not fully
			// opaque as an unclickable cell.
			final int color2 = last_chapter == 0 ? color & 0x3FFFFFFF : color;
			mChapterEnd.add(last_chapter);
			// The first 39 keys fill the Old Testament grid and the rest the New.
			if (ot_count < 39)
			{
				if (last_chapter > 0) mExistOTChapters = true;
				// Names come from the first translation only.
				ot.add(rt.getShortBookName(defaultKey));
				otColor.add(color2);
				ot_count++;
			}
			else
			{
				if (last_chapter > 0) mExistNTChapters = true;
				nt.add(rt.getShortBookName(defaultKey));
				ntColor.add(color2);
			}
		}

		// A grid is built only if one of its books has chapters; showBooksTable hides it
		// otherwise.
		if (mExistOTChapters)
		{
			mOTBooksTable.setOnClickListener(this);
			mOTBooksTable.setupTables(ot.toArray(new String[ot.size()]), otColor.toArray(new Integer[otColor.size()]), BOOK_OFFSET);
		}
		if (mExistNTChapters)
		{
			mNTBooksTable.setOnClickListener(this);
			// Starting NT tags after the OT count keeps every tag equal to BOOK_OFFSET plus the
			// key index, e.g. 1039 for the first NT book.
			mNTBooksTable.setupTables(nt.toArray(new String[nt.size()]), ntColor.toArray(new Integer[ntColor.size()]), BOOK_OFFSET + ot.size());
		}

		showBooksTable();

		return mExistOTChapters | mExistNTChapters;
	}

	public void showBooksTable()
	{
		mOTBooksTable.setVisibility(mExistOTChapters ? View.VISIBLE : View.GONE);
		mNTBooksTable.setVisibility(mExistNTChapters ? View.VISIBLE : View.GONE);
		mode = MODE_BOOKS;
	}

	public boolean isShowingBooks()
	{
		return (mode == MODE_BOOKS);
	}

	public boolean isShowingChapters()
	{
		return (mode == MODE_CHAPTERS);
	}

	public void onOrientationChanged(boolean isPortrait)
	{
		// Only the grids now showing are laid out again; a grid is also laid out whenever it is
		// set up.
		if (mode == MODE_BOOKS)
		{
			mOTBooksTable.onOrientationChanged(isPortrait);
			mNTBooksTable.onOrientationChanged(isPortrait);
		}

		if (mode == MODE_CHAPTERS)
		{
			mChaptersTable.onOrientationChanged(isPortrait);
		}
	}

	public void onClick(View cell)
	{
		if (mListener != null) mListener.onClick(cell);
	}
}
