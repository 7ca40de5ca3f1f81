/*
 * Mirrors the reader's today plan and latest history passage into a shared preference group and
 * asks the home-screen widgets to redraw. schedule first lets the superclass handle points, then
 * uses the bits of points to choose which entries to write. Each writer compares its new value
 * with the last stored hash or key, so the widget broadcast is skipped when nothing changed.
 * update builds an APPWIDGET_UPDATE broadcast for every placed instance of a widget class that it
 * loads by name.
 */
package com.fennoria.BibleReader.Remote;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Build;

import app.norvonia.core.storage.EZUserDefaults;

import com.fennoria.BibleReader.Common.Tools.SecretBox;
import com.fennoria.BibleReader.DataEngine.UserRecord.UserDatabase;
import com.fennoria.BibleReader.System.DisplayText;

public class TodayAppScheduler extends PlanScheduler{

/* Constructor 
-------------------------------------------------------------------------- */
  public TodayAppScheduler() {
    super();
  }// TodayAppScheduler
  
  
/* Scheduling 
-------------------------------------------------------------------------- */
  public void schedule(Context context, int points) {
    // The writers below read mTodayContents and mUserdb only after the superclass has handled
    // points.
    super.schedule(context, points);

    // Bit 1 or bit 2 of points refreshes the plan, and bit 1 also refreshes the Bible entry. So
    // points = 2 writes only the plan, while points = 1 writes both.
    EZUserDefaults defaults = new EZUserDefaults(context, TodayWidget.READER_GROUP);
    
    /* Update today plan? */
    if((points & 3) != 0)
      saveTodayContents(context, defaults);

    /* Update bible selection */
    if((points & 1) != 0)
      saveTodayBible(context, defaults);
    
  }// schedule

  
/* Schedule Plan
-------------------------------------------------------------------------- */
  private final int TIME_GAP_TO_UPDATE_IN_SECOND = 5;  
  /**
   * Stores the plan list on every call, or removes it when the list is null or empty. It
   * broadcasts to the plan widget only when the content signature changed or at least
   * TIME_GAP_TO_UPDATE_IN_SECOND seconds have passed since the last broadcast. An empty list
   * stores an empty signature, so repeated empty calls inside the gap are suppressed as well.
   */
  private void saveTodayContents(Context context, EZUserDefaults defaults) {
    String oldHashCode = defaults.stringForKey(TodayWidget.TODAY_PLANS_LAST_HASHCODE);
    String newHashCode = "";
    if( mTodayContents != null && mTodayContents.size() > 0) {
      defaults.setObject(mTodayContents, TodayWidget.TODAY_PLANS);
      newHashCode = SecretBox.genInfoSignature(mTodayContents, "TodayContents");
    }
    else 
      defaults.remove(TodayWidget.TODAY_PLANS);
    
    // Contents are committed before the throttling check, so the widget data stays current even
    // when no broadcast follows.
    defaults.synchronize();

    // If the information is the same and request time is within 5 seconds,the message will not be sent
    long oldTime = defaults.longForKey(TodayWidget.TODAY_PLANS_LAST_UPDATE_TIME);
    // The time is in seconds to match TIME_GAP_TO_UPDATE_IN_SECOND. For example, a stored 100 and
    // a current 103 with an equal hash give a gap of 3 < 5, so no broadcast is sent.
    long newTime = System.currentTimeMillis() / 1000L;
    // When stringForKey yields null because no hash is stored yet, the update always goes out.
    if( oldHashCode != null && oldHashCode.equals(newHashCode) && 
        (newTime - oldTime) < TIME_GAP_TO_UPDATE_IN_SECOND )
      return;

    // Time and hash are recorded only when a broadcast is about to be sent, so the 5-second window
    // counts from the last update actually sent.
    defaults.setLong(newTime, TodayWidget.TODAY_PLANS_LAST_UPDATE_TIME);
    defaults.setObject(newHashCode, TodayWidget.TODAY_PLANS_LAST_HASHCODE);
    defaults.synchronize();
    
    // Update widget
    updatePlanWidget(context);
  }// saveTodayContents
  

/* Schedule Bible 
-------------------------------------------------------------------------- */
  private void saveTodayBible(Context context, EZUserDefaults defaults) {
    
    UserDatabase mUserdb = this.mUserdb;
    String oldKey = defaults.stringForKey(TodayWidget.TODAY_BIBLE_LAST_KEY);
    Cursor cur = mUserdb.queryHistory();
    String newKey = "";
    // Only the first history row is used. The stored value is that row's key, then "<>", then the
    // display text for the key, and the widget is refreshed only when this combined value differs
    // from the last one.
    if( cur != null && cur.getCount() > 0 ) {
      cur.moveToFirst();
      newKey = cur.getString(cur.getColumnIndex("key"));
      newKey += "<>" + DisplayText.bilbeWithTranslationInBible(newKey, true);
      /* Set bible information */
      defaults.setObject(newKey, TodayWidget.TODAY_BIBLE);
    }
    else
      defaults.remove(TodayWidget.TODAY_BIBLE);
    // Closed on both branches, so the cursor is released whether or not it held rows.
    if( cur != null )
      cur.close();
    
    defaults.synchronize();
    // An empty history leaves newKey empty, and that empty value is compared like any other.
    if( oldKey != null && newKey.equals(oldKey) )
      return;
    
    // Update last key
    defaults.setObject(newKey, TodayWidget.TODAY_BIBLE_LAST_KEY);
    defaults.synchronize();
    
    // Update widget
    updateBibleWidget(context);
  }// saveTodayBible

  
/* Update Widget 
-------------------------------------------------------------------------- */
  public void updateWidget(Context context) {
    updateBibleWidget(context);
    updatePlanWidget(context);
  }// updateWidget

  
  public void updateBibleWidget(Context context) {
    update(context, "com.fennoria.BibleReader.Widget.TodayBible");
  }// updateBibleWidget
  

  
  public void updatePlanWidget(Context context) {
    update(context, "com.fennoria.BibleReader.Widget.TodayPlan");
  }// updatePlanWidget

  
  /**
   * Nothing is sent below API 14. If the class cannot be loaded by name, the stack trace is
   * printed and no broadcast is made. Every id placed for that provider goes into
   * EXTRA_APPWIDGET_IDS, so each instance redraws.
   */
  private void update(Context context, String widgetClassName) {
    if(Build.VERSION.SDK_INT < 14)
      return;
    
    ComponentName component;
    try {
      component = new ComponentName(context, Class.forName(widgetClassName));  
    } catch (ClassNotFoundException e) {
      e.printStackTrace();
      return;
    }// try
    
    AppWidgetManager widgetManager = AppWidgetManager.getInstance(context);
    int[] appWidgetIds = widgetManager.getAppWidgetIds(component);
    Intent update = null;
    try {
      update = new Intent(context, Class.forName(widgetClassName));
    } catch (ClassNotFoundException e) {
      e.printStackTrace();
      return;
    }// try
    
    update.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
    update.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds);
    context.sendBroadcast(update);
  }// update
  
  
  public void hide() {
  }// hide


  public void show() {
  }// show
  
}// TodayAppScheduler
