/*
 * ActiveList is a single shared instance that fetches the package list from the server, parses it
 * into ListBundle items and splits them into paid, purchased and free lists. A refresh sends a
 * list request through CBIHttpsSend, and the answer arrives in onReceivedString. That method
 * parses the list, starts picture caching and calls updatePurchasedPackages. There a watcher
 * thread waits for the billing records to finish updating, then posts setupDisplayLists back to
 * the calling thread. setupDisplayLists fills the lists, keeps a file backup of the purchased list
 * and reports to the listener. setListener must be called first, because refresh and
 * updatePurchasedPackages do nothing without a context.
 */
package com.fennoria.BibleReader.Storage;

import android.content.Context;
import android.content.res.Resources;
import android.os.Handler;
import android.text.format.DateUtils;
import android.text.format.Time;
import android.widget.TextView;

import com.fennoria.BibleReader.Common.Tools.BookTools;
import com.fennoria.BibleReader.Common.Tools.Cat;
import com.fennoria.BibleReader.Common.Tools.NetTools;
import com.fennoria.BibleReader.Common.Tools.SerializationTools;
import com.fennoria.BibleReader.DataEngine.R;
import com.fennoria.BibleReader.Net.Https.EZURLGet;
import com.fennoria.BibleReader.System.Alert;
import com.fennoria.BibleReader.System.BaseInfo;
import com.fennoria.BibleReader.System.CBIHttpsSend;
import com.fennoria.BibleReader.System.Module;
import com.fennoria.BibleReader.System.PathDefs;
import com.fennoria.BibleReader.System.Sys;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.xmlpull.v1.XmlPullParserException;

/**
 * Manage the entire package list
 */
public class ActiveList implements EZURLGet.OnHttpsResponseListener
{
	/**
	 * Request type passed to CBIget by refresh to fetch the package list.
	 */
	public static final String TYPE_LIST = "list";
	/** Picture Resources*/
	public static final String TYPE_PICTURE = "picture";
	/** Audio Resources*/
	public static final String TYPE_MP3 = "mp3";
	public static final String TYPE_PACKAGE = "package";
	public static final String TYPE_KEY = "key";

	/** mDelegate call-back */
	public interface ActiveListListener
	{
		/**
		 * Called with the current isLoading value whenever the lists change or a picture finishes
		 * downloading.
		 */
		public void onDataChanged(boolean isLoading);
		/**
		 * Receives the number of purchased bundles whose server version is newer than the
		 * installed one.
		 */
		public void onUpdateFound(int amount);
	}
	
	// =========================
	// Global singleton instance
	private static final ActiveList sAlist = new ActiveList();
	
	/**
	 * Set only by setListener; while null, refresh returns false and updatePurchasedPackages
	 * returns at once.
	 */
	private Context mContext;
	private ActiveListListener mDelegate;
	private ImagesCacher mImages;
	/**
	 * Watcher thread started by updatePurchasedPackages; it is interrupted and cleared under the
	 * lock on this object.
	 */
	private Thread mThread = null;

	private ArrayList<ListBundle> mItems = new ArrayList<ListBundle> (0);
	/**
	 * mPaid, mPurchased and mFree are cleared and refilled in place by setupDisplayLists, so
	 * references handed out by the getters stay current.
	 */
	private ArrayList<ListBundle> mPaid = new ArrayList<ListBundle> (0);
	private ArrayList<ListBundle> mPurchased = new ArrayList<ListBundle> (0);
	private ArrayList<ListBundle> mFree = new ArrayList<ListBundle> (0);
	private ArrayList<BaseInfo> mPurchasedInfo = new ArrayList<BaseInfo>(0);
	private TextView mMenuIcons = null;
	
	/**
	 * Last response body, trimmed and with its leading head block removed.
	 */
	private String mXmlList = null;
	public boolean isLoading = false;
	/**
	 * True after setupDisplayLists ran with no parsed items and took mPurchased from the backup
	 * file.
	 */
	public boolean isPreviousRecords = false;
	
