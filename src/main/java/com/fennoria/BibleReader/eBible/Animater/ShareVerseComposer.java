package com.fennoria.BibleReader.eBible.Animater;

import com.fennoria.BibleReader.System.DisplayText;
import com.fennoria.BibleReader.eBible.Server.ActionServer;

import java.util.List;

/**
 * Share verse composer
 * Description :
 * 		For the composer of BibleContent in the format of "contents...\n\n(Book Chapter:Verse[,Verse,Verse])\n"
 * 		And return the result as plain text
 */
public class ShareVerseComposer {

	private ActionServer as;
	public ShareVerseComposer(ActionServer action) {
		as = action;
	}

	/**
	 * Set by compose; composeLastKey returns an empty string when compose was never called.
	 */
	private String lastKey;
	public String composeLastKey() {
		if(lastKey == null) return "";
		return compose(lastKey);
	}
	
	/*
	 * Single Share
	 * 
	 * Expected format -
	 *  [content]\n\n
	 *  (Book Chapter:Verse)\n
	 */
	public String compose(String key) {
		lastKey = key;
		// Gives "content\n\n(reference)\n"; a null draft content is concatenated as the text
		// "null".
		return 
			as.getDraftContent(key) + "\n\n" +
			"(" + DisplayText.singleVerse(key) + ")\n";
	}
	
	/*
	 * Composing together for HighLight
	 * 
	 * Expected format -
	 *  \n[content]\n\n
	 *  [content]\n\n
	 *  ...
	 *  (Book Chapter:Verse, Chapter:Verse)\n
	 */
	public String composeHighlight(List<String> keys) {		
		// Leading newline per the format above; with an empty list the result is "\n(" +
		// multiVerses of no keys + ")\n".
		String bibleContent = "\n";
		for(String key : keys) {
			bibleContent += as.getDraftContent(key) + "\n\n";
		}
		return bibleContent += "(" + DisplayText.multiVerses(keys.toArray(new String[0])) + ")\n";
	}
}
