package com.fennoria.BibleReader.System;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.graphics.Typeface;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Display;
import android.widget.Toast;

import com.fennoria.BibleReader.Common.Tools.Cat;
import com.fennoria.BibleReader.Common.Tools.Html;
import com.fennoria.BibleReader.Common.Tools.NetTools;
import com.fennoria.BibleReader.DataEngine.Player.BiblePlayer;
import com.fennoria.BibleReader.DataEngine.R;
import com.fennoria.BibleReader.DataEngine.UserRecord.ConfigDatabase;
import com.fennoria.BibleReader.DataEngine.UserRecord.DownloadStamp;
import com.fennoria.BibleReader.Net.Https.EZHttpsUtils;
import com.fennoria.BibleReader.Purchase.PurchaseManager;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.security.ProviderInstaller;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Process-wide holder of the context, screen metrics, resource lists and reader, seeker and map
 * state. It is reached through the static instance, so every caller shares one copy.
 */
public class Sys
{
	public static final boolean	DebugingDatabase = false;
	
	///////////////////////////////////////System Initialization/////////////////////////////////////////////////
	//Global system instance
	public static Sys				instance = new Sys();
	public static Sys				d = instance;

	public static int currentSDK()
	{
		return android.os.Build.VERSION.SDK_INT;
	}
	
	public boolean useBigIcons;

	public static final int         FASTSCROLL_RIGHT_OFFSET = 20;
	
	private static Context          sContext;
	private static int				sScreenX;
	private static int				sScreenY;
	private static float			sDensity;
	private static int				sDensityDpi;
	
	private final String			DEMO_COPY_KEY = "This is only a test";
	
	private Typeface                mTypeface = null;

	//Stores previous reader pause records by key; the paused reader is kept
	//here and a clone of it continues as the current reader.
	private Map<Integer, ReaderStatus> mRsStore = new HashMap<>();
	/**
	 * Keys are pre-incremented, so the first pause record gets 1001.
	 */
	private Integer mCurrentRsKeyNumber = 1000;
	
	public Sys(){}
	
	/**
	 * Returns null when no record exists for the id. A removed record cannot be restored later.
	 */
	public ReaderStatus removeReaderPauseRecord(int id)
	{
		if(mRsStore.containsKey(id)) return mRsStore.remove(id);
		return null;
	}
	
	/**
	 * The current reader object itself is stored. The app carries on with a clone, so later
	 * changes do not reach the stored record. The returned key is the handle for onReaderRestart
	 * or removeReaderPauseRecord.
	 */
	public int onReaderStop()
	{
		mCurrentRsKeyNumber++;
		mRsStore.put(mCurrentRsKeyNumber, reader);
		reader = reader.clone();
		return mCurrentRsKeyNumber;
	}
	
	/**
	 * Restoring removes the record, so each key restores at most once. An unknown key leaves the
	 * current reader unchanged.
	 */
	public void onReaderRestart(Integer readerPauseIdObject)
	{
		if(mRsStore.containsKey(readerPauseIdObject))
		{
			
			reader = mRsStore.remove(readerPauseIdObject);
		}
	}
	
	/**
	 * Display.getSize exists only from API 13. Older devices use the deprecated getWidth and
	 * getHeight.
	 */
	@SuppressLint("NewApi")
	private static void initScreenDimension(Display display)  
	{  
	        if (currentSDK() < 13)
	        {    
	                sScreenX = display.getWidth(); 
	                sScreenY = display.getHeight();
	                Cat.d("Sys", "x0="+sScreenX+",y0="+sScreenY);
	        }
	        else //13 and 13+
	        {  
	        	 Point sz = new Point();  
	             display.getSize(sz);  
	             sScreenX = sz.x;   
	             sScreenY = sz.y;   
	             Cat.d("Sys", "x1="+sScreenX+",y1="+sScreenY);
	        }
	}
  
	public static void initIfNullContext(Context ctx)
	{
		if (sContext == null) init(ctx);
	}
	
