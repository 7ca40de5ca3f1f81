/*
 * Formats dotted reference keys such as translation.book.chapter.verse into readable text, and
 * also formats dates, times and reading-plan markup for display. Most methods lead into the
 * four-argument bible method. It reads a key one segment at a time, looks translations up in
 * Sys.instance.bibleResources and book codes in the string arrays, and takes chapter and verse
 * formats from string resources. bibleShort builds the compact translation-plus-reference label,
 * which compareKey also uses for ordering. plan and schedulePlan rewrite each plan block in a
 * content string, using bible for the entry labels, and every method is static with no state of
 * its own.
 */
package com.fennoria.BibleReader.System;

import android.content.Context;
import android.text.format.Time;

import com.fennoria.BibleReader.Common.Tools.BookTools;
import com.fennoria.BibleReader.DataEngine.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class DisplayText {

	// static method, no need to instantiate
	
	public static String bible(String display) {
		return bible(display, true);
	}
	
	public static String getShareSignature(Context context) {
		return context.getResources().getString(R.string.ed_share_signature);
	}
	
	/**
	 * Splits off the first segment as the translation id and passes the rest on as the reference,
	 * so "kjv.gen.1.3" becomes bibleShort("kjv", ..., "gen.1.3"); only the first segment of second
	 * is used, and a null display gives "".
	 */
	public static String bibleShort(String display, String second) {
		if (display == null) return "";
		String[] test = display.split("\\.", 2);
		String[] key = test[0].split("\\.", 2);
		String prefixMark;
		if (second == null) {
			prefixMark = bibleShort(key[0], null, (test.length > 1 ? test[1] : null));
		}else {
			prefixMark = bibleShort(key[0], second.split("\\.", 2)[0], (test.length > 1 ? test[1] : null));
		}
		return prefixMark;
	}
	
	/**
	 * Builds "ID1 | ID2 Book chapter:verse", using each translation's short name when ReaderStatus
	 * resolves it and the upper-cased id otherwise. Segments missing at the end of key are dropped
	 * because the index error is caught, so with no translation info, bibleId1 "kjv" and key
	 * "gen.1" give "KJV gen 1".
	 */
	public static String bibleShort(String bibleId1, String bibleId2, String key) {
		if (bibleId1 == null) return ""; 
		ReaderStatus status = new ReaderStatus();
		status.setTranslation1(bibleId1);
		status.setTranslation2(bibleId2);
		String tVersion = (status.trans1Info == null ? bibleId1.toUpperCase() :status.trans1Info.shortname) + " ";
		if (bibleId2 != null) {
			tVersion += "| ";
			tVersion += (status.trans2Info == null ? bibleId2.toUpperCase(): status.trans2Info.shortname) + " ";
		}
		if (key != null) { 
			String[] tKeys = key.split("\\.");
			try {
				tVersion += (status.trans1Info == null ?  tKeys[0] : status.trans1Info.getShortBookName(tKeys[0]));
				tVersion += " " + tKeys[1];
				tVersion += ":" + tKeys[2];
			} catch (ArrayIndexOutOfBoundsException ee) {}				
		}
		return tVersion;
	}	
	
	/**
	 * Shows the translation name but uses the compact chapter and verse formats.
	 */
	public static String singleVerse(String key) {
		return bible(key, true, false);
	}
	
	/**
	 * Merges keys that share everything up to the last dot of the first key into one reference
	 * with a compressed verse list. Verses and "a-b" ranges are expanded, deduplicated, sorted and
	 * rejoined as runs, so "kjv.gen.1.3", "kjv.gen.1.4-5" and "kjv.gen.1.8" give verses 3, 4, 5, 8
	 * and the suffix ":3-5,8". Returns null for an empty array, a key outside the shared prefix or
	 * a non-numeric verse.
	 */
	public static String multiVerses(String[] keys) {
		// need to ensure all keys are valid
		if (keys.length == 0) return null;
		
		// collect numbers of key.verses
		ArrayList<Integer> vNumers = new ArrayList<Integer>();
		String pn = keys[0];	// first entry
		pn = pn.substring(0, pn.lastIndexOf("."));	// strip only verses
		// len also skips the dot after the prefix, so substring(len) is only the verse part.
		int len = pn.length() + 1;
		for (String s: keys) {
			if (!s.startsWith(pn)) return null;		// not all keys are in recent context
			String[] tmp;				
			String vs = s.substring(len);
			if (vs.contains("-")) {
				tmp = vs.split("\\-", 2);
				vs = tmp[0];					
			}else {
				tmp = null;
			}																
			int v1;
			int v2;
			try {
				v1 = Integer.parseInt(vs);
				v2 = (tmp == null ? v1 : Integer.parseInt(tmp[1]));
			}catch(NumberFormatException ee) {
				return null;
			}			
			for (int i = v1; i <= v2; i++) if (!vNumers.contains(i)) vNumers.add(i);
		}
		
		Collections.sort(vNumers);			
		int lastNo = 0;
		String vsList = "";
		for (Integer i: vNumers) {
			// lastNo of 0 marks the first number; a consecutive number opens a run with "-" only
			// once, and a gap first closes any open run with the previous number and then adds ","
			// and the new number.
			if (lastNo == 0)	vsList = String.valueOf(i);						
			else {
				if (lastNo + 1 == i && !vsList.endsWith("-")) 	vsList += "-";					
				if (lastNo + 1 < i) {
					if (vsList.endsWith("-")) 	vsList += lastNo;
					vsList += "," + i;
				}					
			}
			lastNo = i;
		}
		// A run still open after the last number is closed with that number.
		if (vsList.endsWith("-")) vsList += lastNo;
		vsList = DisplayText.bible(pn, true, false) + ":" + vsList;
		
		return vsList;
	}
	
	public static String bible(String display, boolean langDisplay) {
		return bible(display, langDisplay, true);
	}
	
	/**
	 * Joins the translation label of the part after ":" and the formatted reference of the part
	 * before it with "<>". With "%s<>" the marker follows the translation name directly, so the
	 * first piece of the split keeps only that name when the after-part starts with a lowercase
	 * id. Without ":" the whole key is formatted with "%s<><>".
	 */
	public static String bilbeWithTranslationInBible(String key, boolean full) {	
		String[] tmp = key.split(":");
		if (tmp.length == 1)
			return DisplayText.bible(key, true, "%s<><>", full);
		else {			
			key = DisplayText.bible(tmp[1], true, "%s<>", full);
			key = key.split("<>")[0];
			String result = key + "<>" + DisplayText.bible(tmp[0], true, "%s<>", full);
			return result;
		}		
	}
	
	public static String bible(String display, boolean langDisplay, boolean completeBook) {
		return bible(display, langDisplay, "%s, ", completeBook);
	}
	
	/**
	 * Walks the key with keyIdx: an all-lowercase first segment is always taken as a translation
	 * id, even when no resource matches it, followed by the book code, the chapter and a verse or
	 * "a-b" verse range. A missing segment ends the output through the caught index error, and a
	 * non-numeric chapter or verse is skipped, so partial keys still give partial text.
	 */
	public static String bible(String display, boolean langDisplay, String bookDisplayFormat, boolean completeBook) {		
		String[] key = display.split("\\.");
		StringBuilder html = new StringBuilder("");
		try {
			int keyIdx = 0;

			BibleInfo info = null;
			if (key[keyIdx].toLowerCase().equals(key[keyIdx])) {
				for (int i = 0; i < Sys.instance.bibleResources.size(); i++) {
					BibleInfo item = Sys.instance.bibleResources.get(i);
					if (item.id.equalsIgnoreCase(key[keyIdx])) {
						if (langDisplay) {
							html.append(String.format(bookDisplayFormat, item.fullname));
						}
						info = item;						
						break;
					}
				}

				if (info == null && langDisplay) {
					html.append(String.format(bookDisplayFormat, key[keyIdx].toUpperCase()));
				}
				keyIdx++;
			}
			
			// Without a matched translation the book code is looked up in the parallel
			// ed_bible_keys and ed_bible_names arrays; an unknown code appends nothing and keyIdx
			// does not advance, so the same segment is next tried as the chapter.
			if (info == null) {
				String[] codes = Sys.instance.strArray(R.array.ed_bible_keys);
				String[] names = Sys.instance.strArray(R.array.ed_bible_names);
				for (int i = 0; i < codes.length; i++) {
					if (key[keyIdx].equalsIgnoreCase(codes[i])) {
						html.append(names[i] + ",");
						keyIdx++;
						break;
					}
				}
			}else {
				html.append(info.getFullBookName(key[keyIdx]) + " ");				
				keyIdx++;
			}
			
			try {
				int chapter = Integer.parseInt(key[keyIdx]);
				// completeBook selects the resource chapter format plus a space; otherwise only
				// the bare number is written.
				html.append(String.format(completeBook ? Sys.instance.str(R.string.ed_display_chapter_format) + " " : "%d", chapter));
			}catch (NumberFormatException ee) {}			
			// keyIdx advances even when the chapter failed to parse, so the next segment is always
			// read as the verse part.
			keyIdx++;

			try {
				String[] verses = key[keyIdx].split("-");
				String versesField1 = (verses.length == 1 ? 
									String.format(completeBook ? Sys.instance.str(R.string.ed_display_verse_format) : ":%d", Integer.parseInt(verses[0])) 
									: "");
				html.append((verses.length == 2 ? 
						String.format(completeBook ? Sys.instance.str(R.string.ed_display_2verse_format) : ":%d-%d", Integer.parseInt(verses[0]), Integer.parseInt(verses[1]))
						: versesField1));
				
			}catch (NumberFormatException ee) {}
			
		}catch(ArrayIndexOutOfBoundsException ee) {}
		
		// remove last ", " from tail, if any
		String htmlstr = html.toString();
		if (htmlstr.endsWith(", ")) return htmlstr.substring(0, htmlstr.length() - 2);
		else return htmlstr.trim();
	}
	
	/**
	 * Parses the trimmed text and returns -1 instead of throwing for a non-numeric value.
	 */
	private static int num(String s) {
		try {
			return (int)Integer.valueOf(s.trim());
		}catch (NumberFormatException e) {
			return -1;
		}
	}
	
	/**
	 * Orders keys by translation label, then by the book's index in Sys.instance.getDefaultKeys(),
	 * then by chapter and verse, with null before any key. A book that is not in the default list
	 * has index -1 and sorts first. When a key runs out of segments, "kjv.gen.1" against
	 * "kjv.gen.1.5" gives 3 - 4 = -1, and two equal three-segment keys give 0.
	 */
	public static int compareKey(String key1, String key2) {
		if (key1 == null && key2 == null) return 0;
		if (key1 == null) return -1;
		if (key2 == null) return 1;
		String[] k1 = key1.split("\\.");
		String[] k2 = key2.split("\\.");
		// first compare translation: make sure they're in identical format
		int diff =DisplayText.bibleShort(k1[0], null).trim().compareTo(DisplayText.bibleShort(k2[0], null).trim());
		if (diff != 0) return diff;
		// then compare book order
		try {
			final List<String> defaultKeys = Arrays.asList(Sys.instance.getDefaultKeys());
			diff = defaultKeys.indexOf(k1[1]) - defaultKeys.indexOf(k2[1]);
			if (diff != 0) return diff;
			// key[2] is chapter
			diff = num(k1[2]) - num(k2[2]);
			if (diff != 0) return diff;
			// key[3] is verse number
			diff = num(k1[3]) - num(k2[3]);
			return diff;
		}catch(ArrayIndexOutOfBoundsException ee) {
			// keys of different length: shorter array in front
			return (k1.length - k2.length);
		}
	}
	
	/**
	 * Accepts "M-D" or "Y-M-D" with 1-based months named from ed_month_list; any other number of
	 * parts, or a non-numeric part, gives "". For the weekday, Time.set takes the 0-based month
	 * and normalize(true) fills in weekDay, which indexes ed_weekday_list.
	 */
	public static String date(String date, boolean weekdayDisplay) {
		String[] tmp = date.split("\\-");
		String[] months = Sys.instance.strArray(R.array.ed_month_list);
		
		try {
			if (tmp.length == 2) {
				String month = months[Integer.valueOf(tmp[0]) - 1];
				int day = Integer.valueOf(tmp[1]);				
				date = String.format(Sys.instance.str(R.string.ed_display_mmdd_format), month, day);									
			}else if (tmp.length == 3){
				int year = Integer.valueOf(tmp[0]);
				int month = Integer.valueOf(tmp[1]) - 1;
				String cmonth = months[month];
				int day = Integer.valueOf(tmp[2]);				
				if (weekdayDisplay) {				
					Time time = new Time();
					time.set(day, month, year);
					time.normalize(true);
					String[] weekdays = Sys.instance.strArray(R.array.ed_weekday_list);
					date = String.format(Sys.instance.str(R.string.ed_display_yymmddwd_format), year, cmonth, day, weekdays[time.weekDay]);
				}else {
					date = String.format(Sys.instance.str(R.string.ed_display_yymmdd_format), year, cmonth, day);
				}
			}else {
				date = "";
			}
		} catch (NumberFormatException ne){
			date = "";
		}	
		return date;
	}
	
	public static String fulltime(Time time) {		
		// Time.month is 0-based, so one is added to match the 1-based month date expects; the
		// weekday is always shown.
		String sdate = date(time.year + "-" + (time.month + 1) + "-" + time.monthDay, true);
		sdate = String.format(Sys.instance.str(R.string.ed_display_fulltime_format),
				sdate, time.hour, time.minute);		
		return sdate;
	}		
	
	/**
	 * Replaces each plan block in content with a prefix string and one reader cmd tag per entry,
	 * and loops until BookTools.subString finds no more blocks. substring(6) drops the six
	 * characters of "<plan>", entries are separated by ";", and the piece after the last ";" is
	 * ignored. An entry "gen.3-5" is labelled with the reference for curr_key.gen.3 without the
	 * translation name, plus "~" and the chapter format of 5, and its index becomes "gen.3.1"; an
	 * entry "gen" gets the index "gen.1.1".
	 */
	public static String plan(String curr_key, String content) {
		String plan = null;
		while (true) {
			String x = BookTools.subString(content, "<plan>", "</plan>", true);
			if (x == null) break;
			String[] planlist = x.substring(6).split(";");
			plan = Sys.instance.str(R.string.ed_plan_user_prefix_content);
			for (int i = 0; i < planlist.length - 1; i++) {
				String[] z = planlist[i].split("-");
				String desc = bible(curr_key + "." + z[0], false);
				if (z.length == 2) {
					try {
						desc += "~" + String.format(Sys.instance.str(R.string.ed_display_chapter_format), Integer.parseInt(z[1]));
					}catch (NumberFormatException e) {
						// skip and continue even if improper entry
					}
				}
				String index = planlist[i];
				if (index.contains("-")) index = index.split("-")[0];
				if (index.contains(".")) 
					index = index + ".1";
				else 
					index = index + ".1.1";
				String cmd = "<cmd index=\"" + index + "\" type=\"reader\" text=\"" + desc + "\" src=\"bible\"/>\n";
				plan += cmd;
			}		
			content = content.replace(x, plan);
		}
		return content;
	}
	
	/**
	 * Expands plan blocks as plan does, but each entry becomes its label followed by "<br/>". A
	 * second loop then removes every remaining tag: a cmd tag becomes its text attribute, a br tag
	 * a newline and any other tag nothing. Runs of newlines are collapsed to one, leaving plain
	 * text.
	 */
	public static String schedulePlan(String curr_key, String content) {
		String plan = "";
		while (true) {
			String x = BookTools.subString(content, "<plan>", "</plan>", true);
			if (x == null) break;
			String[] planlist = x.substring(6).split(";");
			plan = "";
			for (int i = 0; i < planlist.length - 1; i++) {
				String[] z = planlist[i].split("-");
				String desc = bible(curr_key + "." + z[0], false);
				if (z.length == 2) {
					try {
						desc += "~" + String.format(Sys.instance.str(R.string.ed_display_chapter_format), Integer.parseInt(z[1]));
					}catch (NumberFormatException e) {
						// skip and continue even if improper entry
					}
				}
				String index = planlist[i];
				if (index.contains("-")) index = index.split("-")[0];
				if (index.contains(".")) 
					index = index + ".1";
				else 
					index = index + ".1.1";						
				plan += desc + "<br/>";
			}		
			content = content.replace(x, plan);
		}
		while (true) {
			String x = BookTools.subString(content, "<", ">", true);
			if (x == null) break;
			String y = ""; 
			if (x.startsWith("<cmd")) {
				y = BookTools.subString(x, "text=\"", "\"", false);
				if (y == null) y = "";
			}else {
				if (x.toLowerCase().startsWith("<br"))
					y = "\n";
			}
			content = content.replace(x, y).replaceAll("\\n+", "\n");			
		}		
		return content;

	}

}
