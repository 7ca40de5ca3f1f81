/*
 * Parses catalog XML text into ListBundle entries. Each Item element becomes one entry, and the
 * text of its child elements goes into the matching fields. parseXML walks the document and hands
 * each Item to the recursive parseListBundle, which reads up to the end tag of the element it was
 * called for.
 */
package com.fennoria.BibleReader.Storage;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class ListTools {
	public static ArrayList<ListBundle> parseXML(ArrayList<ListBundle> list, String xml) throws NoSuchFieldException, XmlPullParserException, IOException { 
		XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
		factory.setNamespaceAware(true);
		XmlPullParser xpp = factory.newPullParser();
		xpp.setInput(new StringReader(xml));
		int eventType;
		
		// A given list is cleared and refilled and returned as the same object; null gets a new
		// list.
		if (list == null) {
			list = new ArrayList<ListBundle>();
		} else {
			list.clear();
		}

		while (true) {
			eventType= xpp.next();
			
	        if (eventType == XmlPullParser.START_TAG) {
				String job = xpp.getName();
				// Only Item start tags, matched case-sensitively, begin an entry, and entries
				// lacking type, target or pkg are dropped.
				if (job.equals("Item")) {
					ListBundle item = parseListBundle(xpp, new ListBundle());
					if (item.isInfoValid()) {
						list.add(item);
					}
				}
			}

			if (eventType == XmlPullParser.END_DOCUMENT) {
				break;
			}
		}

		return list;
	}
	
	/**
	 * Each call assigns the last text seen to the field named by the end tag it stops at. E.g.
	 * after <Item>, <name>A</name> gets a nested call that reads A, sets name and returns; the
	 * outer call then meets </Item>, which names no field.
	 */
	private static ListBundle parseListBundle(XmlPullParser xpp, ListBundle parent) throws NoSuchFieldException, XmlPullParserException, IOException { 
		int eventType = xpp.next();
		String value = null;
		
		while ( eventType != XmlPullParser.END_DOCUMENT ) {
			if (eventType == XmlPullParser.START_TAG) {
				// A self-closing tag such as <x/> sets no field; its end tag is skipped.
				if (xpp.isEmptyElementTag()) {
					xpp.next();
				} else {
					parent = parseListBundle(xpp, parent);
				}
			}

			if (eventType == XmlPullParser.END_TAG) {
				String job = xpp.getName();
				try {
					if (job.equals("type")) {
						parent.type = value;
					} else if (job.equals("name")) {
						parent.name = value;
					} else if (job.equals("intro")) {
						parent.introduction = value;
					}else if (job.equals("description")) {
						parent.description = value;
					} else if (job.equals("minapk")) {
						// Missing or non-numeric numbers keep their defaults, because
						// NumberFormatException is swallowed.
						parent.minapk = Integer.parseInt(value);
					} else if (job.equals("version")) {
						parent.version = Long.parseLong(value);			
					} else if (job.equals("price")) {
						parent.price = value;
					} else if (job.equals("package")) {
						parent.pkg = value;
					} else if (job.equals("picture")) {
						parent.picture = value;
					} else if (job.equals("target")) {
						parent.target = value;
					} else if (job.equals("size")) {
						parent.size = value;
					}
				} catch (NumberFormatException e) {}
				
				return parent;
			}

			if (eventType == XmlPullParser.TEXT && !xpp.isWhitespace()) {
				// A literal backslash-n in the text becomes a real line break.
				value = xpp.getText().replace("\\n", "\n");
			}

			eventType = xpp.next();
		} 		
		
		return parent;		
	}
}
