/*
 * Runs the launcher menu screen. On creation it checks external storage and picks a layout. On
 * resume it starts a billing check, and the billing feedback callbacks lead to resource signature
 * verification and then to startup, which builds a three-page swipeable grid of menu items. Once
 * verification begins, startupRestore is cleared so later billing callbacks do not repeat it. A
 * click maps the view's tag back into the parallel icon and ExecuteType arrays to launch a module,
 * flings flip pages while TransitionDrawable dots follow currentPage, and a confirmed exit sets
 * mKillFlag so onDestroy releases the storage monitor and purchaser and ends the process.
 */
package com.fennoria.BibleReader.Launcher;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ScaleDrawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import app.norvonia.core.inapp.PurchaseManager;
import app.norvonia.core.inapp.util.IabResult;

import com.fennoria.BibleReader.Cloud.CBCloud;
import com.fennoria.BibleReader.Common.Tools.Cat;
import com.fennoria.BibleReader.Common.Tools.NetTools;
import com.fennoria.BibleReader.DataEngine.UserRecord.ConfigDatabase;
import com.fennoria.BibleReader.DataEngine.UserRecord.UserDatabase;
import com.fennoria.BibleReader.Guard.ExitService;
import com.fennoria.BibleReader.Guard.ExtStorageMonitor;
import com.fennoria.BibleReader.Guard.VerifyManager;
import com.fennoria.BibleReader.Purchase.Setting;
import com.fennoria.BibleReader.Storage.ActiveList;
import com.fennoria.BibleReader.System.Alert;
import com.fennoria.BibleReader.System.LocaleSetup;
import com.fennoria.BibleReader.System.Sys;
import com.fennoria.BibleReader.UI.R;
import com.fennoria.BibleReader.eazi.EZActivity;

/**
 * Receives menu clicks, VerifyManager's postRemoval callback and ActiveList update callbacks, so
 * all of them arrive in this activity.
 */
public class MainCall extends EZActivity implements View.OnClickListener, VerifyManager.RemoveCallback, ActiveList.ActiveListListener
{
    // Icons of the menu items, in menu order
    private final int[] iconResources = {
            R.drawable.ebi_bible_button,           // 0
            R.drawable.ebi_bselector_button,       // 1
            R.drawable.ebi_dictionary_button,      // 2
            R.drawable.ebi_date_button,            // 3
            R.drawable.ebi_note_button,            // 4
            R.drawable.ebi_search_button,          // 5
            R.drawable.ebi_bkmark_button,          // 6
            R.drawable.ebi_account_button,         // 7
            R.drawable.ebi_buy_button,             // 8
            R.drawable.ebi_film_button,            // 9
            R.drawable.ebi_howto_button,           // 10
            R.drawable.ebi_info_button,            // 11
            R.drawable.ebi_contact_button,         // 12
            R.drawable.ebi_copyright_button,       // 13
            R.drawable.ebi_donation_button,        // 14
            R.drawable.ebi_feedback_button,        // 15
            R.drawable.ebi_manual_button,          // 16
            R.drawable.ebi_locale_button,          // 17
            R.drawable.ebi_peoples_button,         // 18
            R.drawable.ebi_bkintro_button,         // 19
            R.drawable.ebi_misc_button,            // 20
            R.drawable.ebi_catageory_button,       // 21
            R.drawable.ebi_time_button,            // 22
            R.drawable.ebi_facebook_button         // 23
    };

