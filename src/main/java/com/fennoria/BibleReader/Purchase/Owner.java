/*
 * Manages already-bought items: the user can view one item's details, re-download items, or delete
 * installed content, singly or through multi-selection. Four image keys change role with the mode.
 * Each key's tag holds an action code plus NORMAL_LIST_MODE, and onClick subtracts that offset to
 * dispatch. setupListMode switches between the normal list and checkbox choice mode.
 * setupDisplayMode(21) shows one item and 20 returns to the list. The selection lives in
 * mSelected, which the context menu and onMenuAction read. Deletion runs on a worker thread and
 * reports back to the UI thread through mHandler.
 */
package com.fennoria.BibleReader.Purchase;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;

import com.fennoria.BibleReader.Common.Tools.Html;
import com.fennoria.BibleReader.DataEngine.R;
import com.fennoria.BibleReader.DataEngine.UserRecord.ConfigDatabase;
import com.fennoria.BibleReader.Storage.Installer;
import com.fennoria.BibleReader.Storage.ListBundle;
import com.fennoria.BibleReader.System.Alert;
import com.fennoria.BibleReader.System.BaseInfo;
import com.fennoria.BibleReader.System.Module;
import com.fennoria.BibleReader.System.Sys;

import java.util.ArrayList;

public class Owner extends BaseBuyer {
	/**
	 * Also the offset added to action codes stored in view tags; e.g. REFRESH is stored as 1011.
	 */
	private final int NORMAL_LIST_MODE = 1000; 
	private final int CHOICE_LIST_MODE = NORMAL_LIST_MODE + 1; 

	private final int CHOOSE = 10;
	private final int REFRESH = 11;
	private final int CONFIRM = 12;
	private final int SELECT_ALL = 13;
	private final int UNSELECT_ALL = 14;
	private final int GO_BACK = 15;
	private final int DELETE = 16;
	private final int DOWNLOAD = 17;
	private final int GO_EXIT = 18;
	private int mMode = NORMAL_LIST_MODE;
	private ProgressDialog mPd;
	private Handler mHandler = new Handler();

	private final int MENU_DELETE = Menu.FIRST + 0;
	private final int MENU_DOWNLOAD = Menu.FIRST + 1;
	private final int MENU_CANCEL = Menu.FIRST + 3;
	private final int MENU_EXIT = Menu.FIRST + 4;
	private ArrayList<ListBundle> mSelected;

    @Override
	public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
    	ArrayList<ListBundle> items = mAdapter.getShownItems();
    	
