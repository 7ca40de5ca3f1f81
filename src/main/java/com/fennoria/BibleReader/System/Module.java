/*
 * Builds and launches intents for the app's screens and services. getPackage maps an ExecuteType
 * to a class name, setIntent turns that into an explicit ACTION_VIEW intent, and the call* methods
 * add data and extras. The screen launchers (callIntroduction, callBible*, callMap, call) store
 * their result in the static queuedIntent, or clear it when a check fails, so the caller must run
 * runQueue afterwards to actually start it; resetQueue drops a pending one. Purchase, install and
 * status requests skip the queue and go to services through EZCompat.startService, while mail,
 * share, browse and youtube start external activities at once.
 */
package com.fennoria.BibleReader.System;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.widget.Toast;

import com.fennoria.BibleReader.Common.Tools.Cat;
import com.fennoria.BibleReader.DataEngine.Intro.IntroDatabase;
import com.fennoria.BibleReader.DataEngine.R;
import com.fennoria.BibleReader.Purchase.PurchaseManager;
import com.fennoria.BibleReader.eazi.EZCompat;

import java.util.List;

public class Module {

	/**
	 * Extra keys put on the launched screens' intents; the receiving activities read them back
	 * under the same strings.
	 */
	public static final String DICT            = "Dictionary";
	public static final String TRANS1          = "TranslationFirst";
	public static final String TRANS2          = "TranslationSecond";
	public static final String INTRO           = "Introduciton";
	public static final String INTRO_TYPE      = "TypeOfIntroduction";
	public static final String INTROMGR_INDEX  = "IntroManager index";
	/**
	 * Data strings that call() sets so the shared DialogCreator activity can tell requests apart;
	 * TARGET_MANUAL is set on the ManualViewer intent instead.
	 */
	public static final String TARGET_MANUAL   = "MANUAL";
	public static final String TARGET_DONATION = "DONATION";
	public static final String TARGET_VIDEO    = "VIDEO";
	public static final String TARGET_FEEDBACK = "FEEDBACK";
	public static final String TARGET_CHANGE_LOCALE = "SET_LOCALE";
	public static final String TARGET_FACEBOOK = "CALL_FACEBOOK_WEBSITE";
	public static final String TARGET_CATAGEORY = "CALL_BUY_BOOKS_WEBSITE";

	/**
	 * The one pending intent for runQueue, shared by every caller, so a newer call replaces one
	 * that was never started. It is cleared after a successful start, by resetQueue, or by a
	 * failed check.
	 */
	private static Intent  	   queuedIntent;

