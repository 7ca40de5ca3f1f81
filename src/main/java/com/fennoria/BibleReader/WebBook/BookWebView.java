/*
 * Shows one book chapter at a time. It reads "<base><chapter>.zip.encrypted", unzips and decrypts
 * it into HTML, and loads that HTML with the base path as its base URL. Link taps go from the
 * client to overrideUrl and back into loadChapter, so in-book navigation stays in this view.
 * goBookMark stores a scroll target and raises a flag before loading; the next onNewPicture uses
 * the flag to scroll once. The client also serves the jQuery script from the app's raw resources.
 */
package com.fennoria.BibleReader.WebBook;

import android.content.Context;
import android.graphics.Picture;
import android.util.AttributeSet;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.fennoria.BibleReader.Common.Tools.Cat;
import com.fennoria.BibleReader.Common.Tools.XZipConnector;
import com.fennoria.BibleReader.System.Sys;
import com.fennoria.BibleReader.UI.R;

public class BookWebView extends StaticWebView implements WebView.PictureListener {

	private final String TAG = "BookWebView";
	private final String PACKAGE_NAME = "com.fennoria.inapp.epub.test_book";
	protected final String BLANK_PAGE = "about:blank.xhtml";
	
	private boolean mBookmarkFlag = false;
	private int mVertical = 743;

    public BookWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        
        setWebViewClient(new BookWebViewClient());
        setPictureListener(this);
    }
    
    public int getCurrentPageOffset() {
    	return getScrollY();
    }
    
    protected String lastChapter = BLANK_PAGE;
    
    @Override
    public void loadChapter(String novel) {
    	
    	// A request for the blank page reloads the chapter shown last. Before any chapter has
    	// loaded, lastChapter is itself the blank page name.
    	if (novel.equals("about:blank.xhtml")) {
    		novel = lastChapter;
    	}
    	lastChapter = novel;
    	
    	mPage = novel;
    	
    	Cat.v(TAG, mBaseURL + " on " + "LoadChapter:" + novel);
    	// The archive path is plain concatenation, so mBaseURL must end in "/" (setBaseURL ensures
    	// that). For example, base "/data/book/" with chapter "ch1.xhtml" reads
    	// "/data/book/ch1.xhtml.zip.encrypted".
    	String html = XZipConnector.getStringWithUnZipDecryption(mBaseURL + novel + ".zip.encrypted", 
    															 Sys.instance.secret(PACKAGE_NAME));
    	
    	// clear cache
    	clearCache(true);
    	loadDataWithBaseURL("file://" + mBaseURL,  html, null, "utf-8", null);
    }
    
    /**
     * The flag is set before loadChapter so that the picture drawn for the new page triggers the
     * scroll to pos.
     */
    public void goBookMark(String novel, int pos) {
    	mVertical = pos;
    	mBookmarkFlag = true;
    	Cat.v(TAG, "pos=" + pos);
    	loadChapter(novel);
    }
    
    @Override
	public void onNewPicture(WebView v, Picture pic) {
		Cat.v(TAG, mBookmarkFlag ? 
				"ScrollTo " + mVertical :
				"Not scrollTo");
		Cat.v(TAG, "count=" + getChildCount() + ", height=" + getContentHeight());
		if (mBookmarkFlag)
			scrollTo(0, mVertical);
		// The flag is cleared on every picture, so later redraws of the same page don't jump back
		// to the bookmark.
		mBookmarkFlag = false;
	}

    /* ********************************************************
	 * ********************************************************
	 * ########## WebView Client (Override URL)  ##########
	 * ********************************************************
	 * ******************************************************** */
	protected class BookWebViewClient extends WebViewClient {
		
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			Cat.v(TAG, "override: " + url);
			// As written here, overrideUrl returns true, so each link is loaded through
			// loadChapter rather than by the WebView itself.
			if (overrideUrl(url)) {
				return true;
			}
			return super.shouldOverrideUrlLoading(view, url);
        }
		
		@Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            WebResourceResponse res = null;
            // Only URLs ending in jquery_min.js are answered from the raw resource. Returning null
            // lets the WebView load anything else in its usual way.
            if (url.endsWith("jquery_min.js")) {
                res = new WebResourceResponse("text/javascript", "UTF-8",
                        getResources().openRawResource(R.raw.jquery_min));
            }
            return res;
        }
	}
	
	protected boolean overrideUrl(String url) {
		String oriString = url;
		
		mPage = url.split(".xhtml")[0]
				   .replace("file://" + mBaseURL, "")
				   + ".xhtml" ;
		
		Cat.v(TAG, "over : " + oriString);
		Cat.v(TAG, "ch   : " + mPage);
		loadChapter(mPage);
		
		return true;
	}
}
