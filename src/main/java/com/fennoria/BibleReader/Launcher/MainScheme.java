/*
 * Routes deep-link URIs delivered to the main menu activity to the screen that each URI names.
 * onNewIntent reads the host, the path and the "sig" query parameter. Hosts "store" and "account"
 * are dispatched without a signature check, and every other host runs only when SecretBox verifies
 * the signature over host and path. gotoHost splits the path in a way that depends on the host,
 * then calls a helper that usually queues a Module call and runs the queue. setupMenu replays the
 * launching intent, and callBible sets a one-shot flag that suppresses the next switching
 * animation.
 */
package com.fennoria.BibleReader.Launcher;

import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import com.fennoria.BibleReader.Common.Tools.SecretBox;
import com.fennoria.BibleReader.System.BaseInfo;
import com.fennoria.BibleReader.System.Module;
import com.fennoria.BibleReader.System.Module.ExecuteType;
import com.fennoria.BibleReader.System.PlanInfo;
import com.fennoria.BibleReader.System.Sys;
import com.fennoria.BibleReader.UI.R;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;

public class MainScheme extends MainAds {

	/**
	 * Base that replaces the leading "/site" of map paths; the "reader.maps.site" system property
	 * can override it.
	 */
	private static final String DEFAULT_DOWNLOAD_MAPS_KML_SITE = System.getProperty("reader.maps.site", "http://www.maps-site.example"); 
	
	/**
	 * Set only by callBible; setSwitchingAnimation consumes it once and clears it, so only the
	 * switch into the Bible screen is instant.
	 */
	private boolean mNoAnimation = false;
	
	@Override
	public void onNewIntent(Intent intent) {
		
		Uri data = intent.getData();
		// A plain launch intent has no data, so there is nothing to route.
		if (data == null) return;

		String host = data.getHost();
		if (host == null) return;
		String params = data.getPath();
		// Signature for the hosts that are not store or account, checked together with scheme,
		// host and path.
		String signature = data.getQueryParameter("sig");
		
		// Only "store" and "account" skip verification; bible, plan, dict, map, intro, misc and
		// peoples need a valid signature.
		if (isTrustedHost(host)) {
			gotoHost(host, params);
			return;
		}
		
		if (verifySignature(data.getScheme(), host, params, signature)) {
			gotoHost(host, params);
		}
	}
	
	@Override
	protected void setSwitchingAnimation() {
		
		if (mNoAnimation) {
			overridePendingTransition(0, 0);
			mNoAnimation = false;
		
		} else {
			super.setSwitchingAnimation();
		}
	}
	
	@Override
	protected void setupMenu() {
		super.setupMenu();
		// Replays the launching intent after the menu exists, so a deep link that started the
		// activity is routed just like one arriving later.
		onNewIntent(getIntent());
	}
	
	private boolean isTrustedHost(String host) {
		return
		host.equals("store") ||
		host.equals("account");
	}
	
	private boolean verifySignature(String scheme, String host, String params, String signature) {
		
		// The signed content is the host followed by the path, in that order, with the scheme
		// passed separately.
		ArrayList<String> strings = new ArrayList<String>(Arrays.asList(new String[] { host, params }));
		return SecretBox.verifyInfoSignature(strings, scheme, signature);
	}
	
