/*
 * Collects one chapter's verses as VerseRawData in insertion order, filled by put or getDummyArray
 * and read by size and get, which need rawdata to exist first. Each entry's content gets two
 * invisible characters and a direction mark: right-to-left when the bundle's rightAlignment is set
 * at construction, left-to-right otherwise.
 */
package com.fennoria.BibleReader.Common.DataType;

import java.util.ArrayList;

public class ChapterBundle {
	private ArrayList<VerseRawData> rawdata;
	private String verseStr = "int verse[]={";
	private String versetoStr = "int verseto[]={";
	private String titleStr = "NSString *title[]={";
	private String contentStr = "NSString *content[]={";
	private String eopStr = "BOOL eop[]={";

	public String translation;
	public String book;
	public int chapter;
	public boolean rightAlignment;

	public ChapterBundle(String translation, String book, int chapter) {
		this.translation = translation;
		this.book = book;
		this.chapter = chapter;
	}

	public ChapterBundle[] getDummyArray(int chapterCount, String title) {
		ChapterBundle[] dummyChapter = { this };

		// Only when empty, adds one shared entry per chapter from chapter to chapterCount
		// inclusive, with title as content. For example, chapter 3 with a count of 5 gives 3
		// entries.
		if (rawdata == null) {
			VerseRawData data = new VerseRawData(1, 1, null, title, true);
			rawdata = new ArrayList<ChapterBundle.VerseRawData>();
			for (int k = chapter; k <= chapterCount; k++)
				rawdata.add(data);
		}

		return dummyChapter;
	}

	public void put(int verse, int verseto, String title, String content,
			boolean eop, boolean rightAlignment) {
		// Set before building the entry, whose constructor reads it.
		this.rightAlignment = rightAlignment;
		if (rawdata == null)
			rawdata = new ArrayList<VerseRawData>();
		rawdata.add(new VerseRawData(verse, verseto, title, content, eop));
	}

	public int size() {
		return rawdata.size();
	}

	public VerseRawData get(int idx) {
		return rawdata.get(idx);
	}

	public void complete() {

	}

	public class VerseRawData {
		public int verse;
		public int verseto;
		public String title;
		public String content;
		public boolean EOP;

		public VerseRawData(int verse, int verseto, String title,
				String content, boolean EOP) {
			this.verse = verse;
			this.verseto = verseto;
			this.title = title;
			this.content = content
					+ (rightAlignment ? ActionObject.getInvisibleText() + ActionObject.getInvisibleText()+"\u200f"
											: ActionObject.getInvisibleText() + ActionObject.getInvisibleText()+"\u200e");
			this.EOP = EOP;
		}
	}
}
