/*
 * Splits one verse's marked-up text into display sections (VerseBundle objects) for a paragraph
 * and records where each verse begins. add consumes the text piece by piece. A leading <ls
 * level=.../> tag opens a tabbed section. Plain text starts a new left-margin section when there
 * is no section or the last one is closed; otherwise it is appended to the open last section. Each
 * helper returns the unconsumed rest or null, and the loop stops on null or a blank rest. offsets
 * collects, per verse, the section and character offset where that verse starts.
 */
package com.fennoria.BibleReader.Common.DataType;

import com.fennoria.BibleReader.Common.Tools.BookTools;

import java.util.ArrayList;

public class ParagraphBundle {

	/**
	 * Sections in display order; only the last one is ever appended to.
	 */
	public ArrayList<VerseBundle> paragraph;
	public String title = null;
	/**
	 * Passed into every new section, where it controls indent and index formatting.
	 */
	public boolean rightAlignment = false;
	public ArrayList<VerseOffset> offsets = new ArrayList<VerseOffset>();

	public String bookId;
	/**
	 * True only while the first piece of an add call is placed, so a verse range gets its offsets
	 * and index once even when its text spans several sections.
	 */
	private boolean needIndex = true;

	public ParagraphBundle(String bookId) {
		paragraph = new ArrayList<VerseBundle>();
		this.bookId = bookId;
	}

	public void add(int verse, String content, String title) {
		add(verse, verse, content, title);
	}

	/**
	 * Example on an empty bundle: "abc<ls level=\"1\"/>def<le/>" first gives an indented
	 * left-margin section "abc" with an offset entry at 0. The rest then gives a T1 section,
	 * closed by <le/>, with no index and no title. If verseto < verse, no offset entries are made.
	 */
	public void add(int verse, int verseto, String content, String title) {

		String processedContent;

		needIndex = true;
		processedContent = content;

		while (processedContent != null) {

			if (processedContent.trim().equals("")) {
				break;
			}

			// A level tag always opens a new tabbed section, whether or not the last one is
			// closed; title and index go only to the first piece.
			if (processedContent.startsWith("<ls level=\"1\"/>")) {

				processedContent = createTabbedContent(verse, verseto,
						processedContent, title, needIndex,
						VerseBundle.TAB_STYLE_T1);
				needIndex = false;
				title = null;
				continue;
			}

			if (processedContent.startsWith("<ls level=\"2\"/>")) {
				processedContent = createTabbedContent(verse, verseto,
						processedContent, title, needIndex,
						VerseBundle.TAB_STYLE_T2);
				needIndex = false;
				title = null;
				continue;
			}

			if (processedContent.startsWith("<ls level=\"3\"/>")) {
				processedContent = createTabbedContent(verse, verseto,
						processedContent, title, needIndex,
						VerseBundle.TAB_STYLE_T3);
				needIndex = false;
				title = null;
				continue;
			}

			if (processedContent.startsWith("<ls level=\"e\"/>")) {
				processedContent = createTabbedContent(verse, verseto,
						processedContent, title, needIndex,
						VerseBundle.TAB_STYLE_E);
				needIndex = false;
				title = null;
				continue;
			}

			if (processedContent.startsWith("<ls level=\"r\"/>")) {
				processedContent = createTabbedContent(verse, verseto,
						processedContent, title, needIndex,
						VerseBundle.TAB_STYLE_R);
				needIndex = false;
				title = null;
				continue;
			}

			// No open section to extend, so plain text starts a new left-margin section.
			if (paragraph.size() == 0
					|| paragraph.get(paragraph.size() - 1).closed) {
				processedContent = createUnTabbedContent(verse, verseto,
						processedContent, title, needIndex);
			} else {
				// The verse starts partway into the open section, so its offset is that section's
				// current content length.
				if (needIndex) {
					addVerseOffset(verse, verseto,
							paragraph.get(paragraph.size() - 1).contentLen,
							paragraph.size() - 1);
				}
				processedContent = appendAllTabbedContent(verse, verseto,
						processedContent, title);
			}

			// Later pieces of the same text belong to the verse already indexed and titled.
			needIndex = false;
			title = null;
		}

	}

