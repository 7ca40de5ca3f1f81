/*
 * Adds book filtering and database range conditions to a BaseInfo entry. An empty validBooks array
 * means every book has content; otherwise books are matched case-insensitively against the list
 * after spaces are removed. getCondition builds a where-clause fragment chosen by rangeType and
 * returns null for UNKNOWN.
 */
package com.fennoria.BibleReader.System;

import com.fennoria.BibleReader.DataEngine.R;
import com.google.android.gms.common.util.ArrayUtils;

public class IntroInfo extends BaseInfo implements ShowOnValidBooks {
	
	public enum RangeType { UNKNOWN, BOOK_ONLY, BOOK_RANGE, BOOK_CHAPTER_RANGE };
	
	public RangeType rangeType = RangeType.UNKNOWN;
	public String masterId = null;
	private String[] validBooks = new String[0];
	
	public IntroInfo(String info) {
		super(info);
	}
	
	@Override
	public void setValidBooks(String value) {
		if (value == null) return;
		value = value.replace(" ", "").toLowerCase().trim();		
		validBooks = value.split(";");		
	}
	
	@Override
	public boolean hasContentAtBook(String book) {
		if (validBooks.length == 0 || book == null) return true;
		return ArrayUtils.contains(validBooks, book.toLowerCase()); 
	}	
	
	public String getCondition(String book, int chapter) {
		switch (rangeType) {
		case BOOK_ONLY:
			return "book='" + book + "'";
		case BOOK_RANGE: {
			int keyVal = calcBookPosition(book);
			return "start<=" + keyVal + " and end>=" + keyVal;
		}
		case BOOK_CHAPTER_RANGE: {
			// Combines position and chapter as position times 1000 plus chapter, so book 2,
			// chapter 5 gives 2005, compared against start and end values stored in the same form.
			int keyVal = calcBookPosition(book) * 1000 + chapter;
			return "start<=" + keyVal + " and end>=" + keyVal;
		}
		}
		return null;
	}
	
	/**
	 * Returns the 1-based position of the book in ed_bible_keys by scanning from the end, or 0
	 * when the code is not found.
	 */
	private int calcBookPosition(String book) {
		int position = 0;		
		String[] keys = Sys.instance.strArray(R.array.ed_bible_keys);		
		for (position = keys.length; position > 0; position--) {
			if (keys[position - 1].equalsIgnoreCase(book)) break;
		}
		return position;
	}

}
