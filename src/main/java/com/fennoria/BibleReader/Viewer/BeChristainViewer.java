/*
 * Shows the "how to become a Christian" page. It copies four page images, chosen by locale, into
 * the info cache folder. It then points the web view's base URL at that folder, so relative image
 * names in the HTML resolve, and loads the raw HTML.
 */
package com.fennoria.BibleReader.Viewer;

import android.content.res.Configuration;

import com.fennoria.BibleReader.System.PathDefs;
import com.fennoria.BibleReader.UI.R;
import com.fennoria.BibleReader.WebBook.StaticWebView;

import java.util.Locale;

public class BeChristainViewer extends BaseWebViewer {

	@Override
	protected void onStartLoadingPage(){
		
		mTitle.setText (getResources().getString (R.string.ui_how_to_become_christian));
		
		// Write the page images to the cache folder, chosen by locale
		Configuration config = getResources ().getConfiguration ();
		Locale locale = config.locale;
		
		// Only the language "zh" with the country "CN" gets the Simplified set; "zh_TW", or "zh"
		// with no country, falls through to the default images.
		if (locale.getLanguage().equals ("zh") &&
			locale.getCountry ().equals ("CN")){
			// Simplified Chinese version
			copyResourceToCache (R.raw.simpified_001, "Simpified_001.png");
			copyResourceToCache (R.raw.simpified_002, "Simpified_002.png");
			copyResourceToCache (R.raw.simpified_003, "Simpified_003.png");
			copyResourceToCache (R.raw.simpified_004, "Simpified_004.png");
		}
		else {
			copyResourceToCache (R.raw.how_to_001, "001.png");
			copyResourceToCache (R.raw.how_to_002, "002.png");
			copyResourceToCache (R.raw.how_to_003, "003.png");
			copyResourceToCache (R.raw.how_to_004, "004.png");
		}
		
		mStaticBookView = (StaticWebView) findViewById(R.id.ui_bookview);
		
		// This is the same folder that copyResourceToCache writes to. If it is null, no images
		// were copied and the base URL stays unset.
		String baseFolder = PathDefs.getCachePath ("info", true);
		if (baseFolder != null)
			mStaticBookView.setBaseURL (baseFolder);
		
		// The HTML loads after the images are written, so its file references find them.
		mStaticBookView.loadChapter (getDisplayContent (R.raw.how_to_become_christian));
	}
}
