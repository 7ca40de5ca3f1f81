/*
 * Builds HTML pages for introduction resources from entries in an attached index database and text
 * blocks read from encrypted part files. Each public gen method first calls prepareTemplates,
 * which caches four templates per id: the titles page, the content page, one title row and one
 * content section. These come from the database's template rows or from the built-in defaults. The
 * load methods then query the database, fetch each entry's text through getXZipContent, wrap it in
 * the row or section template and substitute the $$_index and $$_title variables. The database
 * field must be assigned and opened before use, since type() and every load path dereference it.
 */
package com.fennoria.BibleReader.DataEngine.Intro;

import android.database.Cursor;

import com.fennoria.BibleReader.Common.Tools.BookTools;
import com.fennoria.BibleReader.Common.Tools.XZipConnector;
import com.fennoria.BibleReader.System.BaseInfo;
import com.fennoria.BibleReader.System.PathDefs;
import com.fennoria.BibleReader.System.Sys;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;

public class BasicIntroManager {
	public IntroDatabase database;
	/**
	 * Per-id template caches. prepareTemplates always stores all four for an id together, so later
	 * calls for that id skip the template query.
	 */
	private Map<String, String> mTitlesTemplates = new HashMap<String, String>();
	private Map<String, String> mContentTemplates = new HashMap<String, String>();
	private Map<String, String> mRowsTemplates = new HashMap<String, String>();
	private Map<String, String> mSectionsTemplates = new HashMap<String, String>();
	
	private static final String DEFAULT_TITLES_TEMPLATE = "<!DOCTYPE html><meta charset=\"utf-8\"/><target/></html>";
	private static final String DEFAULT_CONTENT_TEMPLATE = "<!DOCTYPE html><meta charset=\"utf-8\"/><target/></html>";
	private static final String DEFAULT_ROWS_TEMPLATE = "<target/><br/>";
	private static final String DEFAULT_SECTIONS_TEMPLATE = "<hr/>";
	
	private static final String TITLE_ROW_BASIC_FORMAT = "<a href=\"%s/title/%s\">%s</a>";

	/**
	 * Marks where generated content goes in a template; String.replace substitutes every
	 * occurrence.
	 */
	protected static final String TARGET_TAG = "<target/>";
	private static final String VARS_OPEN = "(";
	private static final String VARS_CLOSE = ")";
	private static final String VARS_SEPARATOR = ",";
	/**
	 * A bare variable is replaced by its value; a form like $$_title(prefix,suffix) puts the value
	 * in place of the first comma (see _applyVariable).
	 */
	private static final String TITLE_VARS = "$$_title";
	private static final String INDEX_VARS = "$$_index";
	
	public String type() {
		return database.type();
	}
	
	public String getBasePath() {
		return getBasePath(null);
	}
	
	/**
	 * Maps the resource type to its storage folder for the id. Returns null when no info has been
	 * added or the type is none of the three known kinds, and content loading then yields empty
	 * strings.
	 */
	public String getBasePath(String id) {
		String r = null;
		String type = type();
		
		if(type != null) {			
			if(type.equals(BaseInfo.PEOPLES)) { //获取 intro 路径
				r = PathDefs.getPeoplesPath(id, false, false);
			} else if(type.equals(BaseInfo.BOOKS_INTRO)) { //获取 intro 路径
				r = PathDefs.getBooksIntroPath(id, false, false);
			} else if(type.equals(BaseInfo.MISC)) {
				r = PathDefs.getMiscellaneousPath(id, false, false);
			}
		}
		
		return r;
	}
	
	public String genTitlesHtml(String id) {
		prepareTemplates(id);
		String template = mTitlesTemplates.get(id);
		if(template == null) { 
			template = TARGET_TAG;
		}
		
		String div = loadTitlesHtml(id);
		String content = template.replace(TARGET_TAG, div);
		return content;
	}
	
	public String genContentHtml(String id, String title) {
		prepareTemplates(id);
		String template = mContentTemplates.get(id);
		if(template == null) {
			template = TARGET_TAG;
		}
		String div = loadContentHtml(id, title);
		String content = template.replace(TARGET_TAG, div);
		return content;
	}
	
	/**
	 * Renders every section of one part, each wrapped in the section template, instead of only the
	 * first matching entry.
	 */
	public String genContentHtml(String id, String title, int part) {
		prepareTemplates(id);
		String template = mContentTemplates.get(id);
		if(template == null) {
			template = TARGET_TAG;
		}
		String div = loadContentHtml(id, title, part);
		String content = template.replace(TARGET_TAG, div);
		return content;
	}
	
