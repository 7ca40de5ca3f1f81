/*
 * Adds a static instance registry and a combined view that merges one part's sections from every
 * attached resource into collapsible blocks. The constructor loads the combined page template from
 * a raw resource and opens a new IntroDatabase, so resources must be added to database before any
 * content appears. loadContentSet gathers section texts per title for each resource and merges
 * equal titles across resources. genCombinedContentHtml then renders each title as an expander
 * whose first block starts open.
 */
package com.fennoria.BibleReader.DataEngine.Intro;

import android.content.Context;
import android.database.Cursor;

import com.fennoria.BibleReader.Common.Tools.XZipConnector;
import com.fennoria.BibleReader.DataEngine.R;
import com.fennoria.BibleReader.System.IntroInfo;
import com.fennoria.BibleReader.System.Sys;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

public class IntroManager extends BasicIntroManager {	
	/**
	 * Instances are keyed by a unique id drawn from a shared counter, so other components can look
	 * them up by the returned id.
	 */
	private static Map<Long, IntroManager> sInstances = new HashMap<Long, IntroManager>();
	private static final AtomicLong sNextInstanceId = new AtomicLong(System.currentTimeMillis());
	private final long mInstanceId = sNextInstanceId.getAndIncrement();
	
	private final String DEFAULT_COMBINED_TEMPLATE; 
	
	private static final String INTRO_FIRST_ROW_FORMAT = "<div><h4 class=\"expanderHead\" style=\"cursor:pointer;\">%s <span class=\"expanderSign\"><img class=expander src=\"icons/a-02.png\"/></span></h4><div class=\"expanderContent\" style=\"display:block\">%s</div></div>";
	private static final String INTRO_NEXT_ROW_FORMAT = "<div><h4 class=\"expanderHead\" style=\"cursor:pointer;\">%s <span class=\"expanderSign\"><img class=expander src=\"icons/a-01.png\"/></span></h4><div class=\"expanderContent\" style=\"display:none\">%s</div></div>";
	
	public IntroManager(Context context) {
		DEFAULT_COMBINED_TEMPLATE = Sys.instance.getRawFileContent(context, R.raw.combined_template);

		database = new IntroDatabase();
		database.open(context);
	}

	/**
	 * Registering is idempotent. The static map keeps this instance reachable until
	 * unregisterInstance runs.
	 */
	public long registerInstance() {
		if(sInstances.get(mInstanceId) == null) {
			sInstances.put(mInstanceId, this);
		}
		return mInstanceId;
	}
	
	public void unregisterInstance() {
		sInstances.remove(mInstanceId);
	}
	
	public static IntroManager getRegisteredInstance(long instanceId) {
		return sInstances.get(instanceId); 
	}
	
	/**
	 * Block order follows HashMap key iteration, not database order. The first block emitted uses
	 * the open form (icon a-02, display:block) and the rest start collapsed.
	 */
	public String genCombinedContentHtml(String title, int part) {
		Map<String, String> data = loadContentSet(title, part);
		Set<String> keys = data.keySet();
		
		String c = "";
		for(String key : keys) {
			if(c.length() == 0) {
				c = String.format(INTRO_FIRST_ROW_FORMAT, key, data.get(key));
			} else {
				c += String.format(INTRO_NEXT_ROW_FORMAT, key, data.get(key));
			}
		}
		
		return DEFAULT_COMBINED_TEMPLATE.replace("<target/>", c);
	}
	
	/**
	 * Texts sharing a title across resources are joined with <br/> in getInfos order, so A then B
	 * gives A<br/>B.
	 */
	private Map<String, String> loadContentSet(String title, int part) {
		Map<String, String> s = new HashMap<String, String>();
		
		for(IntroInfo item : database.getInfos()) {
			Map<String, String> t = loadContentSet(item.id, title, part);
			Set<String> tkeys = t.keySet();
			
			for(String key : tkeys) {
				String value = s.get(key);
				if(value == null) {
					s.put(key, t.get(key));
					continue;
				}
				
				s.put(key, value + "<br/>" + t.get(key));
			}
		}
		
		return s;
	}
	
	/**
	 * Skips rows with a null title and prefixes each text with the resource's full name. A title
	 * repeated within one resource keeps only its last row.
	 */
	private Map<String, String> loadContentSet(String id, String title, int part) {
		String basePath = getBasePath(id);
		Map<String, String> contents = new HashMap<String, String>();
		
		Cursor c = database.get(id, title, part);
		if(c == null) {
			return contents;
		}

		while(c.moveToNext()) {
			String vt = c.getString(0);
			String key = Sys.instance.secret(database.packagename(id));
			int cp = c.getInt(IntroDatabase.COL_PART);
			long offset = c.getLong(IntroDatabase.COL_OFFSET);
			long cnt = c.getLong(IntroDatabase.COL_COUNT);
			
			if(vt == null) {
				continue;
			}

			String v = "";
			String path = basePath + String.format("/%s.%02d.intro", id.toLowerCase(), cp);
			v += XZipConnector.getStringWithUnZipDecryption(path, key, offset, cnt);
			v = "<br/>" + database.fullname(id) + "<br/>" + v;
			contents.put(vt, v);
		}
		
		c.close();
		return contents;
	}
}
