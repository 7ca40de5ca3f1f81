/*
 * Shows HTML pages that an IntroManager builds (title lists and content pages) and keeps its own
 * back history as two parallel stacks: earlier pages' HTML and each page's scroll offset. A
 * base-path "title" link pushes the current page and offset before loading the next page. goBack
 * pops both stacks and leaves the offset in mCurrentPos, and onPageFinished scrolls there once
 * loading ends. An intro-scheme link clears the history and opens a verse, and other non-web
 * scheme links go to an outside activity. setIntroductionManager must come before any load, since
 * loading and link handling read the manager and its base path.
 */
package com.fennoria.BibleReader.WebBook;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Picture;
import android.net.Uri;
import android.os.Bundle;
import android.util.AttributeSet;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.fennoria.BibleReader.Common.Tools.Cat;
import com.fennoria.BibleReader.DataEngine.Intro.IntroManager;
import com.fennoria.BibleReader.System.BaseInfo;
import com.fennoria.BibleReader.UI.R;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;

public class IntroWebView extends StaticWebView implements WebView.PictureListener {

	private final String TAG = "IntroWebView";
	
	protected final String BLANK_PAGE = "about:blank.xhtml";
	protected String lastChapter = BLANK_PAGE;
	protected final String KEY_CONTENT = "Html Content";
	protected final String KEY_POSITION = "Scrolled position";
	
	private IntroManager mMgr;
	private ArrayList<String> mContentStack = new ArrayList<String>();
	private ArrayList<Integer> mScrollStack = new ArrayList<Integer>();
	private String mCurrentHtml;
	private int mCurrentPos = 0;
	
	/**
	 * Receives "bible" links so the host can open a passage. Both arguments are taken unchanged
	 * from the link's first and third path segments.
	 */
	public static interface IntroWebViewCallback {
		void onCallBible(String name, String bookID);
	}
	public IntroWebViewCallback callback = null;
	
