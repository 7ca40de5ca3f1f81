/*
 * Shows the vision page: it sets the toolbar title and loads raw HTML into the static web view,
 * without cache files or a base URL.
 */
package com.fennoria.BibleReader.Viewer;

import com.fennoria.BibleReader.UI.R;
import com.fennoria.BibleReader.WebBook.StaticWebView;

public class OurVisionViewer extends BaseWebViewer {

	@Override
	protected void onStartLoadingPage(){
		
		mTitle.setText (getResources().getString (R.string.ui_our_vision));
		
		mStaticBookView = (StaticWebView) findViewById(R.id.ui_bookview);		
		mStaticBookView.loadChapter (getDisplayContent (R.raw.our_vision));
	}

}
