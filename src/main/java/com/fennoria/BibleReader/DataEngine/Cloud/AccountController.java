/*
 * Account screen that lets the user log in to or out of the cloud service. The table is rebuilt
 * from mCloud's login state: logged out it shows six rows (username, password, status, login
 * switch, forgot-password and create-account links); logged in it shows four, with the password
 * row removed. Turning the login switch on checks the entered name and password and network
 * access, then logs in; turning it off logs out. Each state change ends with reloadData, so
 * cellForRow and numberOfRowsInSection re-read isLoggedIn. Cloud responses are posted through
 * mHandler before they touch views.
 */
package com.fennoria.BibleReader.DataEngine.Cloud;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.fennoria.BibleReader.Cloud.CBCloud;
import com.fennoria.BibleReader.Cloud.CBResponse;
import com.fennoria.BibleReader.Common.Tools.NetTools;
import com.fennoria.BibleReader.DataEngine.R;
import com.fennoria.BibleReader.System.Alert;
import com.fennoria.BibleReader.eazi.EZSys;
import com.fennoria.BibleReader.eazi.EZTableView;
import com.fennoria.BibleReader.eazi.EZTableViewCell;

public class AccountController extends AccountBaseController implements CompoundButton.OnCheckedChangeListener,
View.OnClickListener {
	
	protected CBCloud mCloud;
	/**
	 * Created with the activity, so the Runnables posted from cloud callbacks run on the
	 * activity's thread.
	 */
	protected Handler mHandler = new Handler();
	
	protected final String cellId1 = "AccountCell";
	protected final String cellId2 = "DefaultCell";

	/**
	 * These views are captured while rows are bound in cellForRow, so they stay null until the
	 * username and password rows have been built.
	 */
	private EditText mInputName;
	private EditText mInputPass;
	private TextView mDisplayName;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		mCloud = CBCloud.init(this);
		mBackImage.setOnClickListener(this);
	}
	
	@Override
	protected void onResume() {
	    super.onResume();
	    
	    if (!mCloud.isLoggedIn()) {
		    // Retries with the stored credentials whenever the screen returns logged out, and
		    // reloads the rows once any response code arrives.
		    mCloud.autologin(mCloud.username(), mCloud.password(), new CBResponse() {
				public void onResponseCode(int code) {
					mHandler.post(new Runnable(){
						public void run() {
							mOptions.reloadData();
						}
					});
				}
		    });
	    }
	}
	
	@Override
	protected void onPause() {
	    super.onPause();
	    
	    // The connection is closed on each pause; onResume only logs in again when isLoggedIn
	    // reports false.
	    mCloud.closeConnection();
	}
	
	@Override
	public void didSelectRow(EZTableView tableView, View vow, int section, int row) {
		super.didSelectRow(tableView, vow, section, row);
		
		switch (row) {
		case 3:
			// Logged in, the rows shift up and row 3 is change-password; logged out it is the
			// login switch row.
			if (mCloud.isLoggedIn())
				mCloud.changePassword();
			break;
		case 4:
			mCloud.forgetPassword();
			break;
		case 5:
			mCloud.createAccount();
			break;
		}
	}
	
	@Override
	public int numberOfSections(EZTableView tableView) {
		return 1;
	}

	@Override
	public int numberOfRowsInSection(EZTableView tableView, int section) {
		// Logged in: 4 rows; logged out: 6. The one-row shift in cellForRow maps the shorter list
		// onto the same row kinds.
		return mCloud.isLoggedIn() ? 4 : 6;
	}

	@Override
	public float heightForRow(EZTableView tableView, int section, int row) {
		// 54 dp rows on API levels below 11, 44 dp from 11 up, converted to pixels.
		return EZSys.dip2px(this, Build.VERSION.SDK_INT < 11 ? 54.0f : 44.0f);
	}

	@Override
	public EZTableViewCell cellForRow(EZTableView tableView, EZTableViewCell cell, ViewGroup viewgroup, int section, int row) {
		EZTableViewCell account = null;
		EZTableViewCell entry = null;
		
		// A cell marked cellId1 is kept as the account cell to refill; any other cell, null
		// included, is kept as a candidate for the plain link rows 4 and 5.
		if (cell != null && cell.reuseIdendifier == cellId1) {
			account = cell;
		}
		else {
			entry = cell;
		}
			
		
		if (section == 0) {
			
			//No password row while logged in
			if (mCloud.isLoggedIn() && row  > 0)
				row ++;
			
			// Logged in, displayed rows 0, 1, 2, 3 become cell rows 0, 2, 3, 4: username, status,
			// login switch and change-password link.
			switch (row) {
			case 0:
				account = usernameCell(mCloud.username(), !mCloud.isLoggedIn(), account);
				mInputName = (EditText)account.getView(2);
				mDisplayName = (TextView)account.getView(1);
				// Logged in, the name is shown read-only and the row is disabled.
				account.setEnabled(mCloud.isLoggedIn() ? false : true);
				break;
			case 1:
				account = passwordCell(account);
				mInputPass = (EditText)account.getView(2);
				account.setEnabled(true);
				break;
			case 2:
				account = informationCell(account);
				// The status row's text view is handed to mCloud, which writes its messages into
				// it.
				mCloud.setMessageView((TextView)account.getView(1));
				account.setEnabled(false);
				break;
			case 3:
				account = actionCell(mCloud.isLoggedIn(), account);
				// mProgress is taken from whichever action row was bound last; onCheckedChanged
				// and the subclass show and hide it.
				mProgress = (ProgressBar)account.getView(4);
				account.setEnabled(true);
				break;
			case 4:
			case 5:
				// Plain link rows reuse the incoming cell only when it is marked cellId2;
				// otherwise a new default-style cell is built and marked.
				if (entry == null || entry.reuseIdendifier != cellId2) {
					entry = EZTableViewCell.fromStyleDefault(this);
					entry.label.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
					entry.reuseIdendifier = cellId2;
				}
				
				if (row == 4) {
					if (mCloud.isLoggedIn())
						entry.label.setText(R.string.ed_cloud_change_pass);
					else
						entry.label.setText(R.string.ed_cloud_forget_pass);
				}
				else
					entry.label.setText(R.string.ed_cloud_create_new);
				
				entry.setAccessory(true, true);
				entry.accessory.setFocusable(false);
				
				// Link rows return here, so the switch handling below applies only to rows 0 to 3.
				return entry;
			}

			CompoundButton check = (CompoundButton)account.getView(3);
			// The listener and tag are cleared first, so a switch in any other row stays inert and
			// onCheckedChanged ignores it; only row 3 gets this listener and the ACTION tag back.
			check.setOnCheckedChangeListener(null);
			check.setTag(null);
			if (row == 3) {
				check.setOnCheckedChangeListener(this);
				check.setTag(AccountCellFactory.ACCOUNT_ACTION);
			}
		}
		
		return account;
	}
	
	protected void hideKeyboard() {
		// Only hides the soft keyboard when an EditText holds focus; with no focused view or
		// another view type, nothing happens.
		View v = getCurrentFocus();
		if (v != null && (v instanceof EditText)) {
		    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
		}
	}

	/**
	 * Registered only on the back image, so any click here closes the screen.
	 */
	public void onClick(View v)	{
		finish();
	}

	public void onCheckedChanged(final CompoundButton buttonView, boolean isChecked) {
		// Ignores switches without the ACTION tag, which cellForRow sets on the login row alone.
		if (buttonView == null || buttonView.getTag() == null || buttonView.getTag().equals(AccountCellFactory.ACCOUNT_ACTION) == false)
			return;
		
		if (isChecked)
		{
			String name = null;
			String pass = null;
			// If the username or password row has not been bound yet, name and pass stay null and
			// the empty-input alert below is shown.
			if (mInputName != null && mInputPass != null)
			{
				name = mInputName.getText().toString().trim();
				pass = mInputPass.getText().toString().trim();
			}
			
			// Values are trimmed first, so input of only spaces counts as empty; the switch is
			// turned back off before returning.
			if (name == null || name.length() <= 0 || pass == null || pass.length() <= 0)
			{
				Alert.box (this, R.string.ed_alert, R.string.ed_cloud_input_account_info, null);
				buttonView.setChecked(false);
				return;
			}
			
			if (NetTools.isInternetConnected(this) == false) {
				Alert.box (this, R.string.ed_alert, R.string.ed_status_no_network, null);
				buttonView.setChecked(false);
				return;
			}
			
			mProgress.setVisibility(View.VISIBLE);
			hideKeyboard();

			mCloud.login(name, pass, new CBResponse() {
				public void onResponseCode(final int code) {
					mHandler.post(new Runnable(){
						public void run() {
							mProgress.setVisibility(View.GONE);
							// A negative code turns the switch back off; any other code reloads
							// the rows into the logged-in layout.
							if (code < 0) {
								buttonView.setChecked(false);
							}
							else
								mOptions.reloadData();
						}
					});
				}
			});
		}
		else
		{
			// Turning the switch off logs out at once and reloads, which brings back the password
			// and link rows.
			mProgress.setVisibility(View.GONE);
			
			mCloud.logout();
			
			mOptions.reloadData();
		}
	}
	
	private EZTableViewCell usernameCell(String name, boolean enable, EZTableViewCell cell)	{
		String key = AccountCellFactory.ACCOUNT_USERNAME;
		
		if (cell == null)
			cell = AccountCellFactory.create(this, key, null);
		else
			AccountCellFactory.setType(cell, key, null);
		
		EditText input = (EditText)cell.getView(AccountCellFactory.itemEntry);
		TextView display = (TextView)cell.getView(AccountCellFactory.itemInfo);
		TextView label = (TextView)cell.getView(AccountCellFactory.itemName);
		
		// enable true shows an editable field filled with name; false hides it and shows name as
		// plain text.
		input.setHint(R.string.ed_cloud_account_hint);
		
		if (enable) {
			display.setVisibility(View.GONE);
			input.setVisibility(View.VISIBLE);
			input.setText(name);
		}
		else {
			input.setVisibility(View.GONE);
			display.setVisibility(View.VISIBLE);
			display.setText(name);
		}
		
		label.setText(R.string.ed_cloud_account);
		
		return cell;
	}

	private EZTableViewCell passwordCell(EZTableViewCell cell)
	{
		String key = AccountCellFactory.ACCOUNT_PASSWORD;
		
		if (cell == null)
			cell = AccountCellFactory.create(this, key, null);
		else
			AccountCellFactory.setType(cell, key, null);
		
		EditText input = (EditText)cell.getView(AccountCellFactory.itemEntry);
		TextView label = (TextView)cell.getView(AccountCellFactory.itemName);

		label.setText(R.string.ed_cloud_password);
		// The password field is emptied each time the row is bound, so a reload after login or
		// logout never keeps the typed password.
		input.setText("");
		input.setHint(R.string.ed_cloud_passowrd_hint);
		
		return cell;
	}

	private EZTableViewCell informationCell(EZTableViewCell cell)
	{
		String key = AccountCellFactory.ACCOUNT_INFO;
		
		if (cell == null)
			cell = AccountCellFactory.create(this, key, null);
		else
			AccountCellFactory.setType(cell, key, null);
		
		TextView label = (TextView)cell.getView(AccountCellFactory.itemName);
		
		label.setText(R.string.ed_cloud_status);
		
		return cell;
	}

	private EZTableViewCell actionCell(boolean login, EZTableViewCell cell)
	{
		String key = AccountCellFactory.ACCOUNT_ACTION;
		
		if (cell == null)
			cell = AccountCellFactory.create(this, key, this);
		else
			AccountCellFactory.setType(cell, key, this);
		
		TextView label = (TextView)cell.getView(AccountCellFactory.itemName);
		CompoundButton action = (CompoundButton)cell.getView(AccountCellFactory.itemSwitch);
		
		label.setText(R.string.ed_cloud_login_text);
		// The switch mirrors the login state passed in, so after a reload it is on only while
		// logged in.
		action.setChecked(login);
		
		return cell;
	}

}
