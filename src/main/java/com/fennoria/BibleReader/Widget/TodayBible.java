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

public class TodayBible extends AppWidgetProvider {

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager,
			int[] appWidgetIds) {
		super.onUpdate(context, appWidgetManager, appWidgetIds);
		
		// Perform this loop procedure for each App Widget that belongs to this provider
        ComponentName thisWidget = new ComponentName(context, TodayBible.class);
        // The ids are queried from the manager for this provider, so every instance is refreshed,
        // whatever the passed appWidgetIds contain.
        int[] aIds = appWidgetManager.getAppWidgetIds(thisWidget);
        
        for (int wid : aIds) {
            // Get the layout for the App Widget
            RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.ui_today_bible);

            Cat.d2("TodayBible", "Updated id:" + wid);
            
            // app.group sync
            String todayBibleKey = new EZUserDefaults(context, "group.hk.chinesebible.ReaderToday").
            							stringForKey("Today bible key");

            Uri callUri = null;
            if (todayBibleKey == null) {
            	views.setTextViewText(R.id.ui_widget_bible2_title,
            				context.getResources().getString(R.string.ui_widget_no_bible));
            	views.setViewVisibility(R.id.ui_widget_bible1_title, View.GONE);
            	views.setTextViewText(R.id.ui_widget_bible_desc, "");
            	callUri = Uri.parse("chinesebible://bible");
            } else {
            	views.setViewVisibility(R.id.ui_widget_bible_view, View.VISIBLE);
            	// A limit of -1 keeps trailing empty fields, so "ref<>Title<><>Desc" yields four
            	// entries and an empty third field only hides the first title line. The code reads
            	// index 3, so the key needs at least four fields.
            	String[] terms = todayBibleKey.split("<>", -1);
            	if (terms[2].length() == 0) {
            		views.setViewVisibility(R.id.ui_widget_bible1_title, View.GONE);
            	} else {
	            	views.setTextViewText(R.id.ui_widget_bible1_title, 
	            				terms[2]);
	            	views.setViewVisibility(R.id.ui_widget_bible1_title, View.VISIBLE);
            	}
            	views.setTextViewText(R.id.ui_widget_bible2_title, 
            				terms[1]);
            	views.setTextViewText(R.id.ui_widget_bible_desc, 
            				terms[3]);
            	
            	// an call uri
            	callUri = getCallBibleUri(terms);
            }
            
            PendingIntent callPIntent = null;
            if (callUri != null) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(callUri);
                
                // use this info to call
                callPIntent = PendingIntent.getActivity(context, 0, intent, 0);
            }
            views.setOnClickPendingIntent(R.id.ui_widget_bible_view, callPIntent);
            appWidgetManager.updateAppWidget(wid, views);
        }
	}
	
	private Uri getCallBibleUri(String[] bibleTerms) {
		
		// Only a four-field key is accepted.
		if (bibleTerms == null || bibleTerms.length != 4)
			return null;
		
		String chapters = bibleTerms[0];
		// For example, "BookA.3:BookB.5" splits on ":" into ["BookA.3","BookB.5"]. The first dot
		// gives bookName "BookA" and chapID "3", and the second part appends ":BookB". If the
		// first part has no dot, no link is made.
		String[] chapTerms = chapters.split(":");
		int dotPos = chapTerms[0].indexOf(".");
		if (dotPos < 0)
			return null;
		
		String bookName = chapTerms[0].substring(0, dotPos);
		String chapID = chapTerms[0].substring(dotPos + 1);
		
		if (chapTerms.length == 2) {
			int dotPos2 = chapTerms[1].indexOf(".");
			if (dotPos2 >= 0)
				bookName += ":" + chapTerms[1].substring(0, dotPos2);
		}
		
		// The signature covers the list ["bible", "/"+bookName+"/"+chapID], which is the host and
		// path of the URI, with "chinesebible" as the second argument. The values are inserted
		// unescaped.
		String unsignUriStr = String.format("%s://%s/%s/%s?sig=%s",
											"chinesebible",
											"bible",
											bookName,
											chapID,
											SecretBox.genInfoSignature(
													new ArrayList<String>(Arrays.asList(
															"bible",
															"/" + bookName + "/" + chapID)), 
													"chinesebible"));
		Cat.d2("TodayBible", "today bible call=" + unsignUriStr);
		return Uri.parse(unsignUriStr);
	}
}