	/**
	 * Asks the PackageManager for activities that handle intent with the default category and
	 * returns the first one whose package name contains packageName, or null if none does or the
	 * list is empty.
	 */
	private static ActivityInfo getActivity(Context context, Intent intent, String packageName) {

		PackageManager pm = context.getPackageManager();
		List<ResolveInfo> infos = pm.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
		ActivityInfo info = null;
		for (ResolveInfo resInfo : infos) {
			// A substring test, so "youtube" matches any package name with that text anywhere in
			// it.
			if (resInfo.activityInfo.packageName.contains(packageName)) {
				info = resInfo.activityInfo;
				break;
			}
		}
		return info;
	}
	/**
	 * Gives the fully qualified class name that setIntent loads with Class.forName; activities and
	 * services are both listed here.
	 */
	private static String getPackage(ExecuteType type) {
		
		String target = null;
		
		switch (type) {
		
	 	 	case BIBLE: // call Bible reader.
	 	 		target = "com.fennoria.BibleReader.eBible.FullReader";
	 	 		break;	
	 	 	case BIBLESELECTOR: // call Bible slector.
	 	 		target = "com.fennoria.BibleReader.eBible.Selector";
	 	 		break;	
	 	 	case DICTIONARY: // call dictionary.
	 	 		target = "com.fennoria.BibleReader.DataEngine.Dictionary.DictController";
	 	 		break;	
	 	 	case BIBLESEARCH: // call book seeker.
	 	 		target = "com.fennoria.BibleReader.DataEngine.Book.BookSeekController";
	 	 		break;	
			case MAP: // call map engine.
	 			target = "com.fennoria.BibleReader.MapEngine2.BibleMapper";
	 	 		break;
	 	 	case INSTALLER:  
	 			target = "com.fennoria.BibleReader.Storage.Installer";
	 	 		break;	
	 	 	case NOTEPAD:
	 	 		target = "com.fennoria.BibleReader.DataEngine.NotePad.NPadEditor";
	 	 		break;	
	 	 	case BIBLEPLAN:
	 	 		target = "com.fennoria.BibleReader.DataEngine.Plan.BiblePlan";
	 	 		break;
	 	 	case STANDALONE_PLAN:
				target = "com.fennoria.BibleReader.DataEngine.Plan.PlanController";
				break;
	 	 	case BOOKMARK:
	 	 		target = "com.fennoria.BibleReader.eBible.BookmarkSelector";
	 	 		break;	
	 	 	case HISTORY:
	 	 		target = "com.fennoria.BibleReader.eBible.HistorySelector";
	 	 		break;	
	 	 	case PURCHASE:
	 	 		target = "com.fennoria.BibleReader.Purchase.BuyerHome";
	 	 		break;	
	 	 	case ACCOUNT:
	 	 		target = "com.fennoria.BibleReader.DataEngine.Cloud.AccountOperateController";
	 	 		break;	
	 	 	case PURCHASE_SERVICE:
	 	 		target = "com.fennoria.BibleReader.Purchase.PurchaseService";
	 	 		break;	
	 	 	case INSTALL_SERVICE:
	 	 		target = "com.fennoria.BibleReader.Storage.InstallService";
	 	 		break;	
	 	 	case CONTACTUS:
	 	 		target = "com.fennoria.BibleReader.Viewer.ContactUsViewer";
	 	 		break;	
	 	 	case HOWTOBE:
	 	 		target = "com.fennoria.BibleReader.Viewer.BeChristainViewer";
	 	 		break;	
	 	 	case INFO:
	 	 		target = "com.fennoria.BibleReader.Viewer.OurVisionViewer";
	 	 		break;	
	 	 	case MANUAL:
	 	 		target = "com.fennoria.BibleReader.UI.ManualViewer";
	 	 		break;	
			// These six types share one dialog activity; call() puts a different TARGET_* data
			// string on each to tell them apart.
			case VIDEO:
			case DONATION:
			case FEEDBACK:
			case FACEBOOK:
			case CATAGEORY:
			case LOCALE:
	 	 		target = "com.fennoria.BibleReader.UI.DialogCreator";
	 	 		break;	
	 	 	case COPYRIGHT:
	 	 		target = "com.fennoria.BibleReader.UI.CopyRightViewer";
	 	 		break;
	 	 	case INTRODUCTION:
	 	 		target = "com.fennoria.BibleReader.Viewer.IntroductionViewer";
	 	 		break;	
			// The three intro categories share one selector; call() sets the matching BaseInfo
			// data string for each.
			case BOOKS_INTRODUCTION: // call IntroductionSelector
			case PEOPLES:
			case MISCELLANEOUS:
	 			target = "com.fennoria.BibleReader.DataEngine.Intro.IntroductionSelector";
	 			break;
	 	}
	
		return target;
	}
	
