/*
 * A WebView base class that, when built, turns on JavaScript, lets scripts open windows, sets
 * normal text size and uses a software layer. It holds the base path and current page that its
 * subclasses share and override loadChapter around, and its own loadChapter loads given HTML
 * relative to that base path.
 */
package com.fennoria.BibleReader.WebBook;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebSettings;
import android.webkit.WebView;

public class StaticWebView extends WebView {

	private final String TAG = "StaticWebView";
	
	public StaticWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        webViewSetup(getSettings());
        
        setLayerType(WebView.LAYER_TYPE_SOFTWARE, null);
    }
	
	/* ********************************************************
	 * ********************************************************
	 * ########## WebSetting  ##########
	 * ********************************************************
	 * ******************************************************** */
	@SuppressWarnings("deprecation")
	private void webViewSetup(WebSettings ws) {
		
		// turn on JavaScript
		ws.setJavaScriptEnabled(true);
		ws.setJavaScriptCanOpenWindowsAutomatically(true);
		
		ws.setTextSize(WebSettings.TextSize.NORMAL);
	}
	
	/* ********************************************************
	 * ********************************************************
	 * ########## Chapter Operations  ##########
	 * ********************************************************
	 * ******************************************************** */
	// for relative resources
	protected String mBaseURL;
	public void setBaseURL(String base) {
		mBaseURL = base.endsWith("/") ? base : base + "/";
	}
	
	// for page controlling
	protected String mPage;
	public void loadChapter(String content) {
		// Here the argument is the HTML itself, while the subclasses treat it as a chapter name or
		// title.
		loadDataWithBaseURL("file://" + mBaseURL,  content, null, "utf-8", null);
	}
}
