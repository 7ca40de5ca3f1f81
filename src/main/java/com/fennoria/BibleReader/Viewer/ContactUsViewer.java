/*
 * Shows a remote contact page in the static web view. The toolbar's right key becomes a reload
 * button. A custom WebViewClient keeps link navigation inside the view and blanks the page when
 * the main document fails to load. A logo is also copied into the info cache.
 */
package com.fennoria.BibleReader.Viewer;

import android.annotation.TargetApi;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.fennoria.BibleReader.UI.R;
import com.fennoria.BibleReader.WebBook.StaticWebView;

public class ContactUsViewer extends BaseWebViewer implements View.OnClickListener {

	@Override
	protected void onStartLoadingPage(){
		
		mTitle.setText (getResources().getString (R.string.ui_contact_us));
		// The activity itself handles the click, and onClick reloads the same address.
		mRightKey.setOnClickListener (this);
		mRightKey.setImageResource (R.drawable.edb_renew_button);
		mRightKey.setVisibility (View.VISIBLE);
		
		copyResourceToCache (R.raw.contact_us_photo_1, "CBIlogo.png");
		
		mStaticBookView = (StaticWebView) findViewById(R.id.ui_bookview);
		
		mStaticBookView.setWebViewClient(new WebViewClient (){
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Loading the URL in this view and returning true keeps followed links inside the
                // web view instead of handing them to another app.
                view.loadUrl(url);
                return true;
            }
            
            // This older error form carries no frame information, so every error reported through
            // it blanks the page.
            @Override
            public void onReceivedError(WebView view, int errorCode,
                    String description, String failingUrl) {
                loadErrorPage (view);
            }	
            
            // On API 23 and later this also fires for failing subresources; only a failed
            // main frame blanks the page.
            @TargetApi(23)
            @Override
            public void onReceivedError(WebView view, WebResourceRequest request,
                    WebResourceError error) {
                if (request != null && request.isForMainFrame ()){
                    loadErrorPage (view);
                }
            }
            
            // Replaces the failed page with about:blank and invalidates the view so it redraws; a
            // null view is ignored.
            private void loadErrorPage (WebView view){
                if (view != null){
                    view.loadUrl ("about:blank");
                    view.invalidate ();
                }
            }
        });
		
		_reloadContactus ();
	}
	
	/**
	 * Used both for the first load and for the reload key, always with the same fixed address.
	 */
	private void _reloadContactus (){
		mStaticBookView.loadUrl ("http://www.contact-site.example/go/contactus");		
	}

	@Override
	public void onClick(View v) {
		_reloadContactus ();		
	}
}