	private CBIHttpsSend mSend;
	private ActiveURL2 mURL = new ActiveURL2();
	/**
	 * Package-name prefixes loaded in setListener; their order sets the sort order in
	 * sortByPackageName.
	 */
	private String[] PKG_PREFIX;
	
	// NOTE: singleton
	public static ActiveList getInstance()
	{
		return sAlist;
	}

	public ActiveList()
	{
		// The time is synchronized before the sender that uses mURL is created.
		mURL.synchronize();
		mSend = new CBIHttpsSend(this, mURL);
	}

	/**
	 * Starts a fetch only when nothing has been parsed and no fetch is pending; returns whether a
	 * fetch started.
	 */
	public boolean refreshEmpty()
	{
		if (mItems.isEmpty() && !isLoading)
		{
			return refresh();
		}
		return false;
	}

	public boolean refresh()
	{
		return refresh(false);
	}

	/**
	 * Online, it marks loading, stops picture caching for the old list and sends an asynchronous
	 * list request. Offline, it shows an alert unless silentMode is set, then rebuilds the lists
	 * from purchase records alone. The listener is notified in both cases.
	 */
	public boolean refresh(boolean silentMode)
	{
		if (mContext == null)
			return false;
		boolean bFetching = false;

		if (NetTools.isInternetConnected(mContext))
		{
			isLoading = true;
			if (mImages != null)
				mImages.stopCaching();
			mSend.CBIget(TYPE_LIST, null);
			bFetching = true;
		}
		else
		{
			if (!silentMode)
				Alert.box(mContext, R.string.ed_alert, R.string.ed_status_no_network, null, null);
			updatePurchasedPackages();
		}

		if (mDelegate != null)
			mDelegate.onDataChanged(isLoading);
		return bFetching;
	}

	public void setMenuIcon(TextView menuIcons)
	{
		mMenuIcons = menuIcons;
	}

	public String getAudioURL(String filePath, String format, String masterSum)
	{
		return mURL.getURL(TYPE_MP3, filePath, format, masterSum);
	}
	
	/**
	 * A bundle is upgradable when an installed version is known and lower than the server's. For
	 * example, installed 3 and server 5 counts, while an unknown install (version 0) does not.
	 * mPurchased is then rebuilt with upgradable bundles first, each group sorted.
	 */
	private int getUpdateCountWithSorting()
	{
		int res = 0;
		synchronized (mPurchased)
		{
			List<ListBundle> u = new ArrayList<ListBundle> ();
			List<ListBundle> n = new ArrayList<ListBundle> ();
			boolean isUpdate;
			long version;
			
			if (!mPurchased.isEmpty())
			{
				for (ListBundle bundle : mPurchased)
				{
					version = 0;
					try
					{
						// Unboxing a missing map entry throws NullPointerException, which leaves
						// version at 0.
						version = Sys.d.pkgsVersion.get(bundle.pkg);
					}
					catch (NullPointerException e)
					{
						// no installed version known: stays 0
					}
				
					isUpdate = (version != 0 && version < bundle.version);
					bundle.isUpgradeAvailable = isUpdate;
					if (isUpdate)
					{
						res ++;
						u.add(bundle);
					}
					else
					{
						n.add(bundle);
					}
				}

				mPurchased.clear();
				sortByPackageName(u);
				sortByPackageName(n);
				mPurchased.addAll(u);
				mPurchased.addAll(n);
			}
		}
		
		return res;
	}

	private void sortByPackageName(List<ListBundle> list)
	{
		// Bundles matching a prefix come first, in prefix order; the rest follow by package name.
		// With prefixes {"a.", "b."}, the order is "a.y", "b.x", "z".
		Collections.sort(list, new Comparator<ListBundle> ()
		{
			@Override
			public int compare(ListBundle b0, ListBundle b1)
			{
				boolean isContain0 = indexOfPackageType(b0.pkg) > -1;
				boolean isContain1 = indexOfPackageType(b1.pkg) > -1;
				if (isContain0 && isContain1)
					return indexOfPackageType(b0.pkg) - indexOfPackageType(b1.pkg);
				if (isContain0)
					return -1;
				if (isContain1)
					return 1;
				return b0.pkg.compareTo(b1.pkg);
			}
		});
	}
	