    /**
     * Runs asynchronously through Play services. On failure the error code is shown as a
     * notification so the user can resolve it.
     */
    private static void upgradeSecurityProvider(final Context ctx)
    {
        ProviderInstaller.installIfNeededAsync(ctx, new ProviderInstaller.ProviderInstallListener()
        {
            @Override
            public void onProviderInstalled()
            {
                Cat.d("Sys", "Security Provider installed.");
            }

            @Override
            public void onProviderInstallFailed(int i, Intent intent)
            {                                       
                GoogleApiAvailability availability = GoogleApiAvailability.getInstance();
                availability.showErrorNotification(ctx, i);
            }
        });
    }

    /**
     * Only the first call with no stored context does the one-time setup: paths, certificate,
     * configuration and provider. Locale, display metrics and saved dimensions are refreshed on
     * every call.
     */
    public static void init(Context ctx)
	{
		if (sContext == null)
		{
			sContext = ctx;
			PathDefs.setContext(sContext);
			initSelfSignedCertificate(sContext);
			instance.loadConfiguration(ctx);
            upgradeSecurityProvider(ctx);
        }

		LocaleSetup.restoreLocale(ctx);

		// Only an Activity gives access to the window manager. Other contexts leave density and
		// screen size at their previous values.
		if (ctx instanceof Activity)
		{
			Activity a = (Activity) ctx;

			DisplayMetrics m = new DisplayMetrics();
			Display d = ((Activity) ctx).getWindowManager().getDefaultDisplay();

			d.getMetrics(m);
			sDensity = m.density;
			sDensityDpi = m.densityDpi;

			// Get real display dimensions
			sScreenX = m.widthPixels;
			sScreenY = m.heightPixels;

			// On API 11 to 16 the raw size is read through reflected getRawWidth and getRawHeight.
			// Any reflection failure keeps the DisplayMetrics values.
			int sdk = android.os.Build.VERSION.SDK_INT;
			if (sdk >= 11 && sdk <= 16)
			{
				try
				{
					Method mGetRawH;
					mGetRawH = Display.class.getMethod("getRawHeight");
					Method mGetRawW = Display.class.getMethod("getRawWidth");
					sScreenX = (Integer) mGetRawW.invoke(d);
					sScreenY = (Integer) mGetRawH.invoke(d);
				}
				catch (IllegalArgumentException | IllegalAccessException | InvocationTargetException | NoSuchMethodException e)
				{
				}
			}

			Html.sContext = a.getApplication();
		}

		ConfigDatabase cdb = ConfigDatabase.getInstance();
		cdb.open(ctx);
		// All four values are parsed before any field is assigned. A missing or non-numeric
		// setting therefore leaves all four fields unchanged.
		try
		{
			int hLandscape = Integer.parseInt(cdb.querySetting("Landscape width"));
			int wLandscape = Integer.parseInt(cdb.querySetting("Landscape height"));
			int hPortrait = Integer.parseInt(cdb.querySetting("Portrait width"));
			int wPortrait = Integer.parseInt(cdb.querySetting("Portrait height"));

			instance.hLandscape = hLandscape;
			instance.wLandscape = wLandscape;
			instance.hPortrait = hPortrait;
			instance.wPortrait = wPortrait;
		}
		catch (NullPointerException|NumberFormatException e)
		{
		}

		instance.useBigIcons = true;
	}
	
