/*
 * Abstract activity base for the app's simple web pages. onCreate calls setupPage to inflate the
 * layout and bind the toolbar views, then calls the subclass hook onStartLoadingPage to fill the
 * page. Subclasses may override setupPage to use another layout. Two helpers serve the hook: one
 * copies a raw resource into the "info" cache folder so a page can reference it as a file, and the
 * other reads a raw resource as text for display.
 */
package com.fennoria.BibleReader.Viewer;

import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

import com.fennoria.BibleReader.System.PathDefs;
import com.fennoria.BibleReader.System.Sys;
import com.fennoria.BibleReader.UI.R;
import com.fennoria.BibleReader.WebBook.StaticWebView;
import com.fennoria.BibleReader.eazi.EZActivity;

import java.io.BufferedOutputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public abstract class BaseWebViewer extends EZActivity {
	protected TextView mTitle;	
	protected ImageView mRightKey;
	
	protected StaticWebView mStaticBookView;	
		
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate (savedInstanceState);
		// setupPage must run first: the subclass hooks use mTitle and mRightKey, which are bound
		// here.
		setupPage ();
		onStartLoadingPage ();
	}
	
	protected abstract void onStartLoadingPage ();
	
	protected void setupPage (){	
		setContentView(R.layout.ui_simple_web);	
		mTitle     = (TextView) findViewById(R.id.ui_toolbar_text);
		// A subclass that overrides setupPage without calling super leaves mRightKey null.
		mRightKey      = (ImageView) findViewById(R.id.ui_toolbar_rightkey);
	}
	
	
	@Override
	public void onPause (){
		super.onPause ();
		
		// Applies a fade to the transition that takes this activity off screen.
		overridePendingTransition (R.anim.ed_fade_in, R.anim.ed_fade_out);
	}
	
	@Override
	public void onDestroy (){
		
		super.onDestroy();
	}	
	
	/**
	 * Writes the raw resource's bytes to the "info" cache folder under the given name. If the
	 * folder is null it returns without writing. Open and write failures are silently dropped, so
	 * callers cannot tell whether the file exists.
	 */
	protected void copyResourceToCache (int resid, String filename){
		// Read a file from raw resources and copy to cache directory
		String folder = PathDefs.getCachePath ("info", true);
		if (folder == null)
			return;
	
		BufferedOutputStream os = null;
		try {
			

			// FileOutputStream truncates an existing file, so each call rewrites the copy rather
			// than appending.
			os = new BufferedOutputStream (
							new FileOutputStream (folder + "/" + filename));
							
			// Save the file into the BibleReader cache
			byte[] arrayBytes =Sys.instance.getRawFileBytes (this, resid);
			os.write(arrayBytes);								
			os.flush ();
			
		} catch (FileNotFoundException e) {
			
		} catch (IOException e) {
			
		} finally {
			// os is still null when opening failed, so only a stream that was actually opened is
			// closed.
			if (os != null)
				try {
					os.close ();
				} catch (IOException e) {
					
					e.printStackTrace();
				}
		}			
	}	
		
	
	protected String getDisplayContent (int resid){
		
		String result = Sys.instance.getRawFileContent (this, resid);

		return result;
	}
}
