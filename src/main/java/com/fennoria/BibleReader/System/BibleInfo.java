/*
 * Metadata for one Bible text. It starts with every book from resource arrays and with last
 * chapter 0. A table-of-contents string then fills in chapter counts, and clean() drops books that
 * still have 0, so it must follow setTOC. It also holds a feature-switch pattern that can be
 * merged with a second Bible's.
 */
package com.fennoria.BibleReader.System;

import android.content.Context;

import com.fennoria.BibleReader.DataEngine.R;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class BibleInfo extends AssociatedInfo
{
	private String switchesPattern = null;
	
	/**
	 * All three maps share the same book keys. replace never adds keys, and clean removes keys
	 * from every map together.
	 */
	private Map<String, String> bookFull;
	private Map<String, String> bookShort;
	private Map<String, Integer> lastChapter;

	public BibleInfo(Context context, String id)
	{
		super(id);
		type = BIBLE;
		getDefaultBookName(context);
	}
	
	private void getDefaultBookName(Context context)
	{
		// Indexes the names array by the keys array's index, so it needs at least as many names as
		// keys or it throws.
		String[] bookkey = context.getResources().getStringArray(R.array.ed_bible_keys);
		String[] bookname = context.getResources().getStringArray(R.array.ed_bible_names);
		bookFull = new HashMap<String, String>();
		bookShort = new HashMap<String, String>();
		lastChapter = new HashMap<String, Integer>();
		
		for (int i = 0; i < bookkey.length; i++)
		{
			bookFull.put(bookkey[i], bookname[i]);
			bookShort.put(bookkey[i], bookkey[i]);
			lastChapter.put(bookkey[i], 0);
		}	
	}

	/**
	 * Ignores unknown keys, so the set of books can only shrink, through clean.
	 */
	public void replace(String key, String shortName, String fullName)
	{		
		if(bookFull.containsKey(key) && bookShort.containsKey(key))
		{
			bookFull.put(key, fullName);
			bookShort.put(key, shortName);
		}		
	}
	
	/**
	 * Expects records like "k1:50;k2:40". Records that are not two fields, have unknown keys or
	 * have non-numeric counts are skipped, leaving that book at 0.
	 */
	public void setTOC(String toc)
	{
		String[] records = toc.split(";");
		
		for (int i = 0; i < records.length; i++)
		{
			String[] item = records[i].split(":");
			
			if(item.length == 2 && lastChapter.containsKey(item[0]))
			{
				try { lastChapter.put(item[0], Integer.parseInt(item[1])); } 
				catch(NumberFormatException nfe) {}
			}
		}		
	}

	/**
	 * Uses the iterator's remove to delete from lastChapter during iteration without a
	 * ConcurrentModificationException.
	 */
	public void clean()
	{
		for (Iterator<String> it = lastChapter.keySet().iterator(); it.hasNext();)
		{
			String key = it.next();
			if(lastChapter.get(key) == 0) 
			{
				bookFull.remove(key);
				bookShort.remove(key);
				it.remove();
			}
		}
	}
	
	public int getBookSize()
	{
		return bookFull.size();
	}
	
	/**
	 * Returns the map's live key set, so it reflects any later clean().
	 */
	public Set<String> getKeySet()
	{
		return lastChapter.keySet();
	}

	public String getFullBookName(String key)
	{
		return bookFull.get(key);
	}

	public String getShortBookName(String key)
	{
		return bookShort.get(key);
	}
	/**
	 * Unknown or removed keys give 0, the same as a book absent from the TOC.
	 */
	public int getLastChapter(String key)
	{
		Integer last = lastChapter.get(key);
		return last == null ? 0 : last.intValue();
	}

	public void setSwitches(String switches)
	{
		// Stored trimmed and lower-cased, so callers can match it case-insensitively.
		switchesPattern = (switches == null) ? null : switches.trim().toLowerCase();
	}
	
	public String getSwitches()
	{
		return switchesPattern;
	}
	
	/**
	 * Parses both patterns and ORs the five listed popup and switch flags, so each flag is on if
	 * either Bible enables it. With a null argument, only this Bible's switches apply.
	 */
	public FunctionSwitches switchesUnion(BibleInfo bibleInfo)
	{
		FunctionSwitches result = new FunctionSwitches();
		result.readSwitches(switchesPattern);
		
		if(bibleInfo == null) return result;
		
		FunctionSwitches temp = new FunctionSwitches();
		temp.readSwitches(bibleInfo.switchesPattern);
		
		result.hasBaptistSwitch |= temp.hasBaptistSwitch;
		result.hasNotesPopup |= temp.hasNotesPopup;
		result.hasPronunciationPopup |= temp.hasPronunciationPopup;
		result.hasRubySwitch |= temp.hasRubySwitch;
		result.hasStrongPopup |= temp.hasStrongPopup;

		return result;
	}
}
