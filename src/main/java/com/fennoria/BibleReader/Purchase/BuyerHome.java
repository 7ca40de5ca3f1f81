/*
 * Builds the store screen as a set of tabs, each hosting its own activity: paid items (Buyer),
 * free items (FreeUser) and bought items (Owner). A fourth FAQ tab is added only when billing is
 * supported; otherwise an alert is shown instead. Each tab gets a custom indicator that
 * createTabView inflates, and the tab's localized string serves as both its label and its tag.
 * Sys.d.isBookStoreShown is set true when the screen restarts and false on back press.
 */
package com.fennoria.BibleReader.Purchase;

import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TabHost;
import android.widget.TextView;

import com.fennoria.BibleReader.DataEngine.R;
import com.fennoria.BibleReader.System.Alert;
import com.fennoria.BibleReader.System.Sys;

public class BuyerHome extends TabActivity {
	private TabHost mTabHost;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before anything below reads Sys.d, because setupTab and the billing check both
        // depend on it.
        Sys.init(this);
        setContentView(R.layout.ed_tab_main); 

        mTabHost = (TabHost)findViewById(android.R.id.tabhost);
        mTabHost.getTabWidget().setDividerDrawable(R.drawable.ed_tab_bg_separator); 
        
		Intent buyer = new Intent(this, Buyer.class);
		setupTab(new TextView(this), R.string.ed_purchase_paid_tab, buyer);

		Intent freeuser = new Intent(this, FreeUser.class);
		setupTab(new TextView(this), R.string.ed_purchase_free_tab, freeuser);

   		Intent owner = new Intent(this, Owner.class);
		setupTab(new TextView(this), R.string.ed_purchase_bought_tab, owner);

		if(!Sys.d.billingSupported) {
			Alert.box(this, R.string.ed_alert, R.string.ed_status_billing_not_supported, null, null);
		}
		else {
			Intent faqhelper = new Intent(this, FAQHelper.class);
			setupTab(new TextView(this), R.string.ed_purchase_faq_tab, faqhelper);
		}
    }

    @Override
    protected void onRestart() {
    	super.onRestart();
    	Sys.d.isBookStoreShown = true;
    }
    
	@Override
	public void onPause() {
		super.onPause();
		// Applies the fade animation when the screen is paused.
		overridePendingTransition(R.anim.ed_fade_in, R.anim.ed_fade_out);
	}
	
    private void setupTab(final View view, int resourceId, Intent content) { 
    	// The localized string is both the TabSpec tag and the indicator text.
    	final String tag = Sys.d.str(resourceId); 
    	View tabview = createTabView(mTabHost.getContext(), tag); 

    	// The content factory that returns the passed view is replaced on the next line by the
    	// Intent. The tab therefore shows the Intent's activity rather than the bare TextView.
    	TabHost.TabSpec setContent = mTabHost.newTabSpec(tag).setIndicator(tabview).setContent( 
    			new TabHost.TabContentFactory() { 
    				public View createTabContent(String tag) {return view;} }); 
    	setContent.setContent(content);
    	mTabHost.addTab(setContent); 
    } 

    private static View createTabView(final Context context, final String text) { 
    	// Inflated without a parent; the TabHost attaches the view when the tab is added.
    	View view = LayoutInflater.from(context).inflate(R.layout.ed_tabs_bg, null); 
    	TextView tv = (TextView) view.findViewById(R.id.ed_tabs_text); 
    	tv.setText(text); 
    	return view; 
    } 

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		Sys.d.isBookStoreShown = false;
	}    
}