    /**
     * Offset added to a menu item's index when it is stored as the view tag; onClick subtracts it
     * again, so tag 1008 maps back to index 8.
     */
    private final int CHOICE_BASE = 1000;
    /**
     * Parallel to iconResources and to the R.array.ui_menu_labels strings: the same index gives an
     * item's icon, its label and the module type launched on click.
     */
    private final com.fennoria.BibleReader.System.Module.ExecuteType[] flagResources = new com.fennoria.BibleReader.System.Module.ExecuteType[] {
            com.fennoria.BibleReader.System.Module.ExecuteType.BIBLE,             // 0
            com.fennoria.BibleReader.System.Module.ExecuteType.BIBLESELECTOR,     // 1
            com.fennoria.BibleReader.System.Module.ExecuteType.DICTIONARY,        // 2
            com.fennoria.BibleReader.System.Module.ExecuteType.BIBLEPLAN,         // 3
            com.fennoria.BibleReader.System.Module.ExecuteType.NOTEPAD,           // 4
            com.fennoria.BibleReader.System.Module.ExecuteType.BIBLESEARCH,       // 5
            com.fennoria.BibleReader.System.Module.ExecuteType.BOOKMARK,          // 6
            com.fennoria.BibleReader.System.Module.ExecuteType.ACCOUNT,           // 7
            com.fennoria.BibleReader.System.Module.ExecuteType.PURCHASE,          // 8
            com.fennoria.BibleReader.System.Module.ExecuteType.VIDEO,             // 9
            com.fennoria.BibleReader.System.Module.ExecuteType.HOWTOBE,           // 10
            com.fennoria.BibleReader.System.Module.ExecuteType.INFO,              // 11
            com.fennoria.BibleReader.System.Module.ExecuteType.CONTACTUS,         // 12
            com.fennoria.BibleReader.System.Module.ExecuteType.COPYRIGHT,         // 13
            com.fennoria.BibleReader.System.Module.ExecuteType.DONATION,          // 14
            com.fennoria.BibleReader.System.Module.ExecuteType.FEEDBACK,          // 15
            com.fennoria.BibleReader.System.Module.ExecuteType.MANUAL,            // 16
            com.fennoria.BibleReader.System.Module.ExecuteType.LOCALE,            // 17
            com.fennoria.BibleReader.System.Module.ExecuteType.PEOPLES,           // 18
            com.fennoria.BibleReader.System.Module.ExecuteType.BOOKS_INTRODUCTION,// 19
            com.fennoria.BibleReader.System.Module.ExecuteType.MISCELLANEOUS,     // 20
            com.fennoria.BibleReader.System.Module.ExecuteType.CATAGEORY,         // 21
            com.fennoria.BibleReader.System.Module.ExecuteType.HISTORY,           // 22
            com.fennoria.BibleReader.System.Module.ExecuteType.FACEBOOK           // 23
    };

    /**
     * TextViews resource IDs of each function on each menu page, from left-to-right then top-to-bottom.
     */
    private final int[] tvResources = {
            R.id.ui_menu11_text, R.id.ui_menu12_text, R.id.ui_menu13_text,
            R.id.ui_menu21_text, R.id.ui_menu22_text, R.id.ui_menu23_text,
            R.id.ui_menu31_text, R.id.ui_menu32_text, R.id.ui_menu33_text,
    };
    /**
     * Page containers and their indicator dots share an index; NO_OF_PAGES is derived from this
     * array and sizes indicators.
     */
    private final int[] pageResources = { R.id.ui_page1, R.id.ui_page2, R.id.ui_page3 };
    private final int[] indicatorResources = { R.id.ui_page1dot, R.id.ui_page2dot, R.id.ui_page3dot };
    private final int NO_OF_PAGES = pageResources.length;
    /**
     * Index of the page the flipper shows, kept in step with showNext and showPrevious in onFling
     * and wrapped at both ends, so it stays in 0 to NO_OF_PAGES - 1.
     */
    private int currentPage = 0;
    /*
     * The following four lines define parameters of flipping event
     */
    private final int SWIPE_MIN_DISTANCE = 10;
    private final int SWIPE_MAX_OFF_PATH = 250;
    private final int SWIPE_THRESHOLD_VELOCITY = 10;
    private final int TRANSITION_PERIOD = 200;
    /**
     * Flip animation length actually used; it starts at TRANSITION_PERIOD and is rescaled in
     * onConfigurationChanged.
     */
    private int mTransitionPeriod = TRANSITION_PERIOD;

