/*
 * Base account screen: it inflates the account layout, binds the back image, title and option
 * table, and registers itself as the table's data source and listener. Every table callback here
 * returns an empty default (no sections, no rows, null cells, no deletion), so the table stays
 * blank until a subclass overrides these methods. onResume reloads the table each time the screen
 * comes back, so the rows follow whatever state the subclass reads. mProgress is declared here but
 * left unassigned; subclasses set it when they build their rows.
 */
package com.fennoria.BibleReader.DataEngine.Cloud;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.fennoria.BibleReader.DataEngine.R;
import com.fennoria.BibleReader.System.Sys;
import com.fennoria.BibleReader.eazi.EZActivity;
import com.fennoria.BibleReader.eazi.EZTableView;
import com.fennoria.BibleReader.eazi.EZTableViewCell;

public class AccountBaseController extends EZActivity implements EZTableView.EZTableViewDataSource,
EZTableView.EZTableViewListener {
	
	protected ProgressBar mProgress;
	protected ImageView mBackImage;
	protected TextView mTitle;
	protected EZTableView mOptions; 
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Sys is set up with this activity before the layout is inflated and any view is looked
		// up.
		Sys.init(this);
		
		setContentView(R.layout.ed_account);
		
		mBackImage = (ImageView) findViewById(R.id.ed_ac_img_button);
		
		mTitle = (TextView)findViewById(R.id.ed_ac_title);
		mTitle.setText(R.string.ed_cloud_title);
		
		mOptions = (EZTableView) findViewById(R.id.ed_ac_list);
		mOptions.dataSource = this;
		mOptions.listener = this;
		
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// Runs on every pause, so leaving this screen by any route uses the fade animations.
		overridePendingTransition(R.anim.ed_fade_in, R.anim.ed_fade_out);
	}

	@Override
	protected void onResume() {
	    super.onResume();
	    
	    // Reloading here rather than only in onCreate rebuilds the rows whenever the user returns,
	    // for example after another activity has changed account state.
	    mOptions.reloadData();
	}
	
	@Override
	public int numberOfSections(EZTableView tableView) { return 0; }

	@Override
	public int numberOfRowsInSection(EZTableView tableView, int section) { return 0; }

	@Override
	public EZTableViewCell cellForRow(EZTableView tableView, EZTableViewCell cell, ViewGroup viewgroup, int section, int row) {
		return null;
	}

	@Override
	public float heightForRow(EZTableView tableView, int section, int row) { return 0; }

	@Override
	public String titleForSection(EZTableView tableView, int section) { return null; }

	@Override
	public boolean canDelete(EZTableView tableView, int section, int row) { return false; }

	@Override
	public void commitDelete(EZTableView tableView, int section, int[] rows) { }

	@Override
	public View viewForHeaderInSection(EZTableView tableView, int section) { return null; }

	@Override
	public void accessoryButtonTapped(EZTableView tableView, int section, int row) { }
	
	@Override
	public void didSelectRow(EZTableView tableView, View vow, int section, int row) {
	}

}
