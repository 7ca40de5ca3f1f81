/*
 * A list screen that lets the user pick a translation, a key range and optionally a date range,
 * then returns the choice to the calling activity. The launching intent must carry ACTION_VIEW and
 * a SELECTION_MODE. A RangeSelector built for that mode acts as the list adapter, the item
 * listener and the date-picker source, and it reports back through the Delegate methods.
 * onSelected packs the extras the mode allows and finishes with REQUEST_CODE as the result code.
 */
package com.fennoria.BibleReader.Setting;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.format.Time;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.fennoria.BibleReader.DataEngine.R;
import com.fennoria.BibleReader.System.Sys;
import com.fennoria.BibleReader.eazi.EZActivity;

public class RangeSelectionMenu extends EZActivity implements RangeSelector.Delegate, View.OnClickListener{
/* IN parameter key */
  public static final String SELECTION_MODE = "Selection Mode";
  
/* BACK parameter */
  public static final String SELECTED_TRANSLATION = "Selected translation";
  public static final String SELECTED_START_KEY = "Selected start key";
  public static final String SELECTED_STOP_KEY = "Selected stop key";
  public static final String SELECTED_STOP_YEAR = "Stop year";
  public static final String SELECTED_STOP_MONTH = "Stop month";
  public static final String SELECTED_STOP_DAY = "Stop day";
  public static final String SELECTED_START_YEAR = "Start year";
  public static final String SELECTED_START_MONTH = "Start month";
  public static final String SELECTED_START_DAY = "Start day";

/* Request code */
  public static final int REQUEST_CODE = 10023;
  public static final int EXIT_CODE = 10024;
  
  /* Objects */
  private ImageView mEnter;
  private ListView mList;
  private RangeSelector mRange;
  private int mRangeMode;
  
/* EZActivity life cycle 
-------------------------------------------------------------------------- */

/* onCreate */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    Sys.init(this);
    
    setContentView(R.layout.ed_list);
    mList = (ListView)findViewById(R.id.ed_list_list);
    mEnter = (ImageView)findViewById(R.id.ed_list_img_button);
    mEnter.setImageResource(R.drawable.edb_ok_button);
    mEnter.setVisibility(View.VISIBLE);
    mEnter.setOnClickListener(this);
    
    // Reuses onNewIntent, so a first launch and a relaunch with a new intent set up the selector
    // the same way.
    onNewIntent(getIntent());
  }// onCreate

  
/* onNewIntent */
  @Override
  public void onNewIntent(Intent i) {
    // Any other action closes the screen at once. The mode defaults to 0 when the extra is
    // missing.
    if(Intent.ACTION_VIEW.equals(i.getAction())) {
      mRangeMode = i.getIntExtra(SELECTION_MODE, 0);
      mRange = new RangeSelector(this, mRangeMode);
      mRange.setDelegate(this);
      mList.setOnItemClickListener(mRange);
      mList.setAdapter(mRange);
    }
    else
      finish();
  }// onNewIntent
  
  
/* BACK key 
-------------------------------------------------------------------------- */
  @Override
  public void onBackPressed() {
  }// onBackPressed
  
  
/* RangeSelector.Delegate 
-------------------------------------------------------------------------- */
  @Override
  public void onRequestDialog() {
    // Only one dialog id is used. Android caches a dialog per id, so onCreateDialog runs only the
    // first time, and it ignores the id and lets the selector build its date picker.
    showDialog(0);
  }// onRequestDialog
  
  
/* onCreateDialog */
  @Override
  protected Dialog onCreateDialog(int id) {
    return mRange.onCreateDatePickerDialog(this);
  }// onCreateDialog


/* onSelected*/
  @Override
  public void onSelected(String translation, String startKey, String stopKey,
                         Time startTime, Time stopTime) {
    // Modes nest through fall-through: 1103 returns dates, keys and translation, 1102 returns keys
    // and translation, and 1100 returns only the translation. Any other mode returns only
    // SELECTION_MODE. Null values are left out, so the caller must allow for missing extras.
    Intent i = new Intent();
    i.putExtra(SELECTION_MODE, mRangeMode);
    switch(mRangeMode) {
      case 1103:
        if (startTime != null) {
          i.putExtra(SELECTED_START_YEAR, startTime.year);
          // Time.month is zero-based, so March arrives as 2, while monthDay starts at 1.
          i.putExtra(SELECTED_START_MONTH, startTime.month);
          i.putExtra(SELECTED_START_DAY, startTime.monthDay);
        }
        
        if (stopTime != null) {
          i.putExtra(SELECTED_STOP_YEAR, stopTime.year);
          i.putExtra(SELECTED_STOP_MONTH, stopTime.month);
          i.putExtra(SELECTED_STOP_DAY, stopTime.monthDay);
        }
        // fall through: also return the keys
      case 1102:
        if(startKey != null)
          i.putExtra(SELECTED_START_KEY, startKey);
        
        if(stopKey != null)
          i.putExtra(SELECTED_STOP_KEY, stopKey);
        // fall through: also return the translation
      case 1100:
        if(translation != null)
          i.putExtra(SELECTED_TRANSLATION, translation);
        
        break;
    }// switch
    
    // REQUEST_CODE is sent as the result code instead of RESULT_OK, so the caller must compare the
    // result code against it.
    setResult(REQUEST_CODE, i);
    finish();
  }// onSelected
  

/* onClick (Image button)
-------------------------------------------------------------------------- */
  @Override
  public void onClick(View v) {
    // The confirm button only asks the selector for its current choice, and this activity does no
    // further work here.
    mRange.getSelection();
  }// onClick
    

/* OnChangePage
-------------------------------------------------------------------------- 
 *  Show the button only on the first page
 */
  @Override
  public void onPageSwitch(boolean isFirstPage) {
    if(isFirstPage)
      mEnter.setVisibility(View.VISIBLE);
    else
      mEnter.setVisibility(View.GONE);
  }// onPageSwitch
}// RangeSelectionMenu