	/**
	 * Starts the intent as given; a null intent is skipped silently, and a missing activity
	 * reaches the caller as ActivityNotFoundException.
	 */
	public static void switchTo(Context context, Intent intent) throws ActivityNotFoundException {

		if (intent != null) {
			context.startActivity(intent);
		}
	}
	/**
	 * Returns an explicit ACTION_VIEW intent for the mapped class, or null when the type has no
	 * mapping or the class cannot be loaded, in which case the exception is only printed.
	 */
	public static Intent setIntent(Context context, ExecuteType type) {

		Intent newIntent = null;
		String target = getPackage(type);
		
		if (target != null) {
		
			try {
				
				newIntent = new Intent(context, Class.forName(target));
				
				newIntent.setAction(Intent.ACTION_VIEW);
				
				// LOCALE and INTRODUCTION open inside the caller's task; every other type gets
				// FLAG_ACTIVITY_NEW_TASK, which Android requires when the context is not an
				// Activity.
				switch (type) {
					
					case LOCALE:
					case INTRODUCTION:
						break;
					default:
						//----------------
						// Start the activity in a new task.
						//----------------
						newIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						break;
				}
					
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
			}
		}
			
		return newIntent;	
	}
	public static void resetQueue() {
		
		queuedIntent = null;
	}
	/**
	 * Starts the pending intent and clears it. Returns false when nothing is queued or no activity
	 * handles it; in that second case the intent stays queued.
	 */
	public static boolean runQueue(Context context) {
		
		if (queuedIntent != null) {
		
			try {
				switchTo(context, queuedIntent);
			}
			catch (ActivityNotFoundException ex) {
				return false;
			}

			queuedIntent = null;
			return true;
		}
		else {
			return false;
		}
	}
	/**
	 * Queues an introduction for key in category only when IntroDatabase reports it available;
	 * otherwise shows a toast and stores null, which also clears any earlier pending intent.
	 */
	public static Intent callIntroduction(Activity activity, String key, String category) { 

		Intent newIntent = null;
		if (IntroDatabase.isIntroductionAvailable(key, category)) {
			newIntent = setIntent(activity, ExecuteType.INTRODUCTION);
		}

		if (newIntent == null) {
			Toast.makeText(activity, Sys.d.str(R.string.ed_no_introduction), Toast.LENGTH_SHORT).show();
		}
		else {	
			newIntent.putExtra(Module.INTRO_TYPE, category);
			newIntent.putExtra(Module.INTRO,      key);
		}

		return (queuedIntent = newIntent);
	}
	/**
	 * Same check as above, plus a data URI made of addr, a dot and type; for addr "x" and type 2
	 * the data is "x.2".
	 */
	public static Intent callIntroduction(Activity activity, String key, String addr, int type, String category) { 

		Intent newIntent = null;
		if (IntroDatabase.isIntroductionAvailable(key, category)) {
			newIntent = setIntent(activity, ExecuteType.INTRODUCTION);
		}

		if (newIntent == null) {
			Toast.makeText(activity, Sys.d.str(R.string.ed_no_introduction), Toast.LENGTH_SHORT).show();
		}
		else {	
			newIntent.setData(Uri.parse(addr + "." + type));
			newIntent.putExtra(Module.INTRO_TYPE, category);
			newIntent.putExtra(Module.INTRO,      key);
		}

		return (queuedIntent = newIntent);
	}
	/**
	 * Skips the availability check and names the entry by index under INTROMGR_INDEX rather than
	 * by key, then queues the result unchecked.
	 */
	public static Intent callIntroduction(Activity activity, long index, String addr, int type, String category) { 
		
		Intent newIntent = setIntent(activity, ExecuteType.INTRODUCTION);
		newIntent.setData(Uri.parse(addr + "." + type));
		newIntent.putExtra(Module.INTRO_TYPE, category);
		newIntent.putExtra(Module.INTROMGR_INDEX, index);

		return (queuedIntent = newIntent);
	}
	public static Intent callBibleFull(Activity activity, String trans1, String trans2, String loc) {
		
		return callBibleFull(activity, trans1, trans2, loc, false);
	}
	/**
	 * Builds a reader intent for loc with optional translations and queues it only when all three
	 * checks below pass; otherwise it clears the queue and shows a toast unless okSilence is set.
	 * The intent is returned either way, so only the queue, not the return value, shows that it
	 * passed.
	 */
	public static Intent callBibleFull(Activity activity, String trans1, String trans2, String loc, boolean okSilence) {

		Intent newIntent1 = setIntent(activity, ExecuteType.BIBLE);
		newIntent1.setData(Uri.parse(loc));
		
		if (trans1 != null) {
			newIntent1.putExtra(TRANS1, trans1);
		}
		if (trans2 != null) {
			newIntent1.putExtra(TRANS2, trans2);
		}
		
		//----------------
		// Check the start reading view status on a copy of the reader status.
		//----------------
		ReaderStatus rs = Sys.d.reader.clone();

		// A null translation counts as valid because none was requested; a non-null one passes
		// only when the setter returns non-null. With trans1 null and an unknown trans2 the
		// results are true and false, so nothing is queued.
		boolean isOkTrans1 = (rs.setTranslation1(trans1) != null) || (trans1 == null);
		boolean isOkTrans2 = (rs.setTranslation2(trans2) != null) || (trans2 == null);
		boolean isOkLoc    = rs.setBookIndex(loc);
		
		if (isOkTrans1 & isOkTrans2 & isOkLoc) {
			queuedIntent = newIntent1;
		}
		else {
			if (!okSilence) {
				Toast.makeText(activity, Sys.d.str(R.string.ed_no_trans_or_chapter), Toast.LENGTH_SHORT).show();
			}
			queuedIntent = null;
		}
		
		return newIntent1;
	}
	/**
	 * Like callBibleFull with only the location checked and no translation extras; on failure the
	 * toast always shows.
	 */
	public static Intent callBiblePart(Activity activity, String loc) {

		Intent newIntent = setIntent(activity, ExecuteType.BIBLE);
		newIntent.setData(Uri.parse(loc));
		
		boolean isOkLoc;
		ReaderStatus rs = Sys.d.reader.clone();
		isOkLoc = rs.setBookIndex(loc);
		
		if (isOkLoc) {
			queuedIntent = newIntent;
		}
		else {
			Toast.makeText(activity, Sys.d.str(R.string.ed_no_trans_or_chapter), Toast.LENGTH_SHORT).show();
			queuedIntent = null;
		}
		
		return newIntent;
	}
	/**
	 * Queues the reader with no location or translations and, unlike call(), without checking that
	 * any bible is installed.
	 */
	public static Intent callBibleDefault(Context context) {

		return (queuedIntent = setIntent(context, ExecuteType.BIBLE));
	}
	/**
	 * A null key returns null and leaves the queue as it was; otherwise the key becomes the map
	 * intent's data and the intent is queued.
	 */
	public static Intent callMap(Context context, String key) {
		
		if (key == null) {
			return null;
		}
		
		Intent newIntent = setIntent(context, ExecuteType.MAP);
		newIntent.setData(Uri.parse(key));
		
		return (queuedIntent = newIntent);
	}
	/**
	 * Queues the intent for type, then applies per-type checks and data. newIntent and
	 * queuedIntent are the same object, so setData on queuedIntent also appears in the returned
	 * intent; when a check clears the queue the returned intent is still non-null, but runQueue
	 * will not start it.
	 */
	public static Intent call(Context context, Module.ExecuteType type) {
		
	 	Intent newIntent = null;

	 	queuedIntent = (newIntent = setIntent(context, type));
	 	
	 	switch (type) {
	 	 	
	 	 	case BIBLE: // call Bible reader.
	 	 	case BIBLESELECTOR:
	 			
		 		if (Sys.d.bibleResources.isEmpty()) {
		 			Toast.makeText(context, Sys.d.str(R.string.ed_no_bible), Toast.LENGTH_SHORT).show();

		 			//----------------
		 			// Clearing the queue disables going to the reader when no bible is installed.
		 			//----------------
		 			(queuedIntent) = null;
		 		}

		 		break;	
	 	 	case DICTIONARY: // call dictionary.
		 		
		 		// Besides the toast, an alert asks the user to download a dictionary before the
		 		// queue is cleared.
		 		if (Sys.d.dictResources.isEmpty()) {
		 			Toast.makeText(context, Sys.d.str(R.string.ed_no_dictionary), Toast.LENGTH_SHORT).show();

			 		Alert.box(context, R.string.ed_reminder, R.string.ed_no_dictionary_pls_download, null);

		 			//----------------
		 			// Clearing the queue disables opening the dictionary when none is installed.
		 			//----------------
		 			(queuedIntent) = null;
		 		}
		 		break;	
	 	 	case INTRODUCTION: break;	

			// Each of these cases marks the shared selector or dialog intent with its own data
			// string, so one activity can serve several types.
			case CATAGEORY:
				queuedIntent.setData(Uri.parse(TARGET_CATAGEORY));
				break;
	 	 	case PEOPLES:
	 	 		queuedIntent.setData(Uri.parse(BaseInfo.PEOPLES));
	 		 		
	 	 		break;
	 	 	case MISCELLANEOUS:
	 	 		queuedIntent.setData(Uri.parse(BaseInfo.MISC));
	 		 		
	 	 		break;
	 	 	case BOOKS_INTRODUCTION:
	 	 		queuedIntent.setData(Uri.parse(BaseInfo.BOOKS_INTRO));
	 		 		
	 	 		break;
	 	 	case DONATION:
	 	 		queuedIntent.setData(Uri.parse(TARGET_DONATION));
	 		 		
	 	 		break;
	 	 	case VIDEO:
	 	 		queuedIntent.setData(Uri.parse(TARGET_VIDEO));
	 		 		
	 	 		break;
	 	 	case MANUAL:
	 	 		queuedIntent.setData(Uri.parse(TARGET_MANUAL));
	 		 		
	 	 		break;
	 	 	case FEEDBACK:
	 	 		queuedIntent.setData(Uri.parse(TARGET_FEEDBACK));
	 		 		
	 	 		break;
	 	 	case LOCALE:
	 	 		queuedIntent.setData(Uri.parse(TARGET_CHANGE_LOCALE));
	 		 		
	 	 		break;
	 	 	case FACEBOOK:
	 	 		queuedIntent.setData(Uri.parse(TARGET_FACEBOOK));
	 		 		
	 	 		break;
	 	}
	 	
	 	return newIntent;
	}
	/**
	 * Opens an email composer through a mailto: data URI with subject and body as extras; throws
	 * ActivityNotFoundException when nothing handles ACTION_SENDTO.
	 */
	public static void mail(Context context, String address, String subTitle, String text) 

