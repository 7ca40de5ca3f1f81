/*
 * Models one action region parsed from a cmd tag: type, index, source and a character range in the
 * rendered text. getActionString wraps the tag text in markup chosen by type and stores its
 * rendered form plus an equally long run of invisible characters, and hideActionString swaps
 * between those two in a SpannableStringBuilder. addAdjustment moves the range as characters are
 * inserted, and range tests a position against it.
 */
package com.fennoria.BibleReader.Common.DataType;

import android.graphics.Color;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;

import com.fennoria.BibleReader.Common.View.SupermarkSpan;

import java.util.List;

public class ActionObject {// <cmd type="popup" text="..." />
	/**
	 * range compares only the low 16 bits of viewType, so HEAD_CONTENT masks to 2 like CONTENT;
	 * head() tells them apart.
	 */
	public final static int CONTENT_MASK = 0x0ffff;
	public final static int HEAD_CONTENT = 0x10002;
	public final static int POP_UP = 0;
	public final static int MAP = 1;
	public final static int DICTIONARY = 2;
	public final static int SELECT = 3;
	public final static int ADJUST_INDEX = 4;
	public final static int STRONG = 5;
	public final static int READER = 6;
	public final static int NOTETEXT = 7;
	public final static int PRON = 8;
	public final static int AUDIO = 9;
	public final static int CONTENT = 2;
	public final static int TITLE = 1;

	public String index = null; // <cmd index="0-0-0-0">
	public String source = null; // <cmd src="...">
	private String showingText = null;
	private String hiddenText = null;
	private Object[] markSpans = null;
	public int type = POP_UP; // <cmd type="popup">
	public int offset;
	public int count;
	/**
	 * Shifts from addAdjustment, zeroed by clearAdjustment and added to offset and count to give
	 * the effective range.
	 */
	private int offset_adj;
	private int count_adj;
	public int viewType = CONTENT; // 0xffff - display location mask
									// 0x10000 - head content


	public ActionObject() {
	}
	
	public ActionObject(int offset) {
		this.offset = offset;
	}

	public ActionObject(String index, int offset, int count, String source,
			int type, int viewType) {
		this.index = index;
		this.offset = offset;
		this.count = count;
		this.source = source;
		this.type = type;
		this.viewType = viewType;
		clearAdjustment();
	}
	
	public void clearAdjustment()
	{
		offset_adj = 0;
		count_adj = 0;
	}

	/**
	 * A position at or before the current start shifts the range right by one; one strictly inside
	 * lengthens it by one; the first at or past the end stops the loop. Example: offset 5, count
	 * 3, positions [2, 7, 20]: 2 makes the start 6, 7 lies inside 6..9 so the count becomes 4, and
	 * 20 is past 10. Shifts add up until clearAdjustment.
	 */
	public void addAdjustment(List<Integer> adjustments) {
		for (Integer adjust : adjustments) {
			int start = offset + offset_adj;
			if (adjust <= start)
				offset_adj++;
			else {
				start += (count + count_adj);
				if (adjust >= start)
					break;
				else
					count_adj++;
			}
		}
	}
	
	public int getFullOffset()
	{
		return offset + offset_adj;
	}
	
	public int getFullCount()
	{
		return count + count_adj;
	}

	/***
	 * <cmd type="popup" text="...">
	 * 
	 * @param typeStr
	 */
	public boolean setActionType(String typeStr) {
		// Case and surrounding spaces are ignored. typeStr must not be null, and an unknown string
		// returns false and leaves type unchanged.
		typeStr = typeStr.toLowerCase().trim();
		if (typeStr.equals("popup")) {
			type = POP_UP;
			return true;
		} else if (typeStr.equals("map")) {
			type = MAP;
			return true;
		} else if (typeStr.equals("strong")) {
			type = STRONG;
			return true;
		} else if (typeStr.equals("dict")) {
			type = DICTIONARY;
			return true;
		} else if (typeStr.equals("pron")) {
			type = PRON;
			return true;
		} else if (typeStr.equals("reader")) {
			type = READER;
			return true;
		} else if (typeStr.equals("audio")) {
			type = AUDIO;
			return true;
		}
		return false;
	}