    public IntroWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        
        setWebViewClient(new BookWebViewClient());
        // transparent background
        setBackgroundColor(0x00000000);
        setPictureListener(this);
    }
    
    public void setIntroductionManager(IntroManager mgr) {
		mMgr = mgr;
		// The base path is stored as the manager gives it, without setBaseURL's slash handling.
		// loadContent and overrideUrl add the "/" themselves.
		mBaseURL = mgr.getBasePath();
	}
    
    //##########################################
    //## State Recovery
    //##########################################
    public void restoreFromBundle(Bundle bund) {
    	if (bund == null)
    		return;
    	
    	// The current stacks are kept aside so that a bundle missing either list, or holding lists
    	// of different sizes, leaves the history unchanged.
    	ArrayList<String> backupContents = mContentStack;
    	ArrayList<Integer> backupOffsets = mScrollStack;
    	
    	mContentStack = bund.getStringArrayList(KEY_CONTENT);
    	mScrollStack = bund.getIntegerArrayList(KEY_POSITION);
    	
    	if (mContentStack == null || mScrollStack == null || 
    		mContentStack.size() != mScrollStack.size()) {
    		mContentStack = backupContents;
    		mScrollStack = backupOffsets;
    	}
    	
    	// show the top page of the restored stack
    	if (canGoBack())
    		goBack();
    }
    public void storeToBundle(Bundle bund) {
    	if (bund == null)
    		return;
    	// Both lists are stored as they are. They must stay the same length, because goBack reads
    	// them by the same index.
    	bund.putStringArrayList(KEY_CONTENT, mContentStack);
    	bund.putIntegerArrayList(KEY_POSITION, mScrollStack);
    }
    
    //##########################################
    //## Chapter Loading
    //##########################################
    public int getCurrentPageOffset() {
    	return getScrollY();
    }
    
    @Override
    public void loadChapter(String novel) {
    	loadContent(mMgr.genTitlesHtml(novel));
    }
    public void loadChapter(String title, String id) {
    	loadContent(mMgr.genContentHtml(title, id));
    }
    public void loadChapter(String title, int verse) {
    	loadContent(mMgr.genCombinedContentHtml(title, verse));
    }
    public void loadChapter(String title, String id, int verse) {
    	loadContent(mMgr.genContentHtml(title, id, verse));
    }
    
    /**
     * Each load records its HTML in mCurrentHtml so that a later title link can push this page
     * onto the history.
     */
    private void loadContent(String html) {
    	clearCache(true);
    	mCurrentHtml = html;
    	loadDataWithBaseURL("file://" + mBaseURL + "/",  mCurrentHtml, null, "utf-8", null);
    }
    
    @Override
    public boolean canGoBack() {
    	// Back navigation means this view's own stacks, not the WebView's history, so it is
    	// possible exactly when an entry is saved.
    	return !mContentStack.isEmpty();
    }
    
    @Override
    public void goBack() {
    	// Precondition: the stacks are non-empty, which canGoBack checks. The popped offset goes
    	// into mCurrentPos before loading so that onLoadingFinished can restore it.
    	int top = mScrollStack.size() - 1;
    	String cont = mContentStack.get(top);
    	mCurrentPos = mScrollStack.get(top);
    	mScrollStack.remove(top);
    	mContentStack.remove(top);
    	loadContent(cont);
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
			if (overrideUrl(url)) {
				return true;
			}
			return super.shouldOverrideUrlLoading(view, url);
        }
		
		@Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            WebResourceResponse res = null;
            // The script and the two icons come from raw resources. Any other URL returns null and
            // loads normally.
            if (url.endsWith("jquery_min.js")) {
                res = new WebResourceResponse("text/javascript", "UTF-8",
                        getResources().openRawResource(R.raw.jquery_min));
            } else if(url.endsWith("icons/a-01.png")) {
            	res = new WebResourceResponse("text/html", "UTF-8",
            			getResources().openRawResource(R.raw.a_01));
            } else if(url.endsWith("icons/a-02.png")) {
            	res = new WebResourceResponse("text/html", "UTF-8",
            			getResources().openRawResource(R.raw.a_02));
            }
            return res;
        }
		
		@Override
		public void onPageFinished(WebView view, String url) {
			// Runs the deferred scroll restore once the new page has finished loading.
			onLoadingFinished();
			super.onPageFinished(view, url);
		}
	}
	
	private String getCurrentIntroScheme() {
		String scheme =  "chinesebible://";
		String fix = mMgr.type();
		
		String dir = "";
		if (fix.equals(BaseInfo.MISC)) {
			dir = "misc/";
		}
		if (fix.equals(BaseInfo.BOOKS_INTRO)) {
			dir = "intro/";
		}
		if (fix.equals(BaseInfo.PEOPLES)) {
			dir = "peoples/";
		}
		return scheme + dir;
	}
	
	protected boolean overrideUrl(String url) {
		String replaceBase = "file://" + mBaseURL;
		Cat.v(TAG, "over : " + url);
		
		// title/bible
		if (url.startsWith(replaceBase)) {
			String av = url.substring(replaceBase.length() + 1);
			String[] avStrings = av.split("/");
			if (avStrings.length == 3) {
				if (avStrings[1].equalsIgnoreCase("title")) {
					// The current page and offset are pushed before the new content replaces
					// mCurrentHtml, so back returns to this page at the same place.
					mContentStack.add(mCurrentHtml);
					mScrollStack.add(getScrollY());
					try {
						String id = URLDecoder.decode(avStrings[2], "UTF-8");
						loadChapter(avStrings[0], id);
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
				}
				// Without a callback, a bible link is ignored, but the method still reports it as
				// handled.
				if (avStrings[1].equalsIgnoreCase("bible") && callback != null) {
					callback.onCallBible(avStrings[0], avStrings[2]);
				}
			}
			
		} else if (url.startsWith(getCurrentIntroScheme())) {
			int queryEnd = url.indexOf("?");
			String query = url.substring(getCurrentIntroScheme().length(), queryEnd < 0 ? url.length() : queryEnd);
			String[] qStrings = query.split("/");
			if (qStrings.length >= 2) {
				String name = qStrings[0];
				// The dot is escaped because split takes a regular expression, in which a bare "."
				// matches any character.
				String[] section = qStrings[1].split("\\.");
				if (section.length >= 2) {
					try {
						// A verse that is not numeric throws before the stacks are cleared, so the
						// link is ignored and the history kept. A valid link starts a fresh
						// history.
						int verse = Integer.valueOf(section[1]);
						mContentStack.clear();
						mScrollStack.clear();
						loadChapter(name, section[0], verse);
					} catch (NumberFormatException ex){
						
					}
				}
			}
		} else if (!(url.startsWith("http://") || url.startsWith("https://")) && url.contains("://")) {
			// Any other URL that has a scheme but is not http or https is sent to the system as
			// ACTION_VIEW. Web URLs and URLs without "://" do nothing.
			Uri uri = Uri.parse(url);
			Intent sendIntent = new Intent();
			sendIntent.setAction(Intent.ACTION_VIEW);
			sendIntent.setData(uri);
			try {
				// When no installed activity handles the scheme, ActivityNotFoundException is
				// caught and only printed.
				getContext().startActivity(sendIntent);
			} catch (ActivityNotFoundException e) {
				e.printStackTrace();
			}
		}
		
		// Returning true for every URL keeps the WebView from ever navigating by itself.
		return true;
	}
	
	protected void onLoadingFinished() {
		// Posting puts the scroll on the view's queue after this callback. An offset of 0 means
		// nothing to restore, and resetting it to 0 keeps later loads from scrolling.
		post(new Runnable() {
			@Override
			public void run() {
				if (mCurrentPos != 0) {
					scrollTo(0, mCurrentPos);
					mCurrentPos = 0;
				}
			}
		});
	}

	@Override
	public void onNewPicture(WebView view, Picture picture) {
	}
}
