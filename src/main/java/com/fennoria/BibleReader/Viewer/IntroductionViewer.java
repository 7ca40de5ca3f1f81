/*
 * Activity that shows introductions in an IntroWebView. Its setupPage binds the views, registers
 * itself as the page callback, and processes the launching intent at once, so the content loads
 * during onCreate and onStartLoadingPage does nothing. An intent carries an introduction type and
 * id, plus optional "<book>.<chapter>" data. With a valid registered IntroManager index, the
 * activity loads combined chapter content. Otherwise it finds the IntroInfo in Sys's lists, adds
 * it to a manager, and loads either the titles or one chapter. Back steps through the web view's
 * history before finishing with RESULT_OK.
 */
package com.fennoria.BibleReader.Viewer;

import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import com.fennoria.BibleReader.DataEngine.Intro.IntroManager;
import com.fennoria.BibleReader.System.BaseInfo;
import com.fennoria.BibleReader.System.BibleInfo;
import com.fennoria.BibleReader.System.BooksIntroInfo;
import com.fennoria.BibleReader.System.IntroInfo;
import com.fennoria.BibleReader.System.MiscInfo;
import com.fennoria.BibleReader.System.Module;
import com.fennoria.BibleReader.System.PeoplesInfo;
import com.fennoria.BibleReader.System.StudyNotesInfo;
import com.fennoria.BibleReader.System.Sys;
import com.fennoria.BibleReader.UI.R;
import com.fennoria.BibleReader.WebBook.IntroWebView;