	/**
	 * Returns the index of the first matching prefix, or -1 when none matches or setListener has
	 * not run.
	 */
	private int indexOfPackageType(String type)
	{
		if (PKG_PREFIX == null)
			return -1;
		for (int i = 0; i < PKG_PREFIX.length; i ++)
			if (type.startsWith(PKG_PREFIX[i]))
				return i;
		return -1;
	}

	/**
	 * Feeds the given text straight into the response handler as if the server had sent it,
	 * without any network request.
	 */
	public void refresh(String string)
	{
		isLoading = false;
		if (mImages != null)
			mImages.stopCaching();
		onReceivedString(0, null, string);
	}

	/**
	 * Only mItems is emptied, after each bundle is destroyed; the paid, purchased and free lists
	 * keep their contents.
	 */
	public void destroy()
	{
		if (mImages != null)
			mImages.stopCaching();
		if (mItems != null)
			while (!mItems.isEmpty())
				mItems.remove(0).destroy();
		mItems = new ArrayList<ListBundle> (0);
	}

	public ArrayList<ListBundle> getAvailableListBundles()
	{
		return mItems;
	}
	
	public ArrayList<ListBundle> getPaidListBundles()
	{
		return mPaid;
	}
	
	public ArrayList<ListBundle> getPurchasedListBundles()
	{
		return mPurchased;
	}
	
	public ArrayList<ListBundle> getFreeListBundles()
	{
		return mFree;
	}
	
	public ArrayList<BaseInfo> getPruchasedInfoSet()
	{
		return mPurchasedInfo;
	}

	/**
	 * Linear search by package name; returns null when no entry matches.
	 */
	public BaseInfo getPurchasedInfo(String pkgname)
	{
		for (BaseInfo binfo : mPurchasedInfo)
			if (binfo.pkgname.equals(pkgname))
				return binfo;
		return null;
	}
	
	/**
	 * Must run before refresh so that a context and the prefixes exist.
	 */
	public void setListener(Context container, ActiveListListener listener)
	{
		mContext = container;
		mDelegate = listener;
		
		Resources res = mContext.getResources();
		PKG_PREFIX = res.getStringArray(R.array.ed_sales_item_pkg_prefix);
	}

	public void synchronizeTime()
	{
		mURL.synchronize();
	}
	
	public void synchronizeTime(String secondsSince1970)
	{
		mURL.synchronize(secondsSince1970);
	}

	public ActiveURL getActiveURL()
	{
		return mURL;
	}
	
	public String getCurrentXML()
	{
		return mXmlList;
	}

	// =====================
	// Call back after server response
	@Override
	public void onReceivedString(int responseCode, Map<String, List<String>> headers, String result)
	{
        if (result == null)
        	showNetworkError();
        else
        {
			String parsing = result.trim();
			// A head block is dropped only when the text starts with it, so a later head block is
			// left in place.
			String head = BookTools.subString(parsing, "<head>", "</head>", true);
			if (head != null && parsing.startsWith(head))
				parsing = parsing.substring(head.length());

			mXmlList = parsing;
    		try
    		{
    			// The previous list is handed to the parser, and its result replaces mItems. A new
    			// cacher is built for that list. A NoSuchFieldException leaves mItems as it was.
    			mItems = ListTools.parseXML(mItems, parsing);
				mImages = new ImagesCacher(mItems);
				mImages.startCaching(false);
			}
    		catch (NoSuchFieldException e)
    		{
    		}
			catch (XmlPullParserException e)
			{
				showNetworkError();
				e.printStackTrace();
			}
			catch (IOException e)
			{
				showNetworkError();
				e.printStackTrace();
			}
        }
		
		// Runs even for a null or unparsable response, so the display lists and the loading state
		// are always settled.
		updatePurchasedPackages();
	}

