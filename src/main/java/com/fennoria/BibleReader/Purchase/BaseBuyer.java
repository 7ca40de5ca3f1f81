/*
 * Shared Android screen for browsing store packages: a list backed by the ActiveList singleton,
 * and a detail page for one selected ListBundle. onCreate wires the views, registers this activity
 * as the list listener, runs the subclass hook setupCustomLayout, restores the saved list type,
 * then passes the launching intent to onNewIntent. setupDisplayMode switches between list and
 * detail, and Back returns from the detail page to the list before it leaves the screen.
 * onDataChanged updates the adapter and hides the progress bar once no more data is expected.
 */
package com.fennoria.BibleReader.Purchase;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fennoria.BibleReader.DataEngine.R;
import com.fennoria.BibleReader.Storage.ActiveList;
import com.fennoria.BibleReader.Storage.ActiveListAdapter;
import com.fennoria.BibleReader.Storage.ListBundle;
import com.fennoria.BibleReader.System.Sys;
import com.fennoria.BibleReader.eazi.EZActivity;

@SuppressWarnings("deprecation")
public abstract class BaseBuyer extends EZActivity implements AdapterView.OnItemClickListener, View.OnClickListener, ActiveList.ActiveListListener {

	final String XML_LIST = "XML List";
	final String LIST_TYPE = "List type";
	/**
	 * setupDisplayMode shows the detail page only for TEXT_MODE; any other value shows the list.
	 */
	protected final int LIST_MODE = 20;
	protected final int TEXT_MODE = 21;

	public static final String FREE = "Item is free";
	public static final String SALES = "Item for sales";
	public static final String BOUGHT = "Item was bought";
	public static final String HELPER = "Ask for help";
	public static final String REPAIR = "Need to recover";
	

	protected ListView mList;
	protected RelativeLayout mPage;
	protected ImageView mImage;
	protected ProgressBar mProgress;
	protected TextView mTitle, mPrice, mContent, mInvoice;
	protected Button mPurchase, mDownload, mDelete;
	protected ImageView mImgKey1, mImgKey2, mImgKey3, mImgKey4;
	protected ActiveList mAlist;
	protected ActiveListAdapter mAdapter;
	protected String mListType = SALES;
	protected ListBundle mSelectedPackage = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.ed_buyer_main);
		Sys.init(this);

		mList = (ListView) findViewById(R.id.ed_buyer_list);

		mPage = (RelativeLayout) findViewById(R.id.ed_buyer_info);
		mPage.setVisibility(View.GONE);

		mImgKey1 = (ImageView) findViewById(R.id.ed_buyer_imgkey1);
		mImgKey2 = (ImageView) findViewById(R.id.ed_buyer_imgkey2);
		mImgKey3 = (ImageView) findViewById(R.id.ed_buyer_imgkey3);
		mImgKey4 = (ImageView) findViewById(R.id.ed_buyer_imgkey4);

		mImage = (ImageView) findViewById(R.id.ed_buyer_image);
		mTitle = (TextView) findViewById(R.id.ed_buyer_text1);
		mPrice = (TextView) findViewById(R.id.ed_buyer_text2);
		mContent = (TextView) findViewById(R.id.ed_buyer_text3);
		mInvoice = (TextView) findViewById(R.id.ed_buyer_invoice_no);

		mPurchase = (Button) findViewById(R.id.ed_buyer_confirm);
		mPurchase.setOnClickListener(this);
		mDownload = (Button) findViewById(R.id.ed_buyer_download);
		mDownload.setOnClickListener(this);
		mDelete = (Button) findViewById(R.id.ed_buyer_delete);
		mDelete.setOnClickListener(this);

		mProgress = (ProgressBar) findViewById(R.id.ed_buyer_progress);

		mAlist = ActiveList.getInstance();
		mAdapter = new ActiveListAdapter(this, mAlist);
		mAlist.setListener(this, this);
		mList.setAdapter(mAdapter);
		mList.setOnItemClickListener(this);

		// Runs after every view and the adapter exist, so subclasses can use them, and before the
		// saved list type is restored, so a saved value replaces whatever the subclass set.
		setupCustomLayout();

		if (savedInstanceState != null) {
			// If the bundle was saved without this key, because getCurrentXML was null, getString
			// returns null and mListType becomes null.
			mListType = savedInstanceState.getString(LIST_TYPE);
		}

		mAlist.refreshEmpty();
		onNewIntent(getIntent());
	}

	protected void refresh() {
		// A refresh starts only when none is loading, and the progress bar appears only when
		// refresh() returns true.
		if (mAlist.isLoading == false) {
			if (mAlist.refresh()) {
				mProgress.setVisibility(View.VISIBLE);
			}
		}
	}

	protected abstract void setupCustomLayout();

	/**
	 * Empty by default; onCreate passes the launching intent here, so subclasses can react to it.
	 */
	@Override
	protected void onNewIntent(Intent intent) {}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		if (mAlist.getCurrentXML() != null) {
			outState.putString(LIST_TYPE, mListType);
		}
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onPause() {
		super.onPause();
		overridePendingTransition(R.anim.ed_fade_in, R.anim.ed_fade_out);
	}

	@Override
	public void onResume() {
		super.onResume();
		if (mAlist.isLoading) {
			mProgress.setVisibility(View.VISIBLE);
		} else {
			mProgress.setVisibility(View.GONE);
		}
		// Registers this activity again, because onBackPressed passes null when it leaves.
		mAlist.setListener(this, this);
		mAdapter.notifyDataSetChanged();
		// Resuming always returns to the list, so the detail page is not kept across a pause.
		setupDisplayMode(LIST_MODE);
	}

	@Override
	public void onBackPressed() {
		if (mPage.isShown()) {
			// Reuses the click handler for mImgKey1 to go back; Buyer treats that view as its back
			// button.
			onClick(mImgKey1);
		} else {
			mAlist.setListener(this, null);
			Sys.d.refreshResources();
			super.onBackPressed();
		}
	}

	protected void setupDisplayMode(int mode) {

		if (mode == TEXT_MODE) {
			mPage.setVisibility(View.VISIBLE);
			mList.setVisibility(View.GONE);

			if (mSelectedPackage != null) {
				// Fills the page only when a package is selected; otherwise the earlier contents
				// stay.
				mImage.setImageBitmap(mSelectedPackage.getBitmap());
				mTitle.setText(mSelectedPackage.name);
				mPrice.setText(mSelectedPackage.price);
				mContent.setText(mSelectedPackage.getDescription());
			}
		} else {
			mPage.setVisibility(View.GONE);
			mList.setVisibility(View.VISIBLE);

			// Drops the bitmap when the detail page is hidden.
			mImage.setImageBitmap(null);
		}
	}

	@Override
	public void onDataChanged(boolean hasMore) {
		mAdapter.notifyDataSetChanged();

		// The bar stays visible while more data is expected.
		if (!hasMore) {
			mProgress.setVisibility(View.GONE);
		}
	}
}