    /**
     * Stays null until startup runs, and both touch handlers fall back to default handling until
     * then.
     */
    private GestureDetector gestureDetector = null;
    private ViewFlipper flipper = null;
    private TransitionDrawable[] indicators = new TransitionDrawable[NO_OF_PAGES];
    /**
     * The purchase item's TextView, captured in setupMenu so onUpdateFound can swap its icon; null
     * until the menu is built.
     */
    private TextView mBookStoreIcon = null;

    private ExtStorageMonitor mExtMon;
    private VerifyManager mVerifier;
    /**
     * True until signatureVerification first runs; the billing callbacks check it so the startup
     * chain advances only once.
     */
    private boolean startupRestore = true;
    protected Handler mHandler = new Handler();

    @Override
    public void onCreate (Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Created before the storage check so that onDestroy can resign it on a forced exit.
        mExtMon = new ExtStorageMonitor(this);
        startService(new Intent(this, ExitService.class));
        // When storage is not ready the activity stops here: the dialog can't be cancelled and its
        // only button is Exit, which the shared onClick listener handles as BUTTON_NEGATIVE by
        // calling forceExit.
        if (mExtMon.register() == ExtStorageMonitor.Response.MEDIA_NOT_READY)
        {
            new AlertDialog.Builder(this)
                    .setIcon(R.drawable.ed_reader_icon)
                    .setTitle(getResources().getString(R.string.ed_reader_name))
                    .setMessage(getResources().getString(R.string.ed_status_sdcard_abnormal))
                    .setNegativeButton(R.string.ed_dialog_exit, onClick)
                    .setCancelable(false)
                    .show();
            return;
        }
        Sys.init(this);
        Sys.d.loadConfiguration(this);

        // The layout is chosen by height in density-independent units: hPortrait 1280 at density
        // 2.0 gives 640, which is above 600, so ui_main_menu_2 is used.
        if ((Sys.d.hPortrait / Sys.d.density()) > 600.f)
        { setContentView(R.layout.ui_main_menu_2); }
        else
        { setContentView(R.layout.ui_main_menu); }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        Cat.d("MainMenu", "onActivityResult and resultCode = " + resultCode);
        // Pass on the activity result to the helper for handling
        if (Sys.d.purchaser.onActivityResult(requestCode, resultCode, data))
        {
            return;
        }
        else
        {
            super.onActivityResult(requestCode, resultCode, data);
            // A locale choice returns REQUEST_CODE with a non-negative NEW_LOCALE extra. The menu is then
            // rebuilt so the labels are reloaded.
            if (resultCode == LocaleSetup.REQUEST_CODE)
            {
                // The extra defaults to -1 when absent, so a result without a chosen locale leaves
                // the menu unchanged.
                int menuID = data.getIntExtra(LocaleSetup.NEW_LOCALE, -1);
                if (menuID < 0)
                { return; }

                setupMenu();
            }
        }
    }

    private void billingVerification()
    {
        // Each billing check builds a new purchaser wired to onFeedback; its callbacks drive the
        // rest of startup, ending in signatureVerification.
        Sys.d.purchaser = new com.fennoria.BibleReader.Purchase.PurchaseManager(this, "inapp", Setting.getPublicKey(), onFeedback)
        {
            @Override
            protected String getDebugState()
            {   return Cat.INAPP_DEBUG;   }
        };
        // Restores purchase records from the cloud helper into local storage.
        CBCloud.init(this).restorePurchaseRecordsLocally();
    }

    private void restoreError()
    {
        // Retry calls purchaser.restore, whose outcome comes back through onFeedback again; the
        // other button skips the restore and goes straight to verification.
        Alert.box(this, R.string.ed_alert, R.string.ed_restore_error,
            new DialogInterface.OnClickListener() {   public void onClick(DialogInterface dialog, int which)
            {   Sys.d.purchaser.restore();   }    },
                new DialogInterface.OnClickListener() { public void onClick(DialogInterface dialog, int whichButton)
            {
                signatureVerification();
            } });
    }