	/**
	 * An index of 0 or less becomes empty. A null title or one starting with '!' (the template-row
	 * marker) is blanked, so variables referring to it vanish.
	 */
	private String _applyVariablesInHtml(String html, int index, String title) {
		html = _applyVariable(INDEX_VARS, index > 0 ? String.valueOf(index) : "", html);
		html = _applyVariable(TITLE_VARS, title == null || title.startsWith("!") ? "" : title, html);
		return html;
	}
	
	/**
	 * Repeatedly takes the last var( … ) span, handled as running from var( through its closing
	 * parenthesis, and replaces it until none remain.
	 */
	private String _applyVariable(String var, String value, String html) {
		String varOpen = var + VARS_OPEN;
		String varClose = VARS_CLOSE;
		
		while(true) {
			String subs = BookTools.subStringFromLast(html, varOpen, varClose, true);
			if(subs == null) {
				break;
			}
			
			// 对 value 进行处理
			String replacement = value;
			// With value "3" and subs "$$_index(No. ,:)", the inner "No. ,:)" becomes "No. 3:)"
			// and the trailing ")" is cut, giving "No. 3:". Without a comma, "$$_index(.)" gives
			// "3.". An empty value removes the whole span.
			if(value.length() > 0) {
				// quoteReplacement keeps any $ or backslash in the value literal for replaceFirst.
				replacement = subs.contains(VARS_SEPARATOR) ? subs.substring(varOpen.length()).replaceFirst(VARS_SEPARATOR, Matcher.quoteReplacement(value)) : value + subs.substring(varOpen.length());
				replacement = replacement.substring(0, replacement.length() - varClose.length());
			}
			
			html = html.replace(subs, replacement);
		}
		
		// Bare occurrences are substituted only after every bracketed form is gone, so they cannot
		// consume the var( prefix.
		html = html.replace(var, value);
		return html;
	}
	
	/**
	 * Emits one link row per shown entry. Empty titles are skipped without advancing the index, so
	 * the visible rows are numbered 1, 2, 3. The rows template is read unchecked, so
	 * prepareTemplates must have run for this id.
	 */
	private String loadTitlesHtml(String id) {
		String content = "";
		Cursor c = database.getTitles(id);
		if(c == null) {
			return content;
		}
		
		String title;
		String row_format;
		String row_content;
		int index = 0;
		
		while(c.moveToNext()) {
			title = c.getString(IntroDatabase.COL_TITLE);
			if(title.length() == 0) {
				continue;
			}
			
			// For id gen and title Creation this gives <a href="gen/title/Creation">Creation</a>.
			row_format = String.format(TITLE_ROW_BASIC_FORMAT, id, title, title);
			row_content = mRowsTemplates.get(id).replace(TARGET_TAG, row_format);
			content += _applyVariablesInHtml(row_content, ++index, title);
		}
		
		c.close();
		return content;
	}
	
	/**
	 * The title is matched with SQL LIKE, so % and _ act as wildcards, and only the first matching
	 * row is read.
	 */
	private String loadContentHtml(String id, String title) {
		Cursor c = database.get(id, title);
		String template = mSectionsTemplates.get(id);		
		if(c == null) {
			return "";
		}
		
		String content = null;
		if(c.getCount() > 0) {
			// 目前只处理一个的情况
			c.moveToFirst();
			content = getXZipContent(id, c.getInt(IntroDatabase.COL_PART), c.getLong(IntroDatabase.COL_OFFSET), c.getLong(IntroDatabase.COL_COUNT));
		}
		
		c.close();
		if(content == null) {
			content = "";
		}
		
		// A template without the target tag is a separator and is ignored here, since there is
		// only one section.
		if(template != null && template.contains(TARGET_TAG)) {
			content = template.replace(TARGET_TAG, content); 
		}
		
		return _applyVariablesInHtml(content, 0, title);
	}
	
	public boolean hasContentHtml(String id, String title, int part) {
		Cursor c = database.get(id, title, part);
		boolean r = c != null && c.getCount() > 0 ? true : false; 
		if(c != null) {
			c.close();
		}
		return r;
	}
	