    	// A position past the last shown item triggers a refresh, unless a load is already
    	// running.
    	if(position < items.size()) {
    		mSelectedPackage = items.get(position);
        	setupDisplayMode(21);
    	}
    	else {
        	if(!mAlist.isLoading) refresh();
    	}
	}
        
    // Handles UI view events.
    @Override
    public void onClick(View view) {
    	// Views without an action code have a null tag. That is checked only after the download
    	// and delete buttons are handled.
    	Integer tag = (Integer)view.getTag();
    	
    	if(view.equals(mDownload)) {
    		if(mSelectedPackage != null) {
            	mSelected = new ArrayList<ListBundle>(1);
            	mSelected.add(mSelectedPackage);
    			onMenuAction(MENU_DOWNLOAD);
    		}
    		// After a single download is started, the tag is forced to GO_BACK so the switch below
    		// returns from the detail view to the list.
    		tag = GO_BACK + NORMAL_LIST_MODE;
    	}    	
    	if(view.equals(mDelete)) {
    		if(mSelectedPackage != null) {
            	mSelected = new ArrayList<ListBundle>(1);
            	mSelected.add(mSelectedPackage);
    			onMenuAction(MENU_DELETE);
    		}
    		// Leaving the detail view happens only after the user confirms the deletion dialog in
    		// onMenuAction.
    		return;
    	}    	    	

    	if(tag == null) return;
    	// Strips the offset; e.g. tag 1012 gives 12, which is CONFIRM.
    	switch(tag - NORMAL_LIST_MODE) {
    	case CHOOSE: 
        	if(!mAlist.isLoading) setupListMode(CHOICE_LIST_MODE);
    		break;
    	case REFRESH: 
    		refresh();
    		break;
    	case CONFIRM: 
    		mSelected = mAdapter.getSelectedItems();
        	// The list is registered for a context menu only while the menu is opened, so long
        	// presses on the list do not open it at other times.
        	registerForContextMenu(mList);
            openContextMenu(mList);
            unregisterForContextMenu(mList);
    		break;
    	case SELECT_ALL: 
        	mAdapter.setAllChecked(true);
        	mImgKey4.setImageResource(R.drawable.edb_unselectall_button);
        	// Key 4 toggles between select-all and unselect-all by swapping its image and tag.
        	mImgKey4.setTag(UNSELECT_ALL + NORMAL_LIST_MODE);        	
    		break;
    	case UNSELECT_ALL: 
        	mAdapter.setAllChecked(false);
        	mImgKey4.setImageResource(R.drawable.edb_selectall_button);
        	mImgKey4.setTag(SELECT_ALL + NORMAL_LIST_MODE);
    		break;
    	case GO_BACK: 
    		setupDisplayMode(20);
    		break;
    	case DELETE: 
    		mSelected = mAdapter.getSelectedItems();
    		// With nothing checked, a toast is shown and nothing is deleted; the DOWNLOAD case
    		// below does the same.
    		if(mSelected == null || mSelected.isEmpty()) {
    			Toast.makeText(this, Sys.d.str(R.string.ed_sales_select_item), Toast.LENGTH_SHORT).show();
        		break;
    		}
        	onMenuAction(MENU_DELETE);
        	break;
    	case DOWNLOAD: 
    		mSelected = mAdapter.getSelectedItems();
    		if(mSelected == null || mSelected.isEmpty()) {
    			Toast.makeText(this, Sys.d.str(R.string.ed_sales_select_item), Toast.LENGTH_SHORT).show();
        		break;
    		}
    		onMenuAction(MENU_DOWNLOAD);
    		break;
    	case GO_EXIT:
    		onMenuAction(MENU_EXIT);
    		break;
    	}
    }    

	public void refresh() {
		mImgKey1.setVisibility(View.GONE);
		super.refresh();    	
	}
	
	public void onDataChanged(boolean result) {
		super.onDataChanged(result);
	    // refresh hides key 1; here it reappears only when result is false.
	    if(!result) mImgKey1.setVisibility(View.VISIBLE);
	}

    @Override
    protected void onPause() {
    	super.onPause();
    	// Leaving the screen drops choice mode and closes any open context menu.
    	setupListMode(NORMAL_LIST_MODE);
    	closeContextMenu();
    }
    
	@Override
    public void onResume() {
    	super.onResume();
    	
	    if(mAlist.isLoading) mImgKey1.setVisibility(View.GONE);
	    else mImgKey1.setVisibility(View.VISIBLE);
    }
    
    @Override
	protected void setupCustomLayout() {
    	mImgKey1.setOnClickListener(this);
    	mImgKey2.setOnClickListener(this);
    	mImgKey3.setOnClickListener(this);
    	mImgKey4.setOnClickListener(this);
    	
    	mPurchase.setVisibility(View.GONE);
    	mDownload.setVisibility(View.VISIBLE);
    	mDelete.setVisibility(View.VISIBLE);
		mListType = "Item was bought";

		mAdapter.setItems(mListType);
    	setupListMode(NORMAL_LIST_MODE);
	}
			    
    protected void reInstallPackages(ArrayList<ListBundle> bundles) {
    	// A null or empty selection does nothing.
    	if(bundles == null || bundles.isEmpty()) return;
    	
    	ConfigDatabase cdb = ConfigDatabase.getInstance();
		ArrayList<String> pkgs = new ArrayList<String>();
		for(ListBundle bundle:bundles) {
			// Free bundles are installed one by one right away. The others are recorded as pending
			// and passed together in one Module.callPurchase call, which runs even when the array
			// is empty.
			if(bundle.type.equals("free")) {
				reInstallFreePackage(bundle);
			}
			else {
				cdb.addPending(bundle.pkg, bundle);
				pkgs.add(bundle.pkg);
			}
		}
		
   		Module.callPurchase(this, "Request to resume to install", pkgs.toArray(new String[0]));
    }

    protected void reInstallFreePackage(ListBundle bundle) {
		bundle.type = "free";
		ConfigDatabase.getInstance().addPending(bundle.pkg, bundle);
		Module.install(this, bundle.pkg);    	
	}    

	protected void removePackages(final ArrayList<ListBundle> bundles) {
		// A null argument is the completion signal posted by postRemovePackages: dismiss the
		// dialog and refresh the purchased packages. This happens only while a dialog is open.
		if(bundles == null) {
			if(mPd != null) {
				mPd.dismiss();
				mPd = null;

				mAlist.updatePurchasedPackages();
			}
		}
		else {
			String message = "<font color=\""+Sys.d.str(R.string.ed_pdlg_font_color)+"\">"+
			Sys.d.str(R.string.ed_purchase_deleting_message) + "</font>"; 
			mPd = ProgressDialog.show(this, 
					Sys.d.str(R.string.ed_purchase_context_delete), Html.fromHtml(message)); 
			// The dialog cannot be cancelled, so the user waits until the removal thread finishes.
			mPd.setCancelable(false);		
			new Thread() {
				public void run() {
					postRemovePackages(bundles);
				}
			}.start();
		}
	}

	private void postRemovePackages(ArrayList<ListBundle> bundles) {
		// Refreshed before the scan below reads getGlobalResources.
		Sys.d.refreshResources();
		
		ArrayList<String> pkgs = new ArrayList<String>();
    	for(ListBundle bundle:bundles) pkgs.add(bundle.pkg);
		
    	for(BaseInfo info:Sys.d.getGlobalResources()) {
    		// A resource matches when its full pkgname, or the part before its first "+", is a
    		// selected package; e.g. "abc+2" matches selection "abc".
    		String key = info.pkgname.split("\\+")[0];
    		if(pkgs.contains(info.pkgname) || pkgs.contains(key)) {
    			Installer.remove(info);
    		}
    	}

    	// Back to the UI thread through mHandler, which was created on the activity's thread.
    	mHandler.post(new Runnable() {
			public void run() {
				removePackages(null);
			}
		});
	} 
	
	private void setupListMode(int action) {
    	mMode = action;
    	
    	if(action == CHOICE_LIST_MODE) {
    		mImgKey3.setVisibility(View.GONE);

    		mImgKey1.setTag(GO_EXIT + NORMAL_LIST_MODE);
    		mImgKey1.setImageResource(R.drawable.edb_back_button);

    		mImgKey2.setTag(DELETE + NORMAL_LIST_MODE);
    		mImgKey2.setImageResource(R.drawable.edb_trash_button);
    		mImgKey2.setVisibility(View.VISIBLE);

			// The download key is offered only when the list is not showing previous records.
			if(!mAlist.isPreviousRecords) {
				mImgKey3.setTag(DOWNLOAD + NORMAL_LIST_MODE);
				mImgKey3.setImageResource(R.drawable.edb_download_button); 	    				
				mImgKey3.setVisibility(View.VISIBLE);
			}

    		mImgKey4.setTag(SELECT_ALL + NORMAL_LIST_MODE);
    		mImgKey4.setImageResource(R.drawable.edb_selectall_button);
    		mImgKey4.setVisibility(View.VISIBLE);    	
    		    		
    		// Entering choice mode clears earlier checks.
    		mAdapter.setAllChecked(false);
    		mAdapter.enableCheckBox(true);
    	}
    	else {
        	mImgKey2.setVisibility(View.GONE);
        	mImgKey3.setVisibility(View.GONE);
        	
    		mImgKey1.setTag(CHOOSE + NORMAL_LIST_MODE);
    		mImgKey4.setTag(REFRESH + NORMAL_LIST_MODE);

    		mImgKey1.setImageResource(R.drawable.edb_setup_button);
    		mImgKey4.setImageResource(R.drawable.edb_renew_button);

    		mAdapter.enableCheckBox(false);    		
    	}
	}

    @Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		
		menu.setHeaderTitle(Sys.d.str(R.string.ed_purchase_context_title));		
		// Delete and download entries appear only with a non-empty selection; cancel and exit are
		// always added.
		if(mSelected != null && !mSelected.isEmpty()) {
			menu.add(0, MENU_DELETE, 0, Sys.d.str(R.string.ed_purchase_context_delete));
			menu.add(0, MENU_DOWNLOAD, 0, Sys.d.str(R.string.ed_purchase_context_download));
		}
		menu.add(0, MENU_CANCEL, 0, Sys.d.str(R.string.ed_purchase_context_cancel));
		menu.add(0, MENU_EXIT, 0, Sys.d.str(R.string.ed_purchase_context_exit));
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		super.onContextItemSelected(item);
		
		// MENU_CANCEL matches no case in onMenuAction, so choosing it does nothing.
		if(mSelected != null) onMenuAction(item.getItemId());
		return false;
	}
	
	private void onMenuAction(int action) {
		switch (action) {
		case MENU_DELETE:
			if(mSelected != null) {
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						// After confirmation, the items leave the shown list first. Then the
						// screen returns to list mode and background removal starts.
						mAdapter.getShownItems().removeAll(mSelected);
						
						setupDisplayMode(20);
						setupListMode(NORMAL_LIST_MODE);
						removePackages(mSelected);
					}
				};	
				showAlert(R.string.ed_purhcase_context_delete_warning, listener);
			}
			break;
			
		case MENU_DOWNLOAD:
	   		setupListMode(NORMAL_LIST_MODE);
	   		reInstallPackages(mSelected);
			break;
			
		case MENU_EXIT:
			setupListMode(NORMAL_LIST_MODE);
			break;
		}
	}    

	private void showAlert(int message, DialogInterface.OnClickListener listener) {
		showAlert(Sys.d.str(message), listener);
	}

	private void showAlert(String message, DialogInterface.OnClickListener listener) {
		Alert.box(this, R.string.ed_alert, message, listener, null);
	}

	@Override
	protected void setupDisplayMode(int mode) {
		super.setupDisplayMode(mode);

		// Mode 21 is the single-item detail view: key 1 becomes a back button and key 4 is hidden.
		if(mode == 21) {
			mImgKey1.setTag(GO_BACK + NORMAL_LIST_MODE);
			mImgKey1.setImageResource(R.drawable.edb_back_button);

			mImgKey4.setVisibility(View.GONE);

			// Fills the order number of the selected package into the format string.
			if(mSelectedPackage != null) mInvoice.setText(String.format(
					Sys.d.str(R.string.ed_sales_order_format), mSelectedPackage.order));
		}
		else {
			mImgKey1.setTag(CHOOSE + NORMAL_LIST_MODE);
			mImgKey1.setImageResource(R.drawable.edb_setup_button);

			mImgKey4.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onUpdateFound(int result) {}
}