			throws ActivityNotFoundException {
		
		Intent shareIntent = new Intent(Intent.ACTION_SENDTO);
		shareIntent.setType("text/plain");
		shareIntent.putExtra(Intent.EXTRA_SUBJECT, subTitle);
		shareIntent.putExtra(Intent.EXTRA_TEXT, text);
		shareIntent.setData(Uri.parse("mailto:" + address)); // 只有email 可以使用.
		shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(shareIntent);
	}
	/**
	 * Wraps a plain-text ACTION_SEND in a chooser so the user picks the target app; the text is
	 * followed by a newline and the share signature.
	 */
	public static void share(Context context, String text) 

			throws ActivityNotFoundException {
	    
		Intent shareIntent = new Intent(Intent.ACTION_SEND);
		shareIntent.setType("text/plain");
		shareIntent.putExtra(Intent.EXTRA_SUBJECT, Sys.d.str(R.string.ed_share_subject));
		shareIntent.putExtra(Intent.EXTRA_TEXT, 
				text + "\n" + DisplayText.getShareSignature(context));
		
		Intent chooser = Intent.createChooser(shareIntent, 
						Sys.d.str(R.string.ed_share_subject));
		
		chooser.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		
		context.startActivity(chooser);
	}
	/**
	 * Opens url with whatever handles ACTION_VIEW; it declares no exception, but startActivity
	 * still throws the unchecked ActivityNotFoundException when no handler exists.
	 */
	public static void browse(Context context, String url) {

		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    	context.startActivity(intent);
	}	
	/**
	 * Only VIDEO and MANUAL have a path; every other type returns without doing anything. The path
	 * is appended to the YouTube host, and when getActivity finds an activity from a package
	 * containing "youtube", the intent is pinned to it; otherwise the system picks a handler such
	 * as a browser.
	 */
	public static void youtube(Context context, ExecuteType type) 