    private void signatureVerification()
    {
        // Cleared first so any later restore, error or support callback no longer repeats
        // verification.
        startupRestore = false;
        mVerifier = new VerifyManager();
        // On failure the message lists the invalid resources, prefixed by a package notice or a
        // connection notice depending on billingSupported. OK removes those resources and leads to
        // postRemoval and startup; Exit quits.
        if (!mVerifier.validateResources())
        {
            new AlertDialog.Builder(MainCall.this)
                    .setIcon(R.drawable.ed_reader_icon)
                    .setTitle(Sys.d.str(R.string.ed_status_warning))
                    .setMessage(Sys.d.str(Sys.d.billingSupported ?
                                R.string.ed_status_invalid_pkg : R.string.ui_inapp_connection_err) + mVerifier.getInvalidResourceList())
                    .setPositiveButton(R.string.ed_dialog_ok, onClick)
                    .setNegativeButton(R.string.ed_dialog_exit, onClick)
                    .setCancelable(false)
                    .show();
        }
        else { startup(); }
    }

    /**
     * VerifyManager calls this after removeInValidResources completes, so startup resumes once the
     * invalid resources are gone.
     */
    @Override
    public void postRemoval() { startup(); }

    /**
     * Finishes the startup chain: it resumes queued installs when online, hides the loading views,
     * builds the menu and checks ActiveList. The gesture detector is created only here, so flings
     * are ignored while loading.
     */
    private void startup()
    {
        if (NetTools.isInternetConnected(this))
        {
            installQueued();
        }
        findViewById(R.id.ui_progress).setVisibility(View.GONE);
        findViewById(R.id.ui_loading_text).setVisibility(View.GONE);

        setupMenu();
        refreshActiveList();
        flipper = (ViewFlipper) findViewById(R.id.ui_flipper);
        gestureDetector = new GestureDetector(new UIGestureDetector());
        // Runs after the menu is built; mVerifier is always set by signatureVerification before
        // startup can be reached.
        mVerifier.installDefaultResources(this);
    }

    @Override
    public void onPause()
    {
        super.onPause();
        setSwitchingAnimation();
    }

    /**
     * Fade animations replace the default window transition for the activity change that follows.
     */
    protected void setSwitchingAnimation() { overridePendingTransition(R.anim.ed_fade_in, R.anim.ed_fade_out); }

    @Override
    protected void onResume()
    {
        super.onResume();
        // Billing state lives in Sys.d and outlives this activity. While billing is unsupported,
        // the check is posted to the root view so it runs on a later UI-thread pass instead of
        // inside onResume; otherwise the existing purchaser's feedback is pointed back at this
        // activity's onFeedback.
        if (!Sys.d.billingSupported)
        {
            View view = findViewById(R.id.ui_main_menu_screen);
            if (view != null)
            {
                view.post(new Runnable() { public void run ()	{   billingVerification();   } } );
            }
        }
        else if (Sys.d.purchaser != null)
        { Sys.d.purchaser.feedback = onFeedback; }

        // mBookStoreIcon is set only by setupMenu, so the refresh waits until startup has built
        // the menu.
        if (mBookStoreIcon != null)
        { refreshActiveList(); }
    }

    @Override
    public void onBackPressed()
    {
        // Quitting needs confirmation; only the positive button exits, and the other does nothing.
        Alert.box(this, R.string.ed_reader_name, R.string.ui_confirm_to_quit,
                new DialogInterface.OnClickListener() { public void onClick(DialogInterface dialog, int which)
                {   forceExit();   } },
                        null);
    }

    /**
     * Sets mKillFlag before finishing so that onDestroy tears down and kills the process;
     * ExitService is started with the FORCED_TO_CLOSE extra.
     */
    private void forceExit()
    {
        mKillFlag = true;
        startService(new Intent(this, ExitService.class).putExtra(ExitService.FORCED_TO_CLOSE, ExitService.FORCED_TO_CLOSE));
        super.onBackPressed();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        // Re-applies the dot states: startTransition(0) jumps the current dot straight to its
        // highlighted state and the others are reset. In landscape the flip period is scaled by
        // wLandscape / wPortrait, for example 200 * 1280 / 720 = 355 ms with integer division; in
        // portrait, or when wPortrait is zero, it stays at 200.
        super.onConfigurationChanged(newConfig);
        for (int i = 0; i < indicators.length; i++)
        {
            if (indicators[i] != null)
            {
                if (i == currentPage) { indicators[i].startTransition(0); }
                else                  { indicators[i].resetTransition();  }
            }
        }
        // Scale the flip animation period with the screen width in landscape
        mTransitionPeriod = (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE &&
                                Sys.d.wPortrait != 0) ?
                (TRANSITION_PERIOD * Sys.d.wLandscape) / Sys.d.wPortrait : TRANSITION_PERIOD;
    }