	/**
	 * Takes the text up to the next <ls tag, or all of it, as a TAB_STYLE_LM section and returns
	 * the text from that tag on, or null. Only the paragraph's first section gets the leading
	 * indent.
	 */
	private String createUnTabbedContent(int verse, int verseto,
			String content, String title, boolean needIndex) {

		String remainingContent;
		VerseBundle section;
		int end;

		remainingContent = null;

		end = content.indexOf("<ls ");
		if (end == -1) {
			end = content.length();
		}

		section = new VerseBundle(bookId, verse, verseto,
				content.substring(0, end), title,
				VerseBundle.TAB_STYLE_LM, needIndex, rightAlignment);

		if (paragraph.size() == 0) {
			section.setIndent();
		}

		paragraph.add(section);

		if (needIndex) {
			addVerseOffset(verse, verseto, 0, paragraph.size() - 1);
		}

		if (end < content.length()) {
			remainingContent = content.substring(end);
		} else {
			remainingContent = null;
		}

		return remainingContent;

	}

	/**
	 * Prefers the end tag of the same level and falls back to a bare <le/>. A tag found at
	 * position 0 does not count as an end. With no end tag the section stays open for later
	 * appends.
	 */
	private String createTabbedContent(int verse, int verseto, String content, 
			String title, boolean needIndex, int indexTabStyle) {

		String purgedContent;
		String remainingContent;
		String directionMarks = null;
		VerseBundle section;
		String start = null;
		String end = null;

		switch (indexTabStyle) {
		case VerseBundle.TAB_STYLE_T1:
			start = "<ls level=\"1\"/>";
			if (content.indexOf("<le level=\"1\"/>") > 0) {
				end = "<le level=\"1\"/>";
			}
			break;
		case VerseBundle.TAB_STYLE_T2:
			start = "<ls level=\"2\"/>";
			if (content.indexOf("<le level=\"2\"/>") > 0) {
				end = "<le level=\"2\"/>";
			}
			break;
		case VerseBundle.TAB_STYLE_T3:
			start = "<ls level=\"3\"/>";
			if (content.indexOf("<le level=\"3\"/>") > 0) {
				end = "<le level=\"3\"/>";
			}
			break;
		case VerseBundle.TAB_STYLE_E:
			start = "<ls level=\"e\"/>";
			if (content.indexOf("<le level=\"e\"/>") > 0) {
				end = "<le level=\"e\"/>";
			}
			break;
		case VerseBundle.TAB_STYLE_R:
			start = "<ls level=\"r\"/>";
			if (content.indexOf("<le level=\"r\"/>") > 0) {
				end = "<le level=\"r\"/>";
			}
			break;
		}

		if (end == null) {
			if (content.indexOf("<le/>") <= 0) {
				end = null;
			} else {
				end = "<le/>";
			}
		}

		purgedContent = BookTools.subString(content, start, end,
					true);

		// The length of the first extraction marks where the unconsumed rest begins.
		if (purgedContent.length() >= content.length()) {
			remainingContent = null;
		} else {
			remainingContent = content.substring(purgedContent.length());
		}

		// a trailing direction mark sequence stays with this section
		if (remainingContent != null) {
			// Only an exact match is absorbed. Otherwise these three format characters would
			// survive trim() in add and become a section of their own.
			if (remainingContent.equals("\u2062\u2062\u200e")) {
				directionMarks = remainingContent;
				remainingContent = null;
			} else if (remainingContent.equals("\u2062\u2062\u200f")) {
				directionMarks = remainingContent;
				remainingContent = null;
			}
		}

		// get whole outtagged content
		purgedContent = BookTools.subString(content, null, end,
				false);

		if (directionMarks != null) {
			purgedContent += directionMarks;
		}

		section = new VerseBundle(bookId, verse, verseto, purgedContent, title,
				indexTabStyle, needIndex, rightAlignment);

		// A section is closed only when an end tag was found, which forces the next plain text
		// into a new section.
		if (end != null) {
			section.closed = true;
		}
		paragraph.add(section);

		if (needIndex) {
			addVerseOffset(verse, verseto, 0, paragraph.size() - 1);
		}

		return remainingContent;

	}