			throws ActivityNotFoundException {
		
		String key = null; 
		
		//----------------
		// The following key-strings must known by YouTube program.
		//----------------
		switch(type) {
			case VIDEO:
				key = "/user/ExampleChannel";
				break;

			case MANUAL:
				key = "/watch?v=ExampleVid01";
				break;
		}
		
		if (key == null) {
			return;
		}
		
		String url = "http://www.youtube.com" + key;
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		ActivityInfo activity = getActivity(context, intent, "youtube");
		if (activity != null) {
			intent.setClassName(activity.packageName, activity.name);
		}	

		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}	
	/**
	 * Sends list as data to the purchase service, adding packages as a string-array extra when
	 * non-null. A String third argument selects the other three-argument overloads instead of this
	 * one.
	 */
	public static void callPurchase(Activity activity, String list, String[] packages) throws ActivityNotFoundException {

		String target = getPackage(ExecuteType.PURCHASE_SERVICE);
		try {

			Intent newIntent = new Intent(activity, Class.forName(target));
			newIntent.setData(Uri.parse(list));
			if (packages != null) {
				newIntent.putExtra("Package list", packages);
			}
			EZCompat.startService(activity, newIntent);

		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
	}
	/**
	 * The empty String resolves to the Context, String, String overload, which ignores "Ordering
	 * item" and passes any other list to _callPurchase.
	 */
	public static void callPurchase(Context context, String list) throws ActivityNotFoundException {

		callPurchase(context, list, "");
	}
	/**
	 * The empty String resolves to the Activity, String, String overload; with no package name an
	 * "Ordering item" request does nothing, and any other list goes to _callPurchase.
	 */
	public static void callPurchase(Activity activity, String list) throws ActivityNotFoundException {

		callPurchase(activity, list, "");
	}
	/**
	 * Orders the given package when the page is "Ordering item", otherwise opens the purchase page.
	 */
	public static void callPurchase(Activity activity, String pageName, String packageName) throws ActivityNotFoundException {

		if ("Ordering item".equals(pageName)) {
			if (packageName != null && packageName.length() > 0) {
				callPurchaseV3(activity, packageName);
			}
		}
		else {
			// The packageName argument is not forwarded here, so the service receives only the
			// page name.
			_callPurchase(activity, pageName, "");
		}
	}
	/**
	 * Opens the purchase page; ordering is not supported without an activity.
	 */
	public static void callPurchase(Context context, String pageName, String packageName) throws ActivityNotFoundException {

		if ("Ordering item".equals(pageName)) {
			return;
		}
		_callPurchase(context, pageName, "");
	}
	/**
	 * Starts the purchase service with pageName as data and adds "Single package" only for a
	 * non-empty name; a missing service class is printed, not thrown.
	 */
	private static void _callPurchase(Context context, String pageName, String packageName) throws ActivityNotFoundException {

		String target = getPackage(ExecuteType.PURCHASE_SERVICE);
		try {

			Intent newIntent = new Intent(context, Class.forName(target));
			newIntent.setData(Uri.parse(pageName));
			if (packageName != null && !packageName.equals("")) {
				newIntent.putExtra("Single package", packageName);
			}
			EZCompat.startService(context, newIntent);

		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
	}
	/**
	 * Orders through the shared PurchaseManager; when Sys.d.purchaser is null nothing happens and
	 * nothing is logged.
	 */
	private static void callPurchaseV3(Activity activity, String packageName) {

		PurchaseManager purchaseManager = Sys.d.purchaser;
		if (purchaseManager != null) {
			purchaseManager.order(activity, packageName);
			Cat.v("Module", "order pkg=" + packageName);
		}
	}
	public static boolean searchDict(Context context, String word) {
		
		return searchDict(context, null, word);
	}
	/**
	 * call() queues the dictionary intent, and the word is then set as data on that same object,
	 * so the queued intent carries it when runQueue starts it. Returns false when no dictionary is
	 * installed, because call() cleared the queue, or when no activity is found.
	 */
	public static boolean searchDict(Context context, String dict, String word) {
	
		// Open dictionary.
		Intent newIntent = call(context, ExecuteType.DICTIONARY);
		newIntent.setData(Uri.parse (word));
		
		if (dict != null) {
			newIntent.putExtra(Module.DICT, dict);
		}
		
		newIntent.setAction(Intent.ACTION_VIEW);

		return Module.runQueue(context);
	}
	
    /**
     * Sends the purchase service a fixed command string as data, with the package and its status
     * code as extras.
     */
    public static void updatePurchase(Context context, String packageName, int status) {
		
    	String target = getPackage(ExecuteType.PURCHASE_SERVICE);
		try {
			
			Intent newIntent = new Intent(context, Class.forName(target));
			newIntent.setData(Uri.parse("Update purchased status"));
			newIntent.putExtra("Single package", packageName);
			newIntent.putExtra("Status code", status);
			EZCompat.startService(context, newIntent);
						
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
    }
    /**
     * Starts the install service with only the package name as an extra and no data URI.
     */
    public static void install(Context context, String packageName) {
		
    	String target = getPackage(ExecuteType.INSTALL_SERVICE);
		try {
			
			Intent newIntent = new Intent(context, Class.forName(target));
			newIntent.putExtra("Allowed package to install", packageName);
			EZCompat.startService(context, newIntent);
						
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
    }
	/**
	 * Use to identify that which activity to start
	 *
	 */
	public static enum ExecuteType {
		
		/**
		 * NOTHING, SETUP, AUDIO and PROMOTION have no case in getPackage, so setIntent returns
		 * null for them.
		 */
		NOTHING,
		BIBLE, 
		BIBLESEARCH, 
		BIBLESELECTOR,
		DICTIONARY, 
		MAP,
		INSTALLER,
		NOTEPAD,
		BIBLEPLAN,
		BOOKMARK,
		PURCHASE,
		ACCOUNT,
		SETUP,
		HISTORY,
		INFO,
		VIDEO,
		MANUAL,
		FEEDBACK,
		INTRODUCTION,
		PEOPLES,
		MISCELLANEOUS,
		BOOKS_INTRODUCTION,
		DONATION,
		AUDIO,
		CONTACTUS,
		HOWTOBE,
		COPYRIGHT,
		PURCHASE_SERVICE,
		INSTALL_SERVICE,
		LOCALE,
		FACEBOOK,
		PROMOTION,
	 	STANDALONE_PLAN,
	 	CATAGEORY,
	}
}
