/*
 * Extends the account screen with a second section of cloud operations, shown only while logged
 * in. Section 0 is passed to AccountController unchanged; section 1 has one row for a device that
 * is not registered (new or renewed registration, chosen by whether a signature is stored) and
 * three once registered (sync purchases, upload, download). didSelectRow maps the tapped row to an
 * AC_ action code and process starts it. Upload and download first ask for confirmation: process
 * stores the message id in messageId and the dialog listener mClick reads it to decide which
 * transfer to run. Each finished request hides mProgress and reloads the table through
 * finishLoading.
 */
package com.fennoria.BibleReader.DataEngine.Cloud;

import android.content.DialogInterface;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;

import com.fennoria.BibleReader.Cloud.CBResponse;
import com.fennoria.BibleReader.DataEngine.R;
import com.fennoria.BibleReader.System.Alert;
import com.fennoria.BibleReader.eazi.EZTableView;
import com.fennoria.BibleReader.eazi.EZTableViewCell;

public class AccountOperateController extends AccountController {

	/**
	 * Default action code; process has no case for it, so a row that maps to nothing does nothing.
	 */
	private static final int AC_UNDEFINED = -100;
	
	private static final int AC_UPLOAD_DATA = 102;
	private static final int AC_DOWNLOAD_DATA = 103;
	private static final int AC_SYNC_PURCHASE = 104;
	private static final int AC_REGISTER_NEW =  105;
	private static final int AC_REGISTER_UPDATE = 106;
	
	@Override
	public int numberOfSections(EZTableView tableView) {
		return mCloud.isLoggedIn() ? 2 : 1;
	}

	@Override
	public int numberOfRowsInSection(EZTableView tableView, int section) {
		if (section == 0)
			return super.numberOfRowsInSection(tableView, section);

		// Registered: sync, upload and download rows; not registered: only the registration row.
		return mCloud.isRegistred() ? 3 : 1;
	}

	@Override
	public EZTableViewCell cellForRow(EZTableView tableView, EZTableViewCell cell, ViewGroup viewgroup, int section, int row) {
		
		if (section == 0)
			return  super.cellForRow(tableView, cell, viewgroup, section, row);
		
		// Operation rows reuse the incoming cell only when it is marked cellId2, the same marker
		// as the base class link rows.
		if (cell == null || cell.reuseIdendifier != cellId2) {
			cell = EZTableViewCell.fromStyleDefault(this);
			cell.label.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
			cell.reuseIdendifier = cellId2;
		}
		
		cell.setAccessory(false, true);
		
		switch (row) {
		case 0:
			if (mCloud.isRegistred())
				cell.label.setText(R.string.ed_cloud_sync_purchase_records);
			else {
				String signature = mCloud.loadSignature();
				if (signature != null) 
					cell.label.setText(R.string.ed_cloud_renew_registration);
				else
					cell.label.setText(R.string.ed_cloud_new_registration);
			}
			break;
		case 1:
			cell.label.setText(R.string.ed_cloud_upload_data);
			break;
		case 2:
			cell.label.setText(R.string.ed_cloud_download_data);
			break;
		}
		
		return cell;
	}
	
	@Override
	public void didSelectRow(EZTableView tableView, View vow, int section, int row) {
		
		if (section == 0) {
			super.didSelectRow(tableView, vow, section, row);
			return;
		}
		
		// Row 0 repeats the label logic of cellForRow, so the action always matches the text
		// shown; rows 1 and 2 exist only once registered.
		int action = AC_UNDEFINED;
		if (row == 0) {
			if (mCloud.isRegistred())
				action = AC_SYNC_PURCHASE;
			else {
				String signature = mCloud.loadSignature();
				if (signature != null) 
					action = AC_REGISTER_UPDATE;
				else
					action = AC_REGISTER_NEW;
			}
		}
		
		if (row == 2)
			action = AC_DOWNLOAD_DATA;
		else if (row == 1)
			action = AC_UPLOAD_DATA;

		process(action);
	}

	/**
	 * Written by process before the confirmation dialog opens and read by mClick when a button is
	 * pressed; it keeps the last upload or download request.
	 */
	private int messageId;
	private void process (int action) {
		
		switch (action) {
		case AC_SYNC_PURCHASE:
			mProgress.setVisibility(View.VISIBLE);
			// Two steps: records are saved first, and only a 3000 code from the save starts the
			// restore; a completion message is set only when the restore also returns 3000.
			mCloud.savePurchaseRecordsToServerWithResponse(new CBResponse(){
				public void onResponseCode(int code) {
					if (code == 3000)
						mCloud.restorePurchaseRecordsFromServerWithResponse(new CBResponse() {
							public void onResponseCode(int code) {
								if (code == 3000)
									mCloud.setMessage(R.string.ed_cloud_sync_records_completed);
								finishLoading();
							}
						});
					else
						finishLoading();
				}
			});
			break;
		case AC_DOWNLOAD_DATA:
			messageId = R.string.ed_cloud_download_alert;
			Alert.box (this, R.string.ed_cloud_title, messageId, mClick, null);
			break;
		case AC_UPLOAD_DATA:
			messageId = R.string.ed_cloud_upload_alert;
			Alert.box (this, R.string.ed_cloud_title, messageId, mClick, null);
			break;
		case AC_REGISTER_NEW:
			mProgress.setVisibility(View.VISIBLE);
			// Both registration paths share mDefaultResponse, which clears the stored signature on
			// a -2000 code before finishing.
			mCloud.registerDeviceSignatureToResponse(mDefaultResponse);
			break;
		case AC_REGISTER_UPDATE:
			mProgress.setVisibility(View.VISIBLE);
			mCloud.updateSignatureWitCurrenDeviceToResponse(mDefaultResponse);
			break;
		}
	}
	
	private void finishLoading() {
		mProgress.setVisibility(View.GONE);
		// Reloading after each operation refreshes the registration-dependent row count and
		// labels.
		mOptions.reloadData();
	}

	private final CBResponse mDefaultResponse = new CBResponse() {
		public void onResponseCode( int code ) {
			if (code == -2000)
				mCloud.clearSignature();
			
			finishLoading();
		}
	};
	
	private final DialogInterface.OnClickListener mClick = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
        	// Which transfer runs depends on messageId rather than on the button that was pressed.
        	if (messageId == R.string.ed_cloud_upload_alert) {
				mProgress.setVisibility(View.VISIBLE);
				mCloud.uploadDataToServerWithResponse(mDefaultResponse);
			}
			else if (messageId == R.string.ed_cloud_download_alert) {
				mProgress.setVisibility(View.VISIBLE);
				mCloud.downloadDataFromServerWithResponse(mDefaultResponse);
			}
        }
	};

}
