package com.fennoria.BibleReader.Widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.RemoteViews;

import app.norvonia.core.storage.EZUserDefaults;

import com.fennoria.BibleReader.Common.Tools.Cat;
import com.fennoria.BibleReader.Common.Tools.SecretBox;
import com.fennoria.BibleReader.UI.R;

import java.util.ArrayList;
import java.util.Arrays;

public class TodayPlan extends AppWidgetProvider {

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager,
			int[] appWidgetIds) {
		super.onUpdate(context, appWidgetManager, appWidgetIds);
		
		// Perform this loop procedure for each App Widget that belongs to this provider
        ComponentName thisWidget = new ComponentName(context, TodayPlan.class);
        int[] aIds = appWidgetManager.getAppWidgetIds(thisWidget);
        // The flag lives outside the loop, so only the first widget adds 1 and later ones reread
        // the index just saved. Every instance shows the same entry. For example, stored 4 with
        // five entries gives 5, which wraps to 0; the others read 0+0.
        boolean advanced = false;
        
        for (int wid : aIds) {
            // Get the layout for the App Widget
            RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.ui_today_plan);

            Cat.d2("TodayPlan", "Updated id:" + thisWidget + ", startup");
            
            // get data
            EZUserDefaults groupDefaults = new EZUserDefaults(context, "group.hk.chinesebible.ReaderToday");
            @SuppressWarnings("unchecked")
			ArrayList<String> search = (ArrayList<String>) groupDefaults
            						.objectForKey("Today plan contents");
            
            String[] todayPlanterms = null;
            if (search != null) {
            	// advance to the next plan once per update, wrapping around at the end
            	int nextIdx = groupDefaults.intForKey("Today plan content index") + (advanced ? 0 : 1);
            	// A stored index past the end, for instance after the list shrank, also wraps to
            	// 0. For example, stored 7 with three entries gives 8, then 0.
            	if (nextIdx >= search.size()) {
            		nextIdx = 0;
            	}
            	groupDefaults.setInt(nextIdx, "Today plan content index");
            	advanced = true;
            	groupDefaults.synchronize();
            	
            	String todayPlanKey = search.get(nextIdx);
            	Cat.d2("TodayPlan", "Updated id:" + thisWidget + ", key=" + todayPlanKey);
            	// Without a limit, split drops trailing empty fields. An entry whose content field
            	// is empty therefore yields fewer than five parts and falls to the placeholder
            	// branch.
            	todayPlanterms = todayPlanKey.split("<>");
            }
            
            Uri callPlanUri = null;
            // Exactly five fields are needed. Field 1 is not read here.
            if (todayPlanterms != null && todayPlanterms.length == 5) {
            	views.setViewVisibility(R.id.ui_widget_plan_view, View.VISIBLE);
            	views.setViewVisibility(R.id.ui_widget_percentage, View.VISIBLE);
            	views.setViewVisibility(R.id.ui_widget_progress, View.VISIBLE);
            	
				String planKey = todayPlanterms[0];
				String title = todayPlanterms[3]; 
				String content = todayPlanterms[4].trim();
				int percent = 0;
				try {
					String precentage = todayPlanterms[2];
					float fp = Float.valueOf(precentage);
					// For example, "0.423" gives 42.3, which rounds up to 43 and shows "43%". Text
					// that does not parse leaves the percentage at 0.
					percent = (int) Math.ceil(fp * 100.0F);
				} catch (NumberFormatException ex) {
				}
				
				views.setTextViewText(R.id.ui_widget_plan_title, title);
				views.setTextViewText(R.id.ui_widget_plan_desc, content);
				views.setTextViewText(R.id.ui_widget_percentage, percent + "%");
				views.setProgressBar(R.id.ui_widget_progress, 100, percent, false);
				
				// an call uri
				callPlanUri = getCallPlanUri(planKey);
            } else {
            	views.setTextViewText(R.id.ui_widget_plan_title,
            			context.getResources().getString(R.string.ui_widget_no_plan));
            	views.setTextViewText(R.id.ui_widget_plan_desc, "");
            	views.setViewVisibility(R.id.ui_widget_percentage, View.GONE);
            	views.setViewVisibility(R.id.ui_widget_progress, View.GONE);
            	// With no usable entry, the tap opens the plain plan address, which has no
            	// signature.
            	callPlanUri = Uri.parse("chinesebible://plan");
            }
            
            PendingIntent callPIntent = null;
            if (callPlanUri != null) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(callPlanUri);
                
                // use this info to call
                callPIntent = PendingIntent.getActivity(context, 0, intent, 0);
            }
            views.setOnClickPendingIntent(R.id.ui_widget_plan_view, callPIntent);
            appWidgetManager.updateAppWidget(wid, views);
        }
	}
	
	private Uri getCallPlanUri(String planKey) {
		if (planKey == null)
			return null;
		
		// Only the first dot splits the key. For example, "PlanA.12" gives name "PlanA" and id
		// "12", while "PlanA.1.2" gives id "1.2". A key without a dot yields no link and a null
		// click intent.
		int dotPos = planKey.indexOf(".");
		if (dotPos < 0)
			return null;
		
		String planName = planKey.substring(0, dotPos);
		String planID = planKey.substring(dotPos + 1);
		
		// This is signed the same way as the bible link, over ["plan", "/"+planName+"/"+planID]
		// with "chinesebible".
		String unsignUriStr = String.format("%s://%s/%s/%s?sig=%s",
											"chinesebible",
											"plan",
											planName,
											planID,
											SecretBox.genInfoSignature(
													new ArrayList<String>(Arrays.asList(
															"plan",
															"/" + planName + "/" + planID)), 
													"chinesebible"));
		Cat.d2("TodayPlan", "today bible call=" + unsignUriStr);
		return Uri.parse(unsignUriStr);
	}
}