	/**
	 * Rows whose title starts with '!' are template rows and are skipped without counting, so
	 * sections are numbered 1, 2, 3 in cursor order.
	 */
	private String loadContentHtml(String id, String title, int part) {
		Cursor c = database.get(id, title, part);
		String template = mSectionsTemplates.get(id);
		if(c == null || template == null) {
			return "";
		}
		
		int index = 0;
		String v = null;
		String content = null;
		while(c.moveToNext()) {
			String vt = c.getString(0);
			if(vt != null && vt.startsWith("!")) {
				continue;
			}
			
			index ++;
			v = "";
			v += getXZipContent(id, c.getInt(IntroDatabase.COL_PART), c.getLong(IntroDatabase.COL_OFFSET), c.getLong(IntroDatabase.COL_COUNT));
			// a template without the target tag is used as a separator between sections
			content = content == null ? "" : template.contains(TARGET_TAG) ? content : content + template;
			v = template.contains(TARGET_TAG) ? template.replace(TARGET_TAG, v) : v;
			content += _applyVariablesInHtml(v, index, vt);
		}
		
		c.close();
		return content == null ? "" : content;
	}
	
	/**
	 * Reads the block at the given offset and length from the part file. For id GEN and part 3
	 * this is <base>/gen.03.intro, decrypted with a key derived from the resource's package name.
	 * Returns an empty string when the folder or package name is unknown.
	 */
	private String getXZipContent(String id, int part, long offset, long length) {
		String basePath = getBasePath(id);
		String packageName = database.packagename(id);
		if(basePath == null || packageName == null) {
			return "";
		}
		
		String path = basePath + String.format("/%s.%02d.intro", id.toLowerCase(), part);
		String key = Sys.instance.secret(packageName);
		return XZipConnector.getStringWithUnZipDecryption(path, key, offset, length);
	}
	
	/**
	 * Queries only when a template is missing from the cache. Each template is taken from the
	 * first row with its reserved title, otherwise from its default.
	 */
	private void prepareTemplates(String id) { 
		String titlesTemplate = mTitlesTemplates.get(id);
		String contentTemplate = mContentTemplates.get(id);
		String rowsTemplate = mRowsTemplates.get(id);
		String sectionsTemplate = mSectionsTemplates.get(id);
		
		if(contentTemplate == null  || contentTemplate == null || rowsTemplate == null || sectionsTemplate == null) {
			Cursor c = database.getTemplates(id);
			if(c != null && c.getCount() > 0) {
				String basePath = getBasePath(id);
				
				// A null base path ends the loop before any row is read, leaving every template at
				// its default.
				while(c.moveToNext() && basePath != null) {
					String t = c.getString(0);
					String key = Sys.instance.secret(database.packagename(id));
					int part = c.getInt(IntroDatabase.COL_PART);
					long offset = c.getLong(IntroDatabase.COL_OFFSET);
					long count = c.getLong(IntroDatabase.COL_COUNT);
					String path = basePath + String.format("/%s.%02d.intro", id.toLowerCase(), part);
					
					if(titlesTemplate == null && t.equals(IntroDatabase.TITLES_TEMPLATE)) {
						titlesTemplate = XZipConnector.getStringWithUnZipDecryption(path, key, offset, count);
					}
					if(contentTemplate == null && t.equals(IntroDatabase.CONTENT_TEMPLATE)) {
						contentTemplate = XZipConnector.getStringWithUnZipDecryption(path, key, offset, count);
					}
					if(rowsTemplate == null && t.equals(IntroDatabase.ROWS_TEMPLATE)) {
						rowsTemplate = XZipConnector.getStringWithUnZipDecryption(path, key, offset, count);
					}
					if(sectionsTemplate == null && t.equals(IntroDatabase.SECTIONS_TEMPLATE)) {
						sectionsTemplate = XZipConnector.getStringWithUnZipDecryption(path, key, offset, count);
					}
				}
			}
			
			if(c != null) {
				c.close();
			}
		}
		
		if(contentTemplate == null) {
			contentTemplate = DEFAULT_CONTENT_TEMPLATE;
		}
		
		if(titlesTemplate == null) {
			titlesTemplate = DEFAULT_TITLES_TEMPLATE;
		}
		
		if(rowsTemplate == null) {
			rowsTemplate = DEFAULT_ROWS_TEMPLATE;
		}
		
		if(sectionsTemplate == null) {
			sectionsTemplate = DEFAULT_SECTIONS_TEMPLATE;
		}
		
		mTitlesTemplates.put(id, titlesTemplate);
		mContentTemplates.put(id, contentTemplate);
		mRowsTemplates.put(id, rowsTemplate);
		mSectionsTemplates.put(id, sectionsTemplate);
	}
}
