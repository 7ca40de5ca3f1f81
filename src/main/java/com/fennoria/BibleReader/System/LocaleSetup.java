/*
 * Switches the app between the system default locale, zh_TW and zh_CN, numbered 0, 1 and 2. The
 * choice is stored under "Locale" in the private "locale" preferences as "default", "zh_TW" or
 * "zh_CN". restoreLocale maps the stored string back to its number and applies it through
 * setupLocale. bulidContent must run before getItems or getChecked return the labels and the
 * preselected number.
 */
package com.fennoria.BibleReader.System;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;

import com.fennoria.BibleReader.DataEngine.R;

import java.util.Locale;

public class LocaleSetup {
	
	public static final int REQUEST_CODE = 90081;	
	public static final String NEW_LOCALE = "Locale";	
	public static final String DEFAULT_LOCALE = "default";

	private String[] shortName;
	private int checkedItemNo = 0;
	private Context mContext;
	
	public LocaleSetup(Context c) {
		mContext = c;
	}
	
	public void bulidContent() {
		shortName = Sys.instance.strArray(R.array.ed_locale_labels);
		
		String localeDefined = getLocale(mContext);
		// Any stored value starting with "zh" other than "zh_CN" selects 1; anything else,
		// including no stored value, leaves 0.
		if (localeDefined != null && localeDefined.startsWith("zh")) {	
			if (localeDefined.equals("zh_CN"))
				checkedItemNo = 2;
			else
				checkedItemNo = 1;
		}
	}
	
	public String[] getItems() {
		return shortName;
	}
	
	public int getChecked() {
		return checkedItemNo;
	}	
	
	/**
	 * Does nothing when no locale was saved or the stored string matches none of the three keys;
	 * it passes saveLocale false because the value is already stored.
	 */
	public static void restoreLocale(Context c) {
		String current = getLocale(c);
		String[] localeKey = { DEFAULT_LOCALE, "zh_TW", "zh_CN" };
		
		for (int i = 0; i < localeKey.length; i++) {
			String key = localeKey[i];
			if (key.equals(current)) {
				setupLocale(c, i, false);
				break;
			}			
		}
	}
	
	/**
	 * A number outside 0 to 2 returns before the configuration is touched. The saved string is
	 * lang, with "_" and the country appended when a country is set.
	 */
	public static void setupLocale(Context c, int initialNo, boolean saveLocale) {
		String lang = null;
	    String country = null;
	    Locale current_local = null;

		switch (initialNo) {
		case 0:
			// Current system default
			lang = DEFAULT_LOCALE;
			current_local = Locale.getDefault();
			break;		
		case 1:
			lang = "zh";
			country = "TW";		
			
			current_local = new Locale(lang, country);
			break;
		case 2:
			lang = "zh";
			country = "CN";
			
			current_local = new Locale(lang, country);
			break;
		default:
			return;
		}
		
		Configuration config = new Configuration();
	    config.locale = current_local;
	    c.getResources().updateConfiguration(config, c.getResources().getDisplayMetrics());
	    if (saveLocale) {
	    	if (country != null) lang += "_" + country;
	    	putLocale(c, lang);
	    }
	}	
	
	private static void putLocale(Context c, String lang) {
		SharedPreferences localeSettings = c.getSharedPreferences("locale", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = localeSettings.edit();
		editor.putString(NEW_LOCALE, lang);
		editor.commit();
	}
	
	private static String getLocale(Context c) {
		SharedPreferences localeSettings = c.getSharedPreferences("locale", Context.MODE_PRIVATE);		
		return localeSettings.getString(NEW_LOCALE, null);
	}	

}