	/**
	 * Extends the open last section with this text. The end marker follows that section's style.
	 * For a left-margin section it is the next <ls tag instead, so the append stops before a
	 * tabbed section and add starts that section on the next pass.
	 */
	private String appendAllTabbedContent(int verse, int verseto, String content, 
			String title) {

		String purgedContent;
		String remainingContent;
		String directionMarks = null;
		String end = null;
		VerseBundle lastSection;

		lastSection = paragraph.get(paragraph.size() - 1);

		switch (lastSection.indexTabStyle) {
		case VerseBundle.TAB_STYLE_T1:

			if (content.indexOf("<le level=\"1\"/>") > 0) {
				end = "<le level=\"1\"/>";
			}
			break;
		case VerseBundle.TAB_STYLE_T2:

			if (content.indexOf("<le level=\"2\"/>") > 0) {
				end = "<le level=\"2\"/>";
			}
			break;
		case VerseBundle.TAB_STYLE_T3:

			if (content.indexOf("<le level=\"3\"/>") > 0) {
				end = "<le level=\"3\"/>";
			}
			break;
		case VerseBundle.TAB_STYLE_E:

			if (content.indexOf("<le level=\"e\"/>") > 0) {
				end = "<le level=\"e\"/>";
			}
			break;
		case VerseBundle.TAB_STYLE_R:

			if (content.indexOf("<le level=\"r\"/>") > 0) {
				end = "<le level=\"r\"/>";
			}
			break;

		} // switch

		if (lastSection.indexTabStyle == VerseBundle.TAB_STYLE_LM) {
			if (content.indexOf("<ls") > 0) {
				end = "<ls";
			} else {
				end = null;
			}
		}

		if (end == null) {
			if (content.indexOf("<le/>") <= 0) {
				end = null;
			} else {
				end = "<le/>";
			}
		}

		// Get only tabbed content
		purgedContent = BookTools.subString(content, null,
				end, lastSection.indexTabStyle != VerseBundle.TAB_STYLE_LM);

		if (purgedContent.length() >= content.length()) {
			remainingContent = null;
		} else {
			remainingContent = content.substring(purgedContent.length());
		}

		// a trailing direction mark sequence stays with this section
		if (remainingContent != null) {
			if (remainingContent.equals("\u2062\u2062\u200e")) {
				directionMarks = remainingContent;
				remainingContent = null;
			} else if (remainingContent.equals("\u2062\u2062\u200f")) {
				directionMarks = remainingContent;
				remainingContent = null;
			}
		}

		// get whole outtagged content
		purgedContent = BookTools.subString(content, null, end,
				false);

		if (directionMarks != null) {
			purgedContent += directionMarks;
		}

		lastSection.append(verse, verseto, title, purgedContent);

		// Closing here makes the next plain text start a new section.
		if (end != null) {
			lastSection.closed = true;
		}

		return remainingContent;

	}

	/**
	 * Releases every section's content and sets paragraph to null, so add cannot be called
	 * afterwards.
	 */
	public void destroy() {
		for (VerseBundle vb : paragraph) {
			vb.destroy();
		}
		paragraph = null;
	}

	/**
	 * Adds one entry per verse from verse to verseto inclusive, all at the same offset and
	 * pointing at the last section. For example, verses 4 to 6 at offset 30 give three entries
	 * with offset 30. Nothing is added when verse > verseto.
	 */
	public void addVerseOffset(int verse, int verseto, int offset,
			int sectorIndex) {

		VerseOffset verseOffset;

		while (verse <= verseto) {
			verseOffset = new VerseOffset(verse, offset, paragraph.size() - 1);
			offsets.add(verseOffset);
			verse++;
		}
	}

	/**
	 * Start position of one verse: the index of the section (sector) and the character offset
	 * inside it.
	 */
	public class VerseOffset {
		public int offset;
		public int sector;
		public int verse;
		public int compose = 0;
		public int vertical = 0;

		public VerseOffset(int verse, int offset, int sector) {
			this.verse = verse;
			this.offset = offset;
			this.sector = sector;
		}
	}

}