    /**
     * Set only by forceExit; it tells onDestroy whether this destruction is a real exit.
     */
    private boolean mKillFlag = false;
    private final boolean DONT_REMOVE = false;

    @Override
    public void onDestroy()
    {
        super.onDestroy();

        // Any other destroy leaves everything running; only a forced exit releases the storage
        // monitor and purchaser and kills the process.
        if (mKillFlag)
        {
            if (mExtMon != null)
            { mExtMon.resign(); }

            if (Sys.d.purchaser != null)
            { Sys.d.purchaser.onDestroy(); }

            android.os.Process.killProcess(android.os.Process.myPid());
        }
    }

    private void installQueued()
    {
        // Opens the shared config database and hands every pending package name, as one array, to
        // the purchase module in a single call.
        ConfigDatabase mConfigDB = ConfigDatabase.getInstance();
        mConfigDB.open(this);
        com.fennoria.BibleReader.System.Module.callPurchase(this, "Request to resume to install", mConfigDB.queryPendingPakages().toArray(new String[]{}));
    }

    /**
     * Fills the three pages of nine slots in order with a running resourceIndex. With 24 items,
     * page 3 runs out at resourceIndex 24 (its seventh slot), and the caught exception ends that
     * page's loop, leaving the remaining slots untouched. Each page's indicator dot is still
     * fetched because that step lies outside the try.
     */
    protected void setupMenu()
    {
        String[] labels = Sys.d.strArray(R.array.ui_menu_labels);
        int resourceIndex = 0;

        for (int i = 0; i < NO_OF_PAGES; i++)
        {
            try
            {
                View view = findViewById(pageResources[i]);
                for (int j = 0; j < tvResources.length; j++, resourceIndex++)
                {
                    // A zero icon entry would leave its slot empty while still using up the index.
                    if (iconResources[resourceIndex] != 0)
                    {
                        TextView tvObj = (TextView) view.findViewById(tvResources[j]);
                        // Remembered so that onUpdateFound can later swap this slot's icon.
                        if (iconResources[resourceIndex] == R.drawable.ebi_buy_button)
                        { mBookStoreIcon = tvObj; }
                        Drawable d = getResources().getDrawable(iconResources[resourceIndex]);
                        ScaleDrawable scaleDrawable = new ScaleDrawable(d, Gravity.CENTER, 1, 1);
                        // With scale factors of 1, level 10000 draws the icon at full size and
                        // 6700 draws it at about 67 percent.
                        scaleDrawable.setLevel(Sys.d.useBigIcons ? 10000 : 6700);
                        tvObj.setCompoundDrawablesWithIntrinsicBounds(null, scaleDrawable, null, null);
                        tvObj.setText(labels[resourceIndex]);
                        tvObj.setContentDescription(labels[resourceIndex]);
                        tvObj.setOnClickListener(this);
                        // The tag encodes the item index for onClick; index 8 becomes 1008.
                        tvObj.setTag(CHOICE_BASE + resourceIndex);
                    }
                }
            }
            catch (ArrayIndexOutOfBoundsException e)
            {
                // the last page has fewer items than slots
            }
            indicators[i] = (TransitionDrawable) ((ImageView) findViewById(indicatorResources[i])).getDrawable();
        }
        // Runs after every page's dot has been fetched; the current page's dot animates to
        // highlighted over 100 ms.
        for (int i = 0; i < indicators.length; i++)
        {
            if (i == currentPage) { indicators[i].startTransition(100); }
            else                  { indicators[i].resetTransition();    }
        }
        TextView mBibleReaderNameVersion = (TextView)findViewById(R.id.ui_reader_version_display);
        mBibleReaderNameVersion.setText(String.format("%s ver.%s", Sys.d.str(R.string.ed_reader_name), Sys.d.str(R.string.ed_reader_version)));
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        // Until startup creates the detector, touches go to the default handling.
        return (gestureDetector == null) ? super.onTouchEvent(event) : gestureDetector.onTouchEvent(event);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev)
    {
        // Views receive the event first so menu clicks still work; the detector then sees every
        // event too, and once it exists its result is the one returned.
        boolean result = super.dispatchTouchEvent(ev);
        return (gestureDetector == null) ? result : gestureDetector.onTouchEvent(ev);
    }