	/**
	 * Derives the landscape size from the portrait window and full screen size, assuming the same
	 * space is lost to system bars. Example: screen 1080x1920, window 1080x1776. Then t = 144,
	 * wLandscape = 1920 and hLandscape = 1080 - 144 = 936.
	 */
	public void initScreenDimension(int pw, int ph)
	{
		hPortrait = ph;
		wPortrait = pw;
		/////////////////////////////////////////////
		if (pw == sScreenX || ph == sScreenY)
		{
			if (pw == sScreenX)
			{
				int t = sScreenY - ph;
				wLandscape = sScreenY;
				hLandscape = sScreenX - t;
			}
			else //ph == sScreenY
			{
				int h = sScreenX - pw;
				wLandscape = sScreenY - h;
				hLandscape = sScreenX;
			}
		}
		
		// Handles screen sizes recorded with the axes swapped. If both blocks match, this one
		// wins. If neither matches, the landscape fields keep their old values but are still
		// saved.
		if (pw == sScreenY || ph == sScreenX)
		{
			if (pw == sScreenY)
			{	
				int h = sScreenX - ph;
				
				wLandscape = sScreenX;
				hLandscape = sScreenY - h;
			}
			else //ph == sScreenX
			{
				int h = sScreenY - pw;
				
				wLandscape = sScreenX - h;
				hLandscape = sScreenY;
			}
		}
		
		//Save it to user configuration database
		ConfigDatabase cdb = ConfigDatabase.getInstance();
		// These keys are read back into the same fields by init on the next start.
		cdb.insertSetting("Landscape width", String.valueOf(hLandscape));
		cdb.insertSetting("Landscape height",String.valueOf(wLandscape));
		cdb.insertSetting("Portrait width", String.valueOf(hPortrait));
		cdb.insertSetting("Portrait height", String.valueOf(wPortrait));
		//Give a positive log to debugging
		Cat.v("Sys", 
				"ph="+hPortrait+",pw="+wPortrait+",lh="+hLandscape+",lw="+wLandscape);
	}
	
	public String[] getDefaultKeys()
	{
		return sContext.getResources().getStringArray(R.array.ed_bible_keys);
	}
	
	/**
	 * The info database must be open before refreshResources, since every resource list comes from
	 * it. The reader must exist before the seeker, which takes reader.translation1.
	 */
	public void loadConfiguration(Context ctx)
	{
		DownloadStamp.getSignature(ctx);
		
		//Replace user resource database
		if (mInfoDatabase != null) mInfoDatabase.close();
			
		mInfoDatabase = new InfoDatabase();
		mInfoDatabase.open(ctx);
	
		//Load the resource lists so that the frequently used ones 
		//are always kept in memory
		refreshResources();
		
		//Default reader status
		reader = new ReaderStatus();
		reader.update("Gen", 1, 1);
		reader.isActive = true;
		reader.setTranslation1("cuv"); 
		reader.setTranslation2(null);
			
		final String vpf = ConfigDatabase.getInstance().querySetting("Reader sync type");
		// A missing setting or any value other than "true" means false.
		reader.paragraph = vpf != null && vpf.equals("true");
			
		final String pm = ConfigDatabase.getInstance().querySetting("Reader parallel mode");
		reader.updown = pm != null && pm.equals("true");
			
		MasterControl.getMasterInstance().loadSettings();
			
		//Default seeker status
		seeker = new SeekerStatus();
		seeker.update(reader.translation1, "Matt", "Rev");

		//Default mapper status..
		mapper = new MapStatus("bible_ntot");

		//Active StudyNotes
		String sn = ConfigDatabase.getInstance().querySetting("Active studynotes");
		// Defaults to the first study notes. The saved id is kept only if it still matches an
		// installed resource.
		if (!snotesResources.isEmpty())
		{
			activeStudyNotes = snotesResources.get(0).id;
			if (sn != null) for (StudyNotesInfo sni: snotesResources)
				if (sn.equals(sni.id)) activeStudyNotes = sn;
			if (sn != activeStudyNotes) updateActiveStudyNotes();
		}
	}

	public enum SourceType
	{
		BIBLE, DICTIONARY, STUDYNOTES, MAPS, PLAN, AUDIO, PEOPLES, BOOKS_INTRO, MISCELLANEOUS;
	}
	
	public void saveConfiguration()
	{
	}

	/**
	 * Stores the lock as the string "true" or "false" and tells the user with a toast. sContext
	 * must be set.
	 */
	public void disableFastGo(boolean bDisable)
	{
		MasterControl.instance.setFastGoLocked(bDisable);
		String s;
		int resId;
		if (bDisable)
		{
			s = "true";
			resId = R.string.ed_fastgo_disable;
		}
		else
		{
			s = "false";
			resId = R.string.ed_fastgo_may_use;
		}
		ConfigDatabase.getInstance().insertSetting("Lock fast go", s);
		Toast.makeText(sContext, resId, Toast.LENGTH_LONG).show();
	}
	