	@Override
	public void onReceivedData(int responseCode, Map<String, List<String>> headers, String type,
			long done, long total, boolean finished)
	{
	}
	
	/**
	 * Clears the completion flag and asks Module to refresh purchases. A new thread then polls the
	 * flag every 100 ms and posts setupDisplayLists to a Handler bound to the calling thread's
	 * looper. Any earlier watcher is interrupted first, so a stale one never posts.
	 */
	public void updatePurchasedPackages()
	{
		if (mContext == null || mDelegate == null)
			return;
		
		final Handler handler = new Handler();
		Sys.d.billingRecordUpdateCompleted = false;
    	Module.callPurchase(mContext, "Update purchased item list");

		// Setup watcher
		synchronized (this)
		{
			if (mThread != null)
				mThread.interrupt();
		}
		
    	mThread = new Thread() 
		{
			public void run()
			{
				try
				{
					while (Sys.d.billingRecordUpdateCompleted == false)
						Thread.sleep(100);
		    		handler.post(new Runnable() 
		    		{ 
		    			public void run() 
		    			{
		    				setupDisplayLists();
		    			} 
		    		});
				}
				catch (InterruptedException e)
				{

				}
				synchronized (ActiveList.this)
				{
					// The field is cleared only if no newer watcher has replaced this one.
					if (mThread == this)
						mThread = null;
				}
			}
		};
		mThread.start();
	}

	/**
	 * An installed free bundle goes to purchased, labeled "(free of charge)". A free bundle that
	 * is not installed goes to free if it is on sale. A bought bundle goes to purchased with its
	 * order value. Any other bundle on sale goes to paid.
	 */
	private void setupDisplayLists()
	{
		Map<String, String> purchasedPackages = Sys.d.getPurchasedPackages();
		// When no list is available and the last run came from the backup, mPurchased is saved
		// before being cleared so the backup is kept.
		if (mItems.isEmpty() && isPreviousRecords)
			backupInstalledRecords(mPurchased);
		
		if (purchasedPackages != null)
		{
			Set<String> keys = purchasedPackages.keySet();
			Set<String> installed = Sys.d.pkgsVersion.keySet();
			
			mPaid.clear();
			mPurchased.clear();
			mFree.clear();
			for (ListBundle bundle : mItems)
			{
				bundle.order = null;
				if (bundle.type.equals("free"))
				{
					if (installed.contains(bundle.pkg))
					{
						bundle.order = "(free of charge)";
						mPurchased.add(bundle);
					}
					else if (isPublishing(bundle))
						mFree.add(bundle);
				}
				else if (keys.contains(bundle.pkg))
				{
					bundle.order = purchasedPackages.get(bundle.pkg);
					mPurchased.add(bundle);
				}
				else if (isPublishing(bundle))
					mPaid.add(bundle);
			}
			
			// The assignment is deliberate: with no items, purchased records come from the backup
			// file; otherwise the current purchased list is saved.
			if (isPreviousRecords = mItems.isEmpty())
				mPurchased.addAll(restoreInstalledRecords());
			else
				backupInstalledRecords(mPurchased);
			
			if (mDelegate != null)
				mDelegate.onUpdateFound(getUpdateCountWithSorting());
			
			sortByPackageName(mPaid);
			sortByPackageName(mFree);
			
			updatePurchasedInfoSet(keys);
		}
		
		isLoading = false;
		if (mDelegate != null)
			mDelegate.onDataChanged(isLoading);
	}
	
	/**
	 * Hidden when minapk is at least 9999999 or when the lowercased description contains any
	 * keyword from the resource array.
	 */
	private boolean isPublishing(ListBundle bundle)
	{
		if (bundle.minapk >= 9999999)
			return false;
		
		String iDesc = bundle.getDescription().toLowerCase().trim();
		List<String> keyword = Arrays.asList(Sys.d.strArray(R.array.ed_sales_not_available_keywords));
		for (String word : keyword)
		{
			if (iDesc.contains(word))
				return false;
		}
		
		return true;
	}
	