    /**
     * Each of the four animation factories slides a page one parent width horizontally over
     * mTransitionPeriod, so all of them pick up the landscape scaling.
     */
    private Animation inFromRightAnimation()
    {
        Animation inFromRight = new TranslateAnimation(
            Animation.RELATIVE_TO_PARENT,  +1.0f, Animation.RELATIVE_TO_PARENT,  0.0f,
            Animation.RELATIVE_TO_PARENT,  0.0f, Animation.RELATIVE_TO_PARENT,   0.0f
        );
        inFromRight.setDuration(mTransitionPeriod);
        inFromRight.setInterpolator(new AccelerateInterpolator());
        return inFromRight;
    }

    private Animation outToLeftAnimation()
    {
        Animation outtoLeft = new TranslateAnimation(
            Animation.RELATIVE_TO_PARENT,  0.0f, Animation.RELATIVE_TO_PARENT,  -1.0f,
            Animation.RELATIVE_TO_PARENT,  0.0f, Animation.RELATIVE_TO_PARENT,   0.0f
        );
        outtoLeft.setDuration(mTransitionPeriod);
        outtoLeft.setInterpolator(new AccelerateInterpolator());
        return outtoLeft;
    }

    private Animation inFromLeftAnimation()
    {
        Animation inFromLeft = new TranslateAnimation(
            Animation.RELATIVE_TO_PARENT,  -1.0f, Animation.RELATIVE_TO_PARENT,  0.0f,
            Animation.RELATIVE_TO_PARENT,  0.0f, Animation.RELATIVE_TO_PARENT,   0.0f
        );
        inFromLeft.setDuration(mTransitionPeriod);
        inFromLeft.setInterpolator(new AccelerateInterpolator());
        return inFromLeft;
    }

    private Animation outToRightAnimation()
    {
        Animation outtoRight = new TranslateAnimation(
            Animation.RELATIVE_TO_PARENT,  0.0f, Animation.RELATIVE_TO_PARENT,  +1.0f,
            Animation.RELATIVE_TO_PARENT,  0.0f, Animation.RELATIVE_TO_PARENT,   0.0f
        );
        outtoRight.setDuration(mTransitionPeriod);
        outtoRight.setInterpolator(new AccelerateInterpolator());
        return outtoRight;
    }

    //*********************		Action Listeners	*****************************************//

    // when a choice is clicked a new activity is started
    public void onClick(View v)
    {
        // Only views that setupMenu tagged with an Integer act as menu choices.
        Object object = v.getTag();
        if ((object != null) && (object instanceof Integer))
        {
            Integer embedInt = (Integer) object;
            // The tag minus CHOICE_BASE gives the index; tag 1017 gives index 17, which is LOCALE.
            com.fennoria.BibleReader.System.Module.ExecuteType choiceFlag = flagResources[embedInt - CHOICE_BASE];
            Intent i = null;
            if (choiceFlag == com.fennoria.BibleReader.System.Module.ExecuteType.LOCALE)
            {
                i = com.fennoria.BibleReader.System.Module.call(this, choiceFlag);
                // Started for a result so that onActivityResult can rebuild the labels after a
                // locale change; a missing activity is ignored.
                try { startActivityForResult(i, LocaleSetup.REQUEST_CODE); }
                catch (android.content.ActivityNotFoundException e) { }
                return;
            }
            else
            {
                // The Bible item reopens the last read reference instead of making a plain module
                // call.
                if (choiceFlag == com.fennoria.BibleReader.System.Module.ExecuteType.BIBLE)
                { callBibleFromHistory(); return; }
                i = com.fennoria.BibleReader.System.Module.call(this, choiceFlag);
            }
            // Every other choice is started by runQueue after Module.call for it.
            com.fennoria.BibleReader.System.Module.runQueue(this);
        }
    }