	public void updateActiveStudyNotes()
	{
		ConfigDatabase.getInstance().insertSetting("Active studynotes", activeStudyNotes);
	}	
	
	public void updateActiveAudio(String audioId)
	{
		BiblePlayer player = BiblePlayer.getInstance(sContext);
		player.stop();
		player.set(audioId);
	}
	
	/**
	 * If several newly installed packages match, the last one in list order becomes active.
	 */
	private void updateNewStudyNotes()
	{
		String t = null;
		
		for (StudyNotesInfo si: snotesResources)
		{
			int i = freshInstalledPackages.indexOf(si.pkgname);
			if (i >= 0) t = si.id;
		}
		
		if (t != null)
		{
			activeStudyNotes = t;
			updateActiveStudyNotes();
		}
	}
	
	/**
	 * Switching audio stops the current playback first.
	 */
	private void updateNewAudio()
	{
		String t = null;
		
		for (AudioInfo ai: audioResources)
		{
			int i = freshInstalledPackages.indexOf(ai.pkgname);
			if (i >= 0) t = ai.id;
		}
		
		if (t != null)
		{
			updateActiveAudio(t);
		}
	}
	
	/**
	 * Builds a list in which each id ends with a semicolon, e.g. "a;b;". An empty string is still
	 * written when no dictionary is disabled.
	 */
	public void updateInactiveDictionary()
	{
		String s = "";
		
		for (DictInfo di: dictResources)
		{
			if (di.enable == false)
			{
				s+= di.id + ";";
			}
		}
		
		ConfigDatabase.getInstance().insertSetting("Disabled dicts", s);
	}
	
	/**
	 * Bibles and study notes load first, because peoples, book intros and misc resources are
	 * linked through their ids. Newly installed packages are handled only after the lists are
	 * reloaded, so the new items can be found.
	 */
	public void refreshResources()
	{
		freeKeyStore.clear();
		getBibleResources(false);
		getStudyNotesResources(false);
		getDictionaryResources();
		getPlanResources();
		getMapsResources();
		getAudioResources();
		
		Map<String, AssociatedInfo> ai = getAssociatedResources();
		refreshAndAssociateResources(ai);
		if (reader != null) reader.restoreInfo();
		
		synchronized (freshInstalledPackages)
		{
			if (freshInstalledPackages.size() > 0)
			{
				updateNewStudyNotes();
				updateNewAudio();

				freshInstalledPackages.clear();
			}
		}
	}
	
	/**
	 * On an id clash, the study notes entry replaces the bible entry.
	 */
	public Map<String, AssociatedInfo> getAssociatedResources()
	{
		Map<String, AssociatedInfo> ai = new HashMap<>();
		
		for (AssociatedInfo i: bibleResources)
		{
			ai.put(i.id, i);
		}
		
		for (AssociatedInfo i: snotesResources)
		{
			ai.put(i.id, i);
		}
		
		return ai;
	}
	
	private void refreshAndAssociateResources(Map<String, AssociatedInfo> ai)
	{
		getPeoplesResources(ai);
		getBooksIntroResources(ai);
		getMiscellaneousResources(ai);
	}
	
	/**
	 * The order is fixed by type: bibles first, misc last.
	 */
	public ArrayList<BaseInfo> getGlobalResources()
	{
		ArrayList<BaseInfo> r = new ArrayList<>();
		r.addAll(bibleResources);
		r.addAll(dictResources);
		r.addAll(snotesResources);
		r.addAll(planResources);
		r.addAll(mapsResources);
		r.addAll(audioResources);
		r.addAll(peoplesResources);
		r.addAll(bksintroResources);
		r.addAll(miscResources);
		
		return r;
	}
	