	private synchronized ArrayList<ListBundle> restoreInstalledRecords()
	{
		FileInputStream declare = null;
		byte[] data = null;

		try
		{
			declare = mContext.openFileInput("historys.lst");
			// The whole file is read in one call sized by available(); a missing or empty file
			// gives an empty list.
			byte[] buffer = new byte[declare.available()];
			declare.read(buffer);
			data = buffer;
		}
		catch (IOException e)
		{
			Cat.d("ActiveList", "cannot restore list");
		}
		finally
		{
			try
			{
				if (declare != null)
					declare.close();
			}
			catch (IOException e)
			{
				// NOTE: ignore
			}
		}

		if (data != null && data.length != 0)
			return (ArrayList<ListBundle>)SerializationTools.deserialize(data);
		else
			return new ArrayList<ListBundle> (0);
	}
	
	private synchronized void backupInstalledRecords(ArrayList<ListBundle> list)
	{
		// Overwrites historys.lst with the serialized list, which restoreInstalledRecords reads
		// back.
		byte[] data = SerializationTools.serialize(list);
		FileOutputStream fout = null;
		try
		{
			fout = mContext.openFileOutput("historys.lst", Context.MODE_PRIVATE);
			fout.write(data);
			fout.flush();
		}
		catch (IOException e)
		{
			Cat.d("ActiveList", "cannot backup list");
		}
		finally
		{
			try
			{
				if (fout != null)
					fout.close();
			}
			catch (IOException e)
			{
				// NOTE: ignore
			}
		}
	}
	
	/**
	 * Keeps only the global resource entries whose package name appears among the purchased keys.
	 */
	private void updatePurchasedInfoSet(Set<String> keys)
	{
		mPurchasedInfo.clear();
		for (BaseInfo binfo : Sys.d.getGlobalResources())
		{
			if (keys.contains(binfo.pkgname))
				mPurchasedInfo.add(binfo);
		}
	}

	private void showNetworkError()
	{
	}
	
	/**
	 * Caches the pictures of the listed packages
	 */
	private class ImagesCacher implements EZURLGet.OnHttpsResponseListener
	{
		/**
		 * -2 means stopped; any negative index makes queueDownload return, otherwise it is the
		 * item being fetched.
		 */
		private int mmIndex = -2;
		private boolean mmForceCaching = false;
		private ArrayList<ListBundle> mmItems;
		private CBIHttpsSend mmHs;
		private Handler mmHandler = new Handler();
		
		public ImagesCacher(ArrayList<ListBundle> items)
		{
			mmItems = items;
			mmHs = new CBIHttpsSend(this, mURL);
		}
		
		@Override
		public void onReceivedString(int responseCode,
		        Map<String, List<String>> headers, String response)
		{
			//NOTE: nothing has to do
		}
		
		/** Picture Data receiving completion*/
		@Override
		public void onReceivedData(int responseCode,
		        Map<String, List<String>> headers, String localPath, long done,
		        long totalLength, boolean finished)
		{
			if (finished)
			{
				// A null path marks a cached or skipped picture, so only real downloads notify the
				// listener. The next item is posted rather than called, so the chain never deepens
				// the stack.
				if (localPath != null && mDelegate != null)
					mDelegate.onDataChanged(isLoading);
				mmHandler.post(new Runnable(){
                    public void run()
                    {
                        queueDownload(mmIndex + 1);
                    }
                });
			}
		}
		
		public void stopCaching()
		{
			// After a stop, the pending completion queues index -1 (that is, -2 + 1), which
			// queueDownload ignores, ending the chain.
			mmIndex = -2;
		}

		public void startCaching(boolean forceCaching)
		{
			mmForceCaching = forceCaching;
			mmIndex = 0;
			if (mmItems == null || mmItems.isEmpty())
				return;
			cleanCaching();
			queueDownload(0);
		}
		
