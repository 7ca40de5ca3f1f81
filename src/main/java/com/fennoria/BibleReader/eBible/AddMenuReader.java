/*
 * Adds a context menu to the reader that lists introduction resources (book introductions, people,
 * miscellaneous) that have content for the current book. When the pressed view carries a String
 * tag, that tag picks the resource kind and menu title, and the matching entries from Sys.instance
 * become menu items. Views without a String tag fall through to the Reader's own menu.
 * onCreateContextMenu must run before onContextItemSelected, since it fills mInfoType and
 * mInfoSet. Picking an item opens the introduction screen for that entry at the current book and
 * chapter.
 */
package com.fennoria.BibleReader.eBible;

import android.content.Intent;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import com.fennoria.BibleReader.System.Alert;
import com.fennoria.BibleReader.System.BaseInfo;
import com.fennoria.BibleReader.System.BooksIntroInfo;
import com.fennoria.BibleReader.System.IntroInfo;
import com.fennoria.BibleReader.System.MiscInfo;
import com.fennoria.BibleReader.System.Module;
import com.fennoria.BibleReader.System.PeoplesInfo;
import com.fennoria.BibleReader.System.Sys;

import java.util.ArrayList;

public class AddMenuReader extends Reader {
	
	/**
	 * True when the open menu belongs to the superclass; the selection handler routes the click
	 * back to it and resets the flag.
	 */
	private boolean mContextMenuForStudyNotes;
	private String mInfoType;
	private ArrayList<IntroInfo> mInfoSet;

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		Object tag = v.getTag();		
		mContextMenuForStudyNotes = (tag == null || !(tag instanceof String));
		if(mContextMenuForStudyNotes) return;
		
		// Clearing the tag means this view gives the superclass menu next time unless the tag is
		// set again.
		v.setTag(null);
		mInfoType = (String) tag;
		int title = 0;
		// Each check keeps the earlier title unless its own kind matches, so at most one of the
		// three ids is chosen.
		title = (mInfoType.equals(BaseInfo.BOOKS_INTRO)) ? R.string.eb_menu_books_intro : title;
		title = (mInfoType.equals(BaseInfo.PEOPLES)) ? R.string.eb_menu_peoples : title;
		title = (mInfoType.equals(BaseInfo.MISC)) ? R.string.eb_menu_miscellaneous : title;
		mInfoSet = getIntroMasters(mInfoType);
		setupMenu(menu, title, mInfoSet);
	}
	
	private void setupMenu(ContextMenu menu, int title, ArrayList<IntroInfo> infoSet) {
		menu.setHeaderTitle(title);
		if(infoSet.isEmpty()){
			// With nothing to list, the menu is closed and a toast explains why.
			this.closeContextMenu();
			Toast.makeText(this, R.string.eb_menu_no_intro_available, Toast.LENGTH_LONG).show();
		}else{
			menu.clear();
			// Item ids start at 1, so id minus one indexes infoSet; the third entry gets id 3 and
			// maps back to index 2.
			for(int i = 0; i < infoSet.size(); i++)
				menu.add(0, i + 1, 0, infoSet.get(i).shortname);
		}
	}
	
	/**
	 * Keeps only resources reporting content for the reader's current book; an unknown tag yields
	 * an empty list.
	 */
	private ArrayList<IntroInfo> getIntroMasters(String tag) {
		ArrayList<IntroInfo> infoSet = new ArrayList<IntroInfo>();
		String book = Sys.instance.reader.book;
		if(tag.equals(BaseInfo.PEOPLES))
			for(PeoplesInfo i : Sys.instance.peoplesResources)
				if(i.hasContentAtBook(book)) infoSet.add(i);
		if(tag.equals(BaseInfo.BOOKS_INTRO))
			for(BooksIntroInfo i : Sys.instance.bksintroResources)
				if(i.hasContentAtBook(book)) infoSet.add(i);
		if(tag.equals(BaseInfo.MISC))
			for(MiscInfo i : Sys.instance.miscResources)
				if(i.hasContentAtBook(book)) infoSet.add(i);
		return infoSet;
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The flag is reset here, so each superclass menu routes exactly one selection back.
		if(mContextMenuForStudyNotes) {mContextMenuForStudyNotes = false; return super.onContextItemSelected(item);}
		int index = item.getItemId() - 1;
		/* check if 內容選單數目合理 */
		if(index < mInfoSet.size()) {
			String masterId = mInfoSet.get(index).id;
			Intent i = Module.callIntroduction(this, masterId, Sys.instance.reader.book, Sys.instance.reader.chapter, mInfoType);
			Module.resetQueue();
			startActivityForResult(i, 3);
		}						
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Request code 3 matches the launch in onContextItemSelected; RESULT_CANCELED shows the
		// no-content alert.
		if(requestCode == 3 & resultCode == RESULT_CANCELED)
			Alert.box(AddMenuReader.this, R.string.ed_reader_name, R.string.eb_intro_no_content, null);
	}
	
}