	public ArrayList<BibleInfo>         bibleResources;
	public ArrayList<StudyNotesInfo>    snotesResources;
	public ArrayList<DictInfo>          dictResources;
	public ArrayList<PlanInfo>          planResources;
	public ArrayList<MapsInfo>          mapsResources;
	public ArrayList<AudioInfo>  		audioResources;
	public ArrayList<PeoplesInfo>  		peoplesResources;
	public ArrayList<BooksIntroInfo>  	bksintroResources;
	public ArrayList<MiscInfo>  		miscResources;

	public PurchaseManager              purchaser;
	public MapStatus					mapper;
	public ReaderStatus                	reader;
	public SeekerStatus                 seeker;
	public String                		activeStudyNotes = null;
	
	public int hLandscape = 0;
	public int wLandscape = 0;
	public int hPortrait = 0;
	public int wPortrait = 0;

	private InfoDatabase 	mInfoDatabase;

	public boolean billingSupported = false;
	public boolean billingRecordUpdateCompleted = false;
	public boolean isBookStoreShown = false;
	
	private Map<String, String>         mPurchasedOrders = null;
	
	public class MapStatus
	{
		public String current;
		public MapStatus(String s)
		{
			current = s;
		}
	}
	
	public ArrayList<String> freshInstalledPackages = new ArrayList<>();
	public Map<String, String> freeKeyStore = new HashMap<>();
	public Map<String, Long> pkgsVersion = new HashMap<>();
	
	public void savePurchasedPackages(Map<String, String> pkgs)
	{
		mPurchasedOrders = pkgs;
	}
	
	public Map<String, String> getPurchasedPackages()
	{
		return mPurchasedOrders;
	}
	
	/**
	 * With ret true, associated resources are rebuilt against bibles only. Study notes links are
	 * left out of that map.
	 */
	public ArrayList<BibleInfo> getBibleResources(boolean ret)
	{
		ArrayList<BibleInfo> r;
		r = mInfoDatabase.retreiveBibles();
		bibleResources = r; 
		
		if (ret)
		{
			Map<String, AssociatedInfo> ai = new HashMap<>();
			for (AssociatedInfo i: bibleResources) ai.put(i.id, i);
			
			refreshAndAssociateResources(ai);
		}
		
		return r;
	}
	
	public ArrayList<StudyNotesInfo> getStudyNotesResources(boolean ret)
	{
		ArrayList<StudyNotesInfo> r;
		r = mInfoDatabase.retreiveStudyNotes();
		snotesResources = r; 
		
		if (ret)
		{
			Map<String, AssociatedInfo> ai = new HashMap<>();
			for (AssociatedInfo i: snotesResources) ai.put(i.id, i);
			
			refreshAndAssociateResources(ai);
		}
		
		return r;
	}
	
	public ArrayList<DictInfo> getDictionaryResources()
	{
		ArrayList<DictInfo> r;
		r = mInfoDatabase.retrieveDictionary();
		dictResources = r;
		return r;
	}
	
	public ArrayList<PlanInfo> getPlanResources()
	{
		ArrayList<PlanInfo> r;
		r = mInfoDatabase.retreivePlans();
		planResources = r;
		return r;
	}

	public ArrayList<MapsInfo> getMapsResources()
	{
		ArrayList<MapsInfo> r;
		r = mInfoDatabase.retreiveMaps();
		mapsResources = r;
		return r;
	}
	
	public ArrayList<AudioInfo> getAudioResources()
	{
		ArrayList<AudioInfo> r;
		r = mInfoDatabase.retreiveAudio();
		audioResources = r;
		return r;
	}
	
	public ArrayList<PeoplesInfo> getPeoplesResources(Map<String, AssociatedInfo> ai)
	{
		ArrayList<PeoplesInfo> r;
		r = mInfoDatabase.retreivePeoples(ai);
		peoplesResources = r;
		return r;
	}
	
	public ArrayList<BooksIntroInfo> getBooksIntroResources(Map<String, AssociatedInfo> ai)
	{
		ArrayList<BooksIntroInfo> r;
		r = mInfoDatabase.retreiveBooksIntro(ai);
		bksintroResources = r;
		return r;
	}
	