		/**
		 * An existing file whose name starts with the picture name is reused unless caching is
		 * forced. Otherwise the file goes to cacheDir/picture.dayNumber, for example "p1.19000" on
		 * day 19000. Targets that resolve outside the cache folder are skipped. Past the last
		 * item, caching stops.
		 */
		private void queueDownload(int index)
		{
			mmIndex = index;
			if (mmIndex < 0)
				return;
			if (mmIndex < mmItems.size())
			{
				String cacheDir = PathDefs.getCachePath("photos", true);
				if (cacheDir == null)
					return;
				final ListBundle item = mmItems.get(mmIndex);
				File cacheDirFile = new File(cacheDir);
				File[] files = cacheDirFile.listFiles(new FileFilter()
				{
					@Override
					public boolean accept(File file)
					{
						return file.isFile() && item.picture != null
						        && file.getName().startsWith(item.picture);
					}
				});
				
				if (files != null && files.length > 0 && !mmForceCaching)
					onReceivedData(0, null, null, files[0].length(), files[0].length(), true);
				else
				{
					Time nowTime = new Time();
					nowTime.setToNow();
					String target = cacheDir + "/" + item.picture + "." + nowTime.toMillis(true) / DateUtils.DAY_IN_MILLIS;
					if (isInsideFolder(cacheDirFile, new File(target)))
						mmHs
						        .CBIdownload(TYPE_PICTURE, item.pkg, target);
					else
						onReceivedData(0, null, null, 0, 0, true);
				}
			}
			else
				mmIndex = -2;
		}

		private boolean isInsideFolder(File base, File target)
		{
			try
			{
				// Canonical paths resolve ".." segments. The trailing separator stops a folder
				// such as "/cache/photos2" from matching "/cache/photos".
				String basePath = base.getCanonicalPath();
				String targetPath = target.getCanonicalPath();
				if (!basePath.endsWith(File.separator))
					basePath = basePath + File.separator;
				return targetPath.startsWith(basePath);
			}
			catch (IOException e)
			{
				return false;
			}
		}

		/**
		 * Files of pictures still listed in mItems are restamped with today's day number. Other
		 * files are deleted once their stamp is more than 7 days old. For example, with today
		 * 19000, an unlisted "q.png.18990" is deleted and a listed "p.png.18990" becomes
		 * "p.png.19000".
		 */
		private void cleanCaching()
		{
			String cacheDir = PathDefs.getCachePath("photos", false);
			if (cacheDir == null)
				return;
			File cacheDirFile = new File(cacheDir);
			if (cacheDirFile.exists() && cacheDirFile.isDirectory())
			{
				Time nowTime = new Time();
				nowTime.setToNow();
				long today = nowTime.toMillis(true) / DateUtils.DAY_IN_MILLIS;
				long threshold = today - 7;
				List<String> itemsPics = new ArrayList<String> ();
				for (ListBundle item : mItems)
					itemsPics.add(item.picture);
				
				File[] files = cacheDirFile.listFiles();
				if (files == null)
					return;
				for (File file : files)
				{
					String fileName = file.getName();
					String fileDate = "";
					String[] filePieces = fileName.split("\\.");
					// Names with fewer than three dot-separated pieces keep their full name and
					// date 0, so an unlisted one is always deleted.
					if (filePieces.length >= 3)
					{
						fileDate = filePieces[filePieces.length - 1];
						fileName = fileName.substring(0, fileName.lastIndexOf("."));
					}
							
					long date = 0;
					try
			        {
				        date = Long.parseLong(fileDate);
			        }
			        catch (NumberFormatException e)
			        {
			        	
			        }
					
					if (itemsPics.contains(fileName) && today != date)
						file.renameTo(new File(cacheDirFile + "/" + fileName + "." + today));
					
					if (!itemsPics.contains(fileName) && threshold > date)
						file.delete();
				}
			}
		}
	}
}