    // Show the most recent reference at the Bible reader. If the history list
    // is empty, show the default reference.
    protected void callBibleFromHistory()
    {
        UserDatabase mUserDB = UserDatabase.getInstance();
        // These defaults are used when history is empty or a key can't be parsed.
        String PXBXMLDir = "cuv", BCXMLDir = null, reference = "Gen.1.1";
        mUserDB.open(this);
        Cursor results = mUserDB.queryHistory();
        if (results != null)
        {
            if (results.getCount() > 0)
            {
                try
                {
                    // Only the first row of the history cursor is read.
                    results.moveToFirst();
                    String key = results.getString(results.getColumnIndex("key"));
                    // The part before ':' names the main Bible, and the optional part after it a
                    // parallel one; each part splits at its first dot into a directory and a
                    // reference. For example, "cuv.Gen.1.1" gives directory "cuv" and reference
                    // "Gen.1.1".
                    String[] items = key.split(":");
                    // In history, there may be parallel reference as Bible:BC
                    String[] collect = items[0].split("\\.", 2);
                    PXBXMLDir = collect[0];
                    if (items.length > 1)
                    {
                        BCXMLDir = items[1].split("\\.", 2)[0];
                    }
                    // A main part without a dot leaves collect with one element, so this throws
                    // and the catch restores all three defaults.
                    reference = collect[1];
                }
                catch (ArrayIndexOutOfBoundsException e)
                { PXBXMLDir = "cuv"; reference = "Gen.1.1"; BCXMLDir = null; }
            }
            results.close();
        }
        com.fennoria.BibleReader.System.Module.callBibleFull(this, PXBXMLDir, BCXMLDir, reference, true);
        // When runQueue returns false for the history reference, the default cuv Gen.1.1 is
        // requested and run instead.
        if (!com.fennoria.BibleReader.System.Module.runQueue(this))
        { com.fennoria.BibleReader.System.Module.callBibleFull(this, "cuv", null, "Gen.1.1", true); com.fennoria.BibleReader.System.Module.runQueue(this); }
    }

    /**
    * Shows the notice if there is anything wrong.
    */
    protected void showAlert()
    {
        new AlertDialog.Builder(this)
            .setIcon(android.R.drawable.ic_dialog_alert)
            .setTitle(Sys.d.str(R.string.ui_menu_title))
            .setMessage(Sys.d.str(R.string.ui_no_activity_msg))
            .setPositiveButton(R.string.ed_dialog_ok, null)
            .show();
    }

    // Check if there's new release at ActiveList when activity is on
    private void refreshActiveList()
    {
        // Registers this activity as the listener and forces a refresh; results arrive in
        // onUpdateFound.
        ActiveList mActiveList = ActiveList.getInstance();
        mActiveList.setListener(this, this);
        mActiveList.refresh(true);
    }

    @Override
    public void onUpdateFound(int updateCount)
    {
        if (mBookStoreIcon != null)
        {
            // Any positive count shows the update variant of the purchase icon; zero or less
            // restores the plain one, at the same scale setupMenu uses.
            int resID = (updateCount > 0) ?
                    R.drawable.ebi_buy_update_button : R.drawable.ebi_buy_button;
            if (updateCount > 0)
            {
                Cat.d("MainMenu", "updates found:" + updateCount + " items.");
            }
            else
            {
                Cat.d("MainMenu", "no update found.");
            }
            Drawable d = getResources().getDrawable(resID);
            ScaleDrawable scaleDrawable = new ScaleDrawable(d, Gravity.CENTER, 1, 1);
            scaleDrawable.setLevel(Sys.d.useBigIcons ? 10000 : 6700);
            mBookStoreIcon.setCompoundDrawablesWithIntrinsicBounds(null, scaleDrawable, null, null);
            mBookStoreIcon.invalidate();
        }
    }