	public ArrayList<MiscInfo> getMiscellaneousResources(Map<String, AssociatedInfo> ai)
	{
		ArrayList<MiscInfo> r;
		r = mInfoDatabase.retreiveMiscellaneous(ai);
		miscResources = r;
		return r;
	}
	
	public String[] strArray(int resId)
	{
		return sContext.getResources().getStringArray(resId);
	}
	
	public String str(int resId)
	{
		return sContext.getResources().getString(resId);
	}
	
	/**
	 * Created once and cached. LGE devices get the system default, others the bundled font asset.
	 */
	public Typeface typeface()
	{
	    if (mTypeface == null)
	    {
            if (android.os.Build.MANUFACTURER.toUpperCase().equals("LGE")) mTypeface = Typeface.DEFAULT;
            else mTypeface = typeface("DejaVuSansCondensed.ttf");
	    }

        return mTypeface;
	}

	public Typeface typeface(String filepath)
	{
		return Typeface.createFromAsset(sContext.getAssets(), filepath);
	}
	
	public float density()
	{
		return sDensity;
	}
	
	public int densityDpi()
	{
		return sDensityDpi;
	}
	
	public boolean isInternetConnected()
	{
		return NetTools.isInternetConnected(sContext);
	}

	public byte[] getRawFileBytes(Context ctx, int id)
	{
	    InputStream inputStream = ctx.getResources().openRawResource(id);
	     
	    byte[] buffer=null;
	     
	    try
	    {
	        buffer = new byte[inputStream.available()];
	        int offset = 0, count;
	        while (offset < buffer.length && (count = inputStream.read(buffer, offset, buffer.length - offset)) > 0) offset += count;
	    }
	    catch (IOException e)
	    {
	        e.printStackTrace();
	    }
	    finally
	    {
	    	if (inputStream != null) try
	        {
				inputStream.close();
			}
	    	catch (IOException e)
	        {
				e.printStackTrace();
			}
	    }
	     
	    return buffer;
	}

	/**
	 * Returns an empty string when no bytes were read or decoding fails.
	 */
	public String getRawFileContent(Context ctx, int id)
	{
	    byte[] buffer = getRawFileBytes(ctx, id);

	    if (buffer != null)
	    try
	    {
	         return new String(buffer, "UTF-8");
	    }
	    catch (UnsupportedEncodingException e)
	    {
	          e.printStackTrace();
	     }
	    return "";
	}
	
	/**
	 * Clearing the context makes the next init repeat the one-time setup.
	 */
	public static void destroy()
	{
		sContext = null;
		instance.saveConfiguration();
	}

	public String secret(String key)
	{
		return secret(sContext, key);
	}
	
	/**
	 * Lookup order is the stored key, then freeKeyStore when the stored value is "RESET" or
	 * "NULL". For "a+b" it then tries the secret of "a", recursively. Any other key falls back to
	 * DEMO_COPY_KEY. A null key gives null.
	 */
	private String secret(Context context, String key)
	{
		if (key == null) return null;
		
		Cat.d("Sys", "get secret:"+key);
		String r = ConfigDatabase.getInstance().querySecretKey(context, key);
		
		if (r.equals("RESET") 
				|| r.equals("NULL"))
		{
			r = freeKeyStore.get(key);
			if (r == null)
			{
				if (key.contains("+"))
				{
					String nk[] = key.split("\\+");
					r = secret(context, nk[0]);	
				}
				else r = DEMO_COPY_KEY;
			}
		}
		
        return r;
	}
	
    /**
     * Loads the bundled certificate into the HTTPS trust managers. A failure to close the stream
     * is ignored.
     */
    public static void initSelfSignedCertificate(Context ctx)
    {
    	InputStream caInput = ctx.getResources().openRawResource(com.fennoria.BibleReader.DataEngine.R.raw.cbil_https);
    	EZHttpsUtils.initTrustManagers(caInput);
    	try
		{
			caInput.close();
		}
    	catch(IOException e)
    	{
		}
    }	
}