public class IntroductionViewer extends BaseWebViewer 
							    implements IntroWebView.IntroWebViewCallback{
	
	protected IntroWebView mIntroWebView;
	public IntroManager manager;

	@Override
	protected void onSaveInstanceState (
			Bundle outState){
		
		// The null check covers a save that happens before setupPage has bound the view.
		if (mIntroWebView != null)
			mIntroWebView.storeToBundle (outState); 
		
		super.onSaveInstanceState(outState);
	}	

	@Override
	protected void onRestoreInstanceState (
			Bundle savedInstanceState){
		
		super.onRestoreInstanceState(savedInstanceState);		
		
		if (mIntroWebView != null)
			mIntroWebView.restoreFromBundle (savedInstanceState);
	}
	
	/**
	 * Called directly from setupPage with the launch intent, and by the system for later intents.
	 * Anything other than ACTION_VIEW with a "TypeOfIntroduction" extra is ignored.
	 */
	@Override
	protected void onNewIntent (Intent intent){
		
		if (intent != null){
			String action = intent.getAction ();
			
			if (Intent.ACTION_VIEW.equals(action)){		
					
				String actionData = intent.getDataString ();
				
				String type = intent.getStringExtra ("TypeOfIntroduction");
				if (type == null)
					return;	
				
				IntroInfo resource = null;
				String intro;
				String book;
				int chapter;
				// For example, "GEN.3" gives book "GEN" and chapter 3. "GEN.x" fails the parse,
				// which sets book to null and leaves chapter at 0.
				if (actionData !=null && actionData.contains (".")){
					/* Format:
					 * 	<Book_Code>.<Chapter_Number>...
					 */
					String [] params = actionData.split ("\\.");
					book 	   = params[0];
					chapter    = 0;
					try {
						chapter = Integer.parseInt (params [1]);
					} catch (NumberFormatException e) {
						book = null;
					}
					
					// Check the presence of the IntroManager itself					
					long managerIndex = intent.getLongExtra ("IntroManager index", -1);
					// All three conditions are needed for the manager path. Otherwise the code
					// falls through to the type lookup, keeping the book and chapter as parsed.
					if (managerIndex != -1 &&
						chapter  > 0 &&
						book     != null){
					
						// Obtain the registered manager
						manager = IntroManager.getRegisteredInstance (managerIndex);
						// An index that resolves to no manager closes the activity instead of
						// showing an empty page.
						if (manager == null){
							finish ();
							return;
						}
						
						// Always unregister the manager once it is obtained
						manager.unregisterInstance ();
						// The return below skips the resource lookup entirely; the registered
						// manager supplies all the content.
						mIntroWebView.setIntroductionManager (manager);
						
						loadCombinedContent (book, chapter);
						
						return ;
					}
				}
				else {
					book = null;
					chapter = 0;
				}
				
				intro = intent.getStringExtra ("Introduciton");
				
				// The three type checks are independent. Within a list, the last entry whose id
				// matches wins. A type that matches none of the three leaves resource null, and
				// the method returns.
				if (type.equals (BaseInfo.PEOPLES)){
					for (PeoplesInfo info : Sys.instance.peoplesResources){
						if (info.id.equals (intro))
							resource = info;
					}		
				}
				
				if (type.equals (BaseInfo.BOOKS_INTRO)){
					for (BooksIntroInfo info : 
							Sys.instance.bksintroResources){
						if (info.id.equals (intro))
							resource = info;
					}
				}
				
				if (type.equals (BaseInfo.MISC)){
					for (MiscInfo info : 
							Sys.instance.miscResources){
						if (info.id.equals (intro))
							resource = info;
					}
					
				}
				
				if (resource == null)
					return;
				
				// addIntroduction creates the manager if none exists, so the check below finds
				// one.
				addIntroduction (resource);
				mTitle.setText (resource.shortname);				
				
				if (manager != null){
					// No book means the introduction's title list is shown. With a book, the
					// chapter loads only if the manager has HTML for it; otherwise the caller gets
					// RESULT_CANCELED.
					if (book == null)
						loadTitles (intro);
					else {
						if (manager.hasContentHtml (intro, book, chapter))
							loadContent (intro, book, chapter);
						else {
							// Return the no-records information
							this.setResult (RESULT_CANCELED);
							finish ();
						}
					}
				}
			}
		}
	}
	
	/**
	 * For each Bible resource with the given id, adds the IntroInfo stored under the type key in
	 * its associatedInfo map.
	 */
	private void associateBible (String bookid, String type){
		
		if (bookid == null || type == null)
			return;
		
		for (BibleInfo info : Sys.instance.bibleResources){
			
			if (info.id.equals (bookid)){
				addIntroduction (
						(IntroInfo) info.associatedInfo.get (type));
			}
		}
	}
	
	/**
	 * Same as associateBible, but searches the study-notes resources.
	 */
	private void associateStudynotes (String bookid, String type){
		
		if (bookid == null || type == null)
			return;
		
		for (StudyNotesInfo info : Sys.instance.snotesResources){
			
			if (info.id.equals (bookid)){
				addIntroduction (
						(IntroInfo) info.associatedInfo.get (type));
			}
		}		
	}

	@Override
	protected void setupPage() {
		
		setContentView(R.layout.ui_intro_web);
		mTitle     = (TextView) findViewById(R.id.ui_toolbar_text);
		mIntroWebView = (IntroWebView) findViewById(R.id.ui_bookview);		
		
		// The callback is set before any content loads, so Bible references in the first page
		// reach onCallBible.
		mIntroWebView.callback = this;
		
		// Content loads here, inside onCreate, before the empty onStartLoadingPage runs.
		onNewIntent (getIntent ());
	}	
	
	@Override
	protected void onStartLoadingPage (){
		
	}
	
	@Override
	public void onBackPressed (){
		// Go back in the introduction history; when there is none left,
		// finish the activity
		if (mIntroWebView.canGoBack ()){
			mIntroWebView.goBack ();
			
		} else {
			setResult (RESULT_OK);
			finish ();
		}
	}
	
	public void addIntroduction (IntroInfo resource){
		
		// The manager is created on the first add and attached to the web view once; later adds
		// only append to its database.
		if (manager == null){
			manager = new IntroManager (this);
			manager.database.add (resource);
			mIntroWebView.setIntroductionManager (manager);
		}
		else 
			manager.database.add (resource);
	}
	
	public void removeAllIntroduction (){
		// This requires a manager from an earlier addIntroduction or from a registered instance.
		manager.database.removeAll ();	
	}
	
	public void loadCombinedContent (String bookid, int chapter){
		// A null book or a chapter of 0 or below loads nothing.
		if (bookid != null && chapter > 0){
				mIntroWebView.loadChapter (bookid, chapter);
		}
	}
	
	public void loadTitles (String introId){
		if (introId != null)
			mIntroWebView.loadChapter (introId);
	}
	
	public void loadContent (String introId, String bookid, int chapter){
		
		if (introId != null && bookid != null && chapter > 0){
			mIntroWebView.loadChapter (introId, bookid, chapter);
		}
	}

	@Override
	public void onCallBible(String bible, String textOfBible) {
				
		// Hands the reference text to Module, then runs Module's queue with this activity as
		// context.
		Module.callBiblePart (this, textOfBible);
		Module.runQueue (this);
	}
}