    /**
     * Data changes need no action on this screen.
     */
    @Override
    public void onDataChanged(boolean hasChanged)
    {

    }

                   //*********************		 Dialog Listeners	********************************//

    private DialogInterface.OnClickListener onClick = new DialogInterface.OnClickListener()
    {
        public void onClick(DialogInterface dialog, int which)
        {
            // Shared by the storage and verification dialogs. Positive, used only by the
            // verification dialog, removes invalid resources when a verifier exists; negative
            // exits.
            switch (which)
            {
                case DialogInterface.BUTTON_POSITIVE:
                    if (mVerifier != null)
                    { mVerifier.removeInValidResources(MainCall.this, MainCall.this); }
                    break;
                case DialogInterface.BUTTON_NEGATIVE:
                    forceExit();
                    break;
            }
        }
    };

    //**************************  View Listener  ***************************************************//
    class UIGestureDetector extends GestureDetector.SimpleOnGestureListener
    {
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
        {
            try
            {
                // Flings that stray more than 250 px vertically are ignored.
                if (Math.abs(e1.getY() - e2.getY()) > SWIPE_MAX_OFF_PATH)
                { return false; }
                // Right to left swipe
                if (e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY)
                {
                    // A leftward swipe of over 10 px at over 10 px/s shows the next page: the old
                    // dot fades back and the new one lights up, and page 2 wraps to page 0.
                    flipper.setInAnimation(inFromRightAnimation());
                    flipper.setOutAnimation(outToLeftAnimation());
                    flipper.showNext();
                    indicators[currentPage].reverseTransition(mTransitionPeriod);
                    currentPage = (currentPage == (NO_OF_PAGES - 1)) ? 0 : (currentPage + 1);
                    indicators[currentPage].startTransition(mTransitionPeriod);
                }
                // Left to right swipe
                else if (e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY)
                {
                    flipper.setInAnimation(inFromLeftAnimation());
                    flipper.setOutAnimation(outToRightAnimation());
                    flipper.showPrevious();
                    indicators[currentPage].reverseTransition(mTransitionPeriod);
                    // Wraps backwards: from page 0, NO_OF_PAGES - 1 gives page 2.
                    currentPage = (((currentPage == 0) ? NO_OF_PAGES : currentPage) - 1);
                    Cat.v("MainMenu", "currentPage=" + currentPage);
                    indicators[currentPage].startTransition(mTransitionPeriod);
                }
            }
            catch (Exception e)
            {
            }
            // Always returns false, so the fling is never reported as consumed.
            return false;
        }
    }

    /**
     * These billing callbacks drive startup; each check of startupRestore stops them from
     * re-running verification once it has begun.
     */
    private PurchaseManager.PurchaseFeedback onFeedback = new PurchaseManager.PurchaseFeedback()
    {
        @Override
        public void onUpdateStatus(String sku, int status)
        {
            // Status updates are forwarded to the purchase module at any time, whatever the
            // startup state.
            com.fennoria.BibleReader.System.Module.updatePurchase(MainCall.this, sku, status);
        }

        @Override
        public boolean isConsumingProduct(String productId) { return false; }

        @Override
        public void onErrorFound(String errorReason, IabResult result)
        {
            if (startupRestore)
            { restoreError(); }
        }

        @Override
        public void onBillingSupportChecked(boolean result)
        {
            // The result is stored globally, and onResume later uses it to decide whether to check
            // again; if billing is unsupported during the first startup, verification runs at
            // once.
            Sys.d.billingSupported = result;
            if (startupRestore && (!result))
            { signatureVerification(); }
        }

        @Override
        public void onRestoredInventory()
        {
            if (startupRestore)
            { signatureVerification(); }
        }
    };

}