	public void setSource(String src) {
		source = src;
	}

	/**
	 * Both ends are inclusive: offset 4 and count 3 match positions 4 through 7.
	 */
	public boolean range(int contentType, int value) {
		int start = getFullOffset();
		int end = start + getFullCount();
		if (contentType != (viewType & CONTENT_MASK) || value < start
				|| value > end)
			return false;
		return true;
	}
	
	public boolean head()
	{
		return viewType == HEAD_CONTENT;
	}
	
	public String getActionString(String text)
	{
		// Null text returns one invisible character and keeps the stored texts.
		if (text == null)
			return getInvisibleText();
		
		// Keep newline text in actionString
		showingText = Html.fromHtml(text).toString();
		
		// One placeholder is added per character of the rendered text, and it replaces any earlier
		// hiddenText.
		hiddenText = null;
		for (int k = 0; k < showingText.length(); k++)
		{
			if (hiddenText == null)
				hiddenText = "\u2062";
			else
				hiddenText += "\u2062";
		}
		return getActionStringPrefix() + text + getActionStringSuffix();
	}
	
	/**
	 * Also sets markSpans for POP_UP, STRONG and PRON; other types keep earlier markSpans.
	 */
	private String getActionStringPrefix()
	{
		switch(type)
		{
		case POP_UP:
			markSpans = new Object[] { new ForegroundColorSpan(Color.RED) };
			return "<font color=\"red\">";
        case DICTIONARY:
        	return "<font color=\"grey\">";
		case STRONG:
			markSpans = new Object[] { new ForegroundColorSpan(Color.GRAY), new SupermarkSpan() };
			return "<font color=\"grey\">";
		case NOTETEXT:
			return "";
		case PRON:
			markSpans = new Object[] { new ForegroundColorSpan(0xff008000), new SupermarkSpan() };
			return "";
		case READER:
			return "<font color=\"red\">";
		case AUDIO:
			return "<imgres res=\"audio\">";
		}
		return "";
	}
	
	private String getActionStringSuffix()
	{
		switch(type)
		{
		case POP_UP:
		case DICTIONARY:
		case STRONG:
		case READER:
			return "</font>";
		case PRON:
			return "";
		case AUDIO:
			return "</imgres>";
	
		}
		return "";		
	}
	
	/**
	 * Hiding removes markSpans and every ForegroundColorSpan overlapping the range, even other
	 * actions' spans, then writes hiddenText, which has one character per character of
	 * showingText. Showing restores showingText and reattaches markSpans; in night mode a new span
	 * with the adjusted colour is attached in place of the stored colour span.
	 */
	public void hideActionString(SpannableStringBuilder builder, boolean hide, boolean isNightMode)
	{
		if (builder == null || showingText == null)
			return;
			
		int start = offset + offset_adj;
		int end = start + count + count_adj;
		if (hide)
		{	
			if (markSpans != null)
			{
				for(Object o : markSpans)
				{
					builder.removeSpan(o);			
				}
			}
			
			Object[] spans = builder.getSpans(start, end, ForegroundColorSpan.class);
			if (spans != null)
			{
				for(Object o : spans)
				{
					builder.removeSpan(o);			
				}
			}
			builder.replace(start, end, hiddenText);
		}
		else
		{
			builder.replace(start, end, showingText);
			if (markSpans != null)
			{
				for(Object o : markSpans)
				{
					if (o instanceof ForegroundColorSpan)
						if (isNightMode)
						{
							int org = ((ForegroundColorSpan) o).getForegroundColor();
							o = new ForegroundColorSpan(com.fennoria.BibleReader.Common.Tools.Html.adjustColorWithNightMode(org, isNightMode));
						}
					builder.setSpan(o, start, end, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
				}
			}
		}    					
	}
	
	public static String getInvisibleText()
	{
		return "\u2062";
	}
}