	private void gotoHost(String host, String params) {
		
		if (host.equals("bible")) {
			
			final String paramsDelimiter = "\\/";	// delimit path into 3 parts with "/" 	only
			final String versionDelimiter = ":";	// delimit version into 2 parts with ":" also

			// The path starts with "/", so splitting yields an empty first piece: "/John:v1/3"
			// gives ["", "John:v1", "3"], and exactly three pieces are required.
			String[] splits = params.split(paramsDelimiter);
			if (splits.length == 3) {
				
				String[] versions = splits[1].split(versionDelimiter);
				
				String _version = null;
				// Version stays null when the middle piece has no ":", so "/John/3" gives books
				// "John", version null, chapter "3".
				String version = (versions.length > 1 ? (_version = versions[1]) : _version);
				String _books = versions[0];
				String chapter = splits[2];
				
				callBible(_books, version, chapter);
			}
			
			return;
		}
		
		if (host.equals("plan")) {
			
			final String delimiter = "\\/";
			// "/p1/k2" gives ["", "p1", "k2"]: the plan id and the key.
			String[] splits = params.split(delimiter);
			if (splits.length == 3) {
				
				callPlan(splits[1], splits[2]);
			}
			return;
		}
		
		if (host.equals("store")) {
			callBookStore();
			return;
		}
		
		if (host.equals("account")) {
			callLogin();
			return;
		}
		
		if (host.equals("dict")) {
			
			// path form: /[word] or /[dict]/[word], the word being URL-encoded
			
			final String dictDelimiter = "\\/";
			
			// "/word" splits into 2 pieces with a null dictionary, and "/d1/word" splits into 3
			// pieces with dictionary "d1".
			String[] splits = params.split(dictDelimiter);
			int splitsLen = splits.length;
			if (splitsLen == 2 || splitsLen == 3) {
				
				String _dict = null;
				String rawWord = (splitsLen == 2 ? splits[1] : splits[2]);
				String dict = (splitsLen == 2 ? _dict : splits[1]);
				
				try {
					// Only the word is URL-decoded, so "%20" becomes a space; the dictionary piece
					// is passed as it is.
					String word = URLDecoder.decode(rawWord, "UTF-8");
					callDictionary(dict, word);
				
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
				
				return;
			}
			
			return;
		}
		
		if (host.equals("map")) {
			
			if (params.startsWith("/site/")) {
				
				// a path under "/site" is turned into a URL on the default KML site
				final String sitePathDelimiter = "/site";
				// "/site/a.kml" becomes the site base followed by "/a.kml", and that network
				// address is passed on as the map key.
				params = params.replaceFirst(sitePathDelimiter, DEFAULT_DOWNLOAD_MAPS_KML_SITE);
			
			} else {
				
				// Trick: replace for reading in local 
				params = params.substring(1);	// remove leading "/"
				// "/m1/John/3" becomes "m1.John/3" and then "m1.John.3", the dotted key that
				// BibleMapper.runMapOnLocal splits.
				params = params.replace("/", ".");	// replace by "." for query e.g. [mapId].[book].[chap]
			}
			
			callMap(params);
			return;
		}
		
		if (host.equals("intro")) {
			
			String type = BaseInfo.BOOKS_INTRO;
			// substring(1) drops the leading "/", and callIntro accepts either "/" or "." as the
			// separator.
			callIntro(params.substring(1), type);
			return;
		}
		
		if (host.equals("misc")) {
			
			String type = BaseInfo.MISC;
			callIntro(params.substring(1), type);
			return;
		}
		
		if (host.equals("peoples")) {
			
			String type = BaseInfo.PEOPLES;
			callIntro(params.substring(1), type);
			return;
		}
	}
	

	/*******************
	 * Usage Functions *
	 *******************/
	
	private void callPlan(String id, String key) {
		
		// Stays false when no plan has this id with a non-null type, or when Module.call returns
		// null for every matching plan; in that case a toast is shown.
		boolean done = false;
		
		for (PlanInfo plan : Sys.d.planResources) {
			
			if (plan.id.equals(id) && plan.type != null) {
				
				Intent intent = Module.call(this, ExecuteType.STANDALONE_PLAN);
				// A null intent moves on to the next plan with the same id instead of giving up.
				if (intent == null) continue;
				
				// The extras are put on the intent returned by Module.call before runQueue, so the
				// queued module receives them.
				intent.putExtra("id", id);
				intent.putExtra("type", plan.plantype);
				intent.putExtra("key", key); 
				
				Module.runQueue(this);
				done = true;
				break;
			}
		}
		
		if (!done) {
			Toast.makeText(this, Sys.d.str(R.string.ed_no_plan), Toast.LENGTH_SHORT).show();
		}
	}
	
	private void callBible(String books, String version, String chapter) {

		// The animation suppression and the queue run happen only when callBibleFull returns an
		// intent.
		if (Module.callBibleFull(this, books, version, chapter) != null) {
			
			mNoAnimation = true;
			Module.runQueue(this);
		}
	}
	
	private void callLogin() {
		
		Module.call(this, ExecuteType.ACCOUNT);
		Module.runQueue(this);
	}
	
	private void callBookStore() {
		
		Module.call(this, ExecuteType.PURCHASE);
		Module.runQueue(this);
	}
	
	private void callDictionary(String dict, String word) {
		
		Module.searchDict(this, dict, word);
	}
	
	private void callMap(String key) {
		
		Module.callMap(this, key);
		Module.runQueue(this);
	}
	
	private void callIntro(String params, String type) {
		
		// form: [version]/[book]/[no] or [version].[book].[no]
		
		final String nodeDevide = "/";
		final String nodeDevideAlter = "\\.";
		
		// "/" is normalised to "." before splitting on a literal dot, so "v/John/2" and "v.John.2"
		// both give three keys.
		params = params.replace(nodeDevide, ".");
		String[] keys = params.split(nodeDevideAlter);
		
		if (keys.length == 3) {
			String version = keys[0];
			String book = keys[1];
			String sNo = keys[2];
			
			// A non-numeric or non-positive number leaves no at or below 0, and nothing is opened.
			int no = 0;
			try { no = Integer.valueOf(sNo); 
			} catch (NumberFormatException e) {}
			
			if (no > 0) {
				Module.callIntroduction(this, version, book, no, type);
				Module.runQueue(this);
			}
		}
	}
}
