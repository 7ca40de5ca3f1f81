/*
 * Runs the Bible reading screen: it inflates the screen layout, builds the sync server, action
 * server, popup menu and control layer, and opens up to two BibleController windows over the two
 * book layouts. Each controller reports back through onViewReady, which goes to
 * activeLayoutAndServer; once every visible window has reported, the sync server is activated at
 * any pending start verse. Navigation and reload methods release the server before changing
 * chapters, so activation happens again only after the windows report in. Screen sizes recorded by
 * onScreenChanged in Sys.d drive the sizing in screenReallocation. Reader settings are stored
 * through ConfigDatabase, and onPause/onResume keep one history record in UserDatabase.
 */
package com.fennoria.BibleReader.eBible;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Vibrator;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.fennoria.BibleReader.Common.Tools.Cat;
import com.fennoria.BibleReader.DataEngine.Player.BiblePlayer;
import com.fennoria.BibleReader.DataEngine.UserRecord.ConfigDatabase;
import com.fennoria.BibleReader.DataEngine.UserRecord.UserDatabase;
import com.fennoria.BibleReader.Remote.Scheduler;
import com.fennoria.BibleReader.Setting.ReadControlView;
import com.fennoria.BibleReader.System.MasterControl;
import com.fennoria.BibleReader.System.Sys;
import com.fennoria.BibleReader.eBible.Animater.AnimateController;
import com.fennoria.BibleReader.eBible.Animater.MenuPopup;
import com.fennoria.BibleReader.eBible.Display.BookLayout;
import com.fennoria.BibleReader.eBible.Display.ControlLayer;
import com.fennoria.BibleReader.eBible.Display.DisplayLayout;
import com.fennoria.BibleReader.eBible.Server.ActionServer;
import com.fennoria.BibleReader.eBible.Server.LogCenter;
import com.fennoria.BibleReader.eBible.Server.SyncServer;
import com.fennoria.BibleReader.eBible.Server.VerseSelector;
import com.fennoria.BibleReader.eazi.DismissCallback;

/**
 * Acts as the controllers' feedback target (onViewReady) and as the dismiss callback for the
 * reader settings view (onDismiss), so both the chapter-ready and settings-closed events come back
 * here.
 */
public class ReadingManager implements BibleController.ControllerFeedback, DismissCallback {
    private final SyncServer.SyncType DEFAULT_SYNCTYPE = SyncServer.SyncType.VERSE_VIEW;
    /**
     * Margins are in dp and are multiplied by the display density inside screenReallocation; at
     * density 2.0 the top margin becomes 88 px and the bar 12 px.
     */
    private final int SCREEN_MARGIN_TOP = 44;
    private final int SCREEN_MARGIN_BAR = 6;
    private final int SCREEN_PADDING_SIDE = 10;
    private UserDatabase mUserdb;
    /**
     * Id of the history record matching the current location when the screen resumed; -1 means
     * none, and onPause removes it only when it is positive.
     */
    private int mSavedHistoryId = -1;

    private Context mContext;
    private Activity mActivity;
    private float mDensity;
    private RelativeLayout mLayoutHome;
    private View mLayoutPopupHome;
    private DisplayLayout mLayout0;
    private BookLayout mLayout1;
    private BookLayout mLayout2;
    private TextView mTv1, mTv2, mDummy;
    private ImageView mSeparator;
    private ActionServer mAction;
    private SyncServer mServer;
    private VerseSelector mVSelector;
    private BibleController bc1, bc2;
    /**
     * Hold LinearLayout orientation values, applied to the main layout for the current device
     * orientation; the initial 0 is LinearLayout.HORIZONTAL, i.e. side-by-side windows.
     */
    private int mLayoutOrientationInLandscape = 0, mLayoutOrientationInPortrait = 0;
    private SyncServer.SyncType mSyncType = DEFAULT_SYNCTYPE;
    /**
     * Visibility of each reading window; every navigation and reload call only touches the
     * controller of a visible window.
     */
    private boolean window1 = true;
    private boolean window2 = true;
    /**
     * Set when a window's chapter view reports ready and cleared together once the sync server is
     * activated.
     */
    private boolean ready1 = false;
    private boolean ready2 = false;
    /**
     * True until the first window-focus event, which chooses between an initial alignment and a
     * plain mark refresh.
     */
    private boolean startup = true;
    /**
     * Verse to align to when the sync server is next activated; 0 means no specific verse.
     */
    private int startupVerse = 0;
    public static final int WINDOW1 = 0;
    public static final int WINDOW2 = 1;
    public static final int PARAGRAPH_VIEW = 2;
    public static final int VERSE_VIEW = 3;
    public static final int LEFT_RIGHT_PARALLEL = 4;
    public static final int UP_DOWN_PARALLEL = 5;
    /**
     * Values outside the view-type range so reloadThis can tell "reload only" and "full refresh at
     * current verse" apart from a real view-type change.
     */
    public static final int KEEP_CURRENT_VIEW = 256;
    public static final int REFRESH_CURRENT_VIEW = 512;


    /**
     * Order matters: setContentView must run before any findViewById, and mAction must exist
     * before the popup, control layer and verse selector are built from it.
     */
    public ReadingManager(Activity activity) {
        mContext = mActivity = activity;
        mDensity = Sys.d.density();

        /* setup activity layouts */
        mActivity.setContentView(R.layout.eb_main);
        mTv1 = (TextView) mActivity.findViewById(R.id.title1);
        mTv2 = (TextView) mActivity.findViewById(R.id.title2);
        mSeparator = (ImageView) mActivity.findViewById(R.id.theseparator);
        mDummy = (TextView) mActivity.findViewById(R.id.thedummy);
        mLayoutHome = (RelativeLayout) mActivity.findViewById(R.id.page);
        mLayout0 = (DisplayLayout) mActivity.findViewById(R.id.thezero);
        mLayout1 = (BookLayout) mActivity.findViewById(R.id.theone);
        mLayout2 = (BookLayout) mActivity.findViewById(R.id.thesecond);
        mLayoutPopupHome = (RelativeLayout) mActivity.findViewById(R.id.eb_popup_home);

        // Gives the main display layout a back reference to this manager.
        mLayout0.setReadingManager(this);

        /* initialize the utility instances */
        mServer = new SyncServer(mLayout0);
        mServer.setFastGoView((TextView) mActivity.findViewById(R.id.eb_fast_go));

        Vibrator vibrator = (Vibrator) mActivity.getApplication().getSystemService(Activity.VIBRATOR_SERVICE);
        mAction = new ActionServer(mActivity, this, vibrator);
        AnimateController animateController = new AnimateController(activity, mAction);
        mAction.setMenuPopup(new MenuPopup(mContext, animateController));

        // The ControlLayer is constructed only for the wiring it does on the layout and servers;
        // no reference is kept here.
        new ControlLayer(mLayout0, mServer, mAction, animateController);
        setupLogCenterView();
        mUserdb = UserDatabase.getInstance();
        // The user database must be open before onPause and onResume read or write history.
        mUserdb.open(mContext);

        // The verse selector comes from the action server and receives each window's translation
        // when a Bible is opened.
        mVSelector = mAction.getVerseSharer();

    }

    /**
     * To retrieve MainLayout reference.
     */
    public LinearLayout getMainView() {
        return mLayout0;
    }

    public ActionServer getActionServer() {
        return mAction;
    }

    public SyncServer getSyncServer() {
        return mServer;
    }

    public VerseSelector getVerseSharer() {
        return mVSelector;
    }

    /**
     * This method is to setup log center view.
     */
    public void setupLogCenterView() {
        // Hands both title views to LogCenter, which shows reader info in them.
        LogCenter.setupReaderInfoDisplay(mTv1, mTv2);
    }

    /**
     * This method is to adjust the layout performance in runtime.
     */
    private void screenReallocation() {

        /* ensure the theme coloring is correct */
        mLayoutHome.setBackgroundColor(MasterControl.getMasterInstance().isNightMode() ? Color.BLACK : Color.TRANSPARENT);

		/* reset the orientation */
        Configuration config = mContext.getResources().getConfiguration();
        ((LinearLayout) mActivity.findViewById(R.id.thezero)).setOrientation(config.orientation == Configuration.ORIENTATION_LANDSCAPE ? mLayoutOrientationInLandscape : mLayoutOrientationInPortrait);

		/* adjusting the separator view */
        mSeparator.setVisibility(View.GONE);
        // The separator and its dummy view are hidden first and shown again only for stacked
        // (vertical) windows while the second window is visible.
        mDummy.setVisibility(View.GONE);
        if ((config.orientation == Configuration.ORIENTATION_LANDSCAPE && mLayoutOrientationInLandscape == LinearLayout.VERTICAL)
                || (config.orientation == Configuration.ORIENTATION_PORTRAIT && mLayoutOrientationInPortrait == LinearLayout.VERTICAL)) {
            if (mLayout2.isShown()) {
                mSeparator.setVisibility(View.VISIBLE);
                mDummy.setVisibility(View.VISIBLE);
            }
        }

		/* adjusting each layout params via orientation change */
        if (Sys.d.hLandscape != 0) {

            LinearLayout.LayoutParams layoutParams1, layoutParams2;
            RelativeLayout.LayoutParams layoutParams3;


            // Local copies shadow the dp fields with pixel values for this density.
            final int SCREEN_MARGIN_BAR = (int) (this.SCREEN_MARGIN_BAR * Sys.d.density());
            final int SCREEN_MARGIN_TOP = (int) (this.SCREEN_MARGIN_TOP * Sys.d.density());
            final int SCREEN_PADDING_SIDE_BOTTOM = (int) (SCREEN_PADDING_SIDE * Sys.d.density());

            int w1 = 0, h1 = 0;
            int w2 = 0, h2 = 0;
            int h3 = 0;
            float pl = 1.0f;

            if (config.orientation == Configuration.ORIENTATION_LANDSCAPE) {        // LANDSCAPE

                if (mLayoutOrientationInLandscape == LinearLayout.HORIZONTAL) {        // LEFT RIGHT MODE
                    // Side by side: with a 1280 px wide screen and the second window shown, each
                    // window gets 640 px and pl becomes 0.5, halving the inner padding.
                    w1 = mLayout2.isShown() ? Sys.d.wLandscape / 2 : Sys.d.wLandscape;
                    w2 = mLayout2.isShown() ? w1 : 0;
                    pl = mLayout2.isShown() ? 0.5f : 1.0f;
                    h1 = h2 = Sys.d.hLandscape - SCREEN_MARGIN_TOP;

                } else {                                     // PARALLEL MODE
                    w1 = w2 = Sys.d.wLandscape;
                    h1 = Sys.d.hLandscape - SCREEN_MARGIN_TOP;
                    // Stacked: with a 720 px height, a 88 px top margin and a 12 px bar, each
                    // window gets (632 - 12) / 2 = 310 px; with one window it takes all 632 px.
                    h1 = mLayout2.isShown() ? (h1 - SCREEN_MARGIN_BAR) / 2 : h1;
                    h2 = mLayout2.isShown() ? h1 : 0;

                }
                // Popup area height: with 720 px height, top 88 and bar 12, h3 = (720 - 76) / 2 =
                // 322 px.
                h3 = (Sys.d.hLandscape - (SCREEN_MARGIN_TOP - SCREEN_MARGIN_BAR)) / 2;

            } else {

                if (mLayoutOrientationInPortrait == LinearLayout.HORIZONTAL) {        // LEFT RIGHT MODE
                    w1 = mLayout2.isShown() ? Sys.d.wPortrait / 2 : Sys.d.wPortrait;
                    w2 = mLayout2.isShown() ? w1 : 0;
                    pl = mLayout2.isShown() ? 0.5f : 1.0f;
                    h1 = h2 = Sys.d.hPortrait - SCREEN_MARGIN_TOP;

                } else {                                     // PARALLEL MODE
                    w1 = w2 = Sys.d.wPortrait;
                    h1 = Sys.d.hPortrait - SCREEN_MARGIN_TOP;
                    h1 = mLayout2.isShown() ? (h1 - SCREEN_MARGIN_BAR) / 2 : h1;
                    h2 = mLayout2.isShown() ? h1 : 0;

                }
                h3 = (Sys.d.hPortrait - (SCREEN_MARGIN_TOP - SCREEN_MARGIN_BAR)) / 2;

            }

            // If either dimension of the second window is zero it collapses to 0x0.
            if (w2 == 0 || h2 == 0) w2 = h2 = 0;
            if (w2 == 0 || h2 == 0) w2 = h2 = 0;

            Cat.e("Reading Manager", "w1=" + w1 + ",h1=" + h1);
            mLayout1.setLayoutParams(layoutParams1 = new LinearLayout.LayoutParams(w1, h1));
            // Window one keeps full padding on the outer left side and pl-scaled padding on the
            // inner right side.
            mLayout1.setPadding(SCREEN_PADDING_SIDE_BOTTOM, 0, (int) (pl * SCREEN_PADDING_SIDE_BOTTOM), 0);

            Cat.e("Reading Manager", "w2=" + w2 + ",h2=" + h2);
            mLayout2.setLayoutParams(layoutParams2 = new LinearLayout.LayoutParams(w2, h2));
            // A collapsed second window gets no padding; otherwise its inner left side uses the
            // pl-scaled padding.
            if (h2 == 0) mLayout2.setPadding(0, 0, 0, 0);
            else mLayout2.setPadding((int) (pl * SCREEN_PADDING_SIDE_BOTTOM), 0, SCREEN_PADDING_SIDE_BOTTOM, 0);

            mLayoutPopupHome.setLayoutParams(layoutParams3 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, h3));
            // Anchors the popup area to the bottom of the home layout.
            layoutParams3.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, (1));

        }

        /* check action marks */
        mAction.refreshSelection();

    }

    /**
     * Realigns the screen after a short delay.
     */
    private void screenRealign() {
        // Paragraph view realigns to the current reader verse; verse view uses the flag-only
        // alignment, both after 100 ms.
        if (mSyncType == SyncServer.SyncType.PARAGRAPH_VIEW) {
            mServer.delayAlignment(Sys.d.reader.verse, 100L);
        } else {
            mServer.delayAlignment(false, 100L);
        }
    }

    /**
     * When window focus is established
     */
    public void onWindowFocusChanged() {

        // Alignment is requested only while the sync server is active; startup is still cleared
        // and the layout resized either way.
        if (mServer != null && mServer.isActive) {
            if (startup) {
                // On first focus with no pending verse a plain alignment is requested; with a
                // pending verse alignment uses the reader's current verse and the pending verse is
                // cleared.
                if (startupVerse == 0) {
                    mServer.requestAlignment(true);
                } else {
                    mServer.requestAlignment(true, Sys.d.reader.verse);
                    startupVerse = 0;
                }
            } else {
                // Later focus changes only redraw action marks, without the initial-alignment
                // flag.
                mServer.requestMarkActions(false);
            }
        }

        startup = false;
        screenReallocation();

    }

    /**
     * Onscreen changed
     */
    public void onScreenChanged() {

        Configuration config = mContext.getResources().getConfiguration();
        Display display = mActivity.getWindowManager().getDefaultDisplay();
        DisplayMetrics dm = new DisplayMetrics();
        display.getMetrics(dm);

        // Records the display width for whichever orientation is current; the other orientation's
        // width stays as last seen.
        int w = dm.widthPixels;
        int h;

        if (config.orientation == Configuration.ORIENTATION_PORTRAIT) {
            if (Sys.d.wPortrait != w) {
                Sys.d.wPortrait = w;
            }
        } else {
            if (Sys.d.wLandscape != w) {
                Sys.d.wLandscape = w;
            }
        }

        // The home layout's measured size decides which orientation's height is stored.
        w = mLayoutHome.getWidth();
        h = mLayoutHome.getHeight();

        // A height is stored only for an orientation whose width matches the home layout; with
        // portrait width 1080 and a 1080x1800 home layout, hPortrait becomes 1800, and a home
        // width matching neither stores nothing.
        if (w == Sys.d.wPortrait) {
            Sys.d.hPortrait = h;
        }
        if (w == Sys.d.wLandscape) {
            Sys.d.hLandscape = h;
        }

        screenReallocation();
    }

    public void onOrientationChanged() {
        onScreenChanged();
    }

    public void toggleParallelMode() {

        // Flips the parallel layout: currently up-down switches to left-right, otherwise to
        // up-down.
        if (Sys.d.reader.updown) {
            setWindowViewType(LEFT_RIGHT_PARALLEL);
        } else {
            setWindowViewType(UP_DOWN_PARALLEL);
        }


    }

    /**
     * This method is to assign window view mode.
     *
     * @param type
     */
    public void setWindowViewType(int type) {
        // First pass updates state and persists it; view-type changes are ignored while the sync
        // server is active, parallel-mode changes always apply.
        switch (type) {
            case PARAGRAPH_VIEW:
                if (!mServer.isActive) {
                    mSyncType = SyncServer.SyncType.PARAGRAPH_VIEW;
                    // Stored as "true" for paragraph view and "false" for verse view; parallel
                    // mode stores "true" for up-down.
                    ConfigDatabase.getInstance().insertSetting("Reader sync type", "true");
                }
                break;
            case VERSE_VIEW:
                if (!mServer.isActive) {
                    mSyncType = SyncServer.SyncType.VERSE_VIEW;
                    ConfigDatabase.getInstance().insertSetting("Reader sync type", "false");
                }
                break;
            case LEFT_RIGHT_PARALLEL:
                mLayoutOrientationInLandscape = LinearLayout.HORIZONTAL;
                mLayoutOrientationInPortrait = LinearLayout.HORIZONTAL;
                ConfigDatabase.getInstance().insertSetting("Reader parallel mode", "false");
                break;
            case UP_DOWN_PARALLEL:
                mLayoutOrientationInLandscape = LinearLayout.VERTICAL;
                mLayoutOrientationInPortrait = LinearLayout.VERTICAL;
                ConfigDatabase.getInstance().insertSetting("Reader parallel mode", "true");
                break;
        }
        // Second pass pushes the new mode to the reader state; parallel changes also resize and
        // realign the screen, and unknown types return without effect.
        switch (type) {
            case PARAGRAPH_VIEW:
            case VERSE_VIEW:
                if (!mServer.isActive) {
                    Sys.d.reader.setViewMode(mSyncType == SyncServer.SyncType.PARAGRAPH_VIEW);
                }
                break;
            case LEFT_RIGHT_PARALLEL:
            case UP_DOWN_PARALLEL:
                // Up-down parallel corresponds to VERTICAL, so the reader is set to
                // parallel-up-down exactly when the landscape orientation is vertical.
                Sys.d.reader.setParallelMode(mLayoutOrientationInLandscape == LinearLayout.VERTICAL);
                screenReallocation();
                screenRealign();
                break;
            default:
                return;
        }
    }

    /**
     * Shows or hides the two reading windows.
     */
    public void showWindow(boolean show1, boolean show2) {
        // Computed before the fields are updated so a reload happens only when a window's
        // visibility actually changes.
        boolean reloadContent = window1 != show1 || window2 != show2;
        LinearLayout mainLayout = (LinearLayout) mActivity.findViewById(R.id.thezero);
        Configuration config = mContext.getResources().getConfiguration();
        mainLayout.setOrientation(config.orientation == Configuration.ORIENTATION_LANDSCAPE ? mLayoutOrientationInLandscape : mLayoutOrientationInPortrait);
        if (show1) mLayout1.setVisibility(View.VISIBLE);
        else mLayout1.setVisibility(View.GONE);
        if (show2) mLayout2.setVisibility(View.VISIBLE);
        else mLayout2.setVisibility(View.GONE);

        window1 = show1;
        window2 = show2;
        // Reloads both visible windows in their current view type; reloadThis does nothing unless
        // the sync server is active.
        if (reloadContent) reloadThis(KEEP_CURRENT_VIEW);
    }

    public boolean openBible1(String transInit) {

        // A null translation is treated as success without changing anything, as is reopening the
        // translation already shown.
        if (transInit == null) return true;

        if (bc1 != null && transInit.equals(bc1.getBible().translation)) return true;

        Sys.d.reader.setTranslation1(transInit);
        // A new controller replaces the window's previous one, takes the current sync type, and
        // registers its translation with the verse selector before the book is opened.
        bc1 = new BibleController(WINDOW1, mContext, mLayout1, mAction, this);
        bc1.setViewType(mSyncType);
        mVSelector.set1stBible(transInit);
        // Returns whatever openBook reports for the new translation.
        return bc1.openBook(transInit);

    }

    public boolean openBible2(String transInit) {

        if (transInit == null) return true;

        if (bc2 != null && transInit.equals(bc2.getBible().translation)) return true;

        Sys.d.reader.setTranslation2(transInit);
        bc2 = new BibleController(WINDOW2, mContext, mLayout2, mAction, this);
        bc2.setViewType(mSyncType);
        mVSelector.set2ndBible(transInit);
        return bc2.openBook(transInit);

    }

    public void closeBible() {
        // Releases the sync server before closing the books and finally the verse selector.
        mServer.release();
        if (bc1 != null) bc1.closeBook();
        if (bc2 != null) bc2.closeBook();
        mVSelector.release();
    }

    public void gotoBook(String bookname, int chapter, int verse) {
        // Only window one decides whether the target chapter is already shown; bc1 must be
        // non-null here. In that case the server just scrolls to the verse.
        if (bc1.isCurrentBookChapter(bookname, chapter)) {
            mServer.requestScrollToVerse(verse);
        } else {
            mServer.release();
            if (window1) bc1.gotoChapter(bookname, chapter);
            if (window2) bc2.gotoChapter(bookname, chapter);
            // The verse is remembered so activeLayoutAndServer can align to it once the newly
            // loaded chapters report ready.
            startupVerse = verse;
        }
    }

    public void gotoBook(String bookname, int chapter) {
        // Releases the server so it is re-activated only after the visible windows load the new
        // chapter.
        mServer.release();
        if (window1) bc1.gotoChapter(bookname, chapter);
        if (window2) bc2.gotoChapter(bookname, chapter);
    }

    public void reloadThis(int type) {
        // Does nothing unless the sync server is active.
        if (!mServer.isActive) return;
        mServer.release();

        boolean reloadEverything = (type == REFRESH_CURRENT_VIEW);
        // Any type other than the two reload constants is a view-type change, applied after the
        // release above.
        if (type != KEEP_CURRENT_VIEW && !reloadEverything) setWindowViewType(type);
        // A full refresh keeps the reader on its current verse by making it the pending start
        // verse.
        if (reloadEverything) startupVerse = Sys.d.reader.verse;
        if (window1) bc1.reloadChapter(mSyncType, reloadEverything);
        if (window2) bc2.reloadChapter(mSyncType, reloadEverything);
    }

    public void moveToNext() {
        String bookname1 = null, bookname2 = null;
        // For each visible window that would step past its current book, the next book is looked
        // up; a null name means there is none, and the move is abandoned.
        if (window1 && bc1.isOutOfBoundary(+1)) {
            bookname1 = bc1.seekBookName(+1);
            if (bookname1 == null) return;
        }
        if (window2 && bc2.isOutOfBoundary(+1)) {
            bookname2 = bc2.seekBookName(+1);
            if (bookname2 == null) return;
        }
        // Both windows advance only when at most one crosses a book boundary or both cross into
        // the same book; if window one would enter book X and window two book Y, nothing moves.
        if (bookname1 == null || bookname2 == null || bookname1.equals(bookname2)) {
            if (!mServer.isActive) return;
            mServer.release();
            if (window1) bc1.nextChapter();
            if (window2) bc2.nextChapter();
        }
    }

    public void moveToLast() {
        String bookname1 = null, bookname2 = null;
        // Same rules as moveToNext in the backward direction.
        if (window1 && bc1.isOutOfBoundary(-1)) {
            bookname1 = bc1.seekBookName(-1);
            if (bookname1 == null) return;
        }
        if (window2 && bc2.isOutOfBoundary(-1)) {
            bookname2 = bc2.seekBookName(-1);
            if (bookname2 == null) return;
        }
        if (bookname1 == null || bookname2 == null || bookname1.equals(bookname2)) {
            if (!mServer.isActive) return;
            Cat.v("Preloadtest", "move last");
            mServer.release();
            if (window1) bc1.lastChapter();
            if (window2) bc2.lastChapter();
        }
    }

    /**
     * Synchronized because each window reports readiness separately; the ready flags and
     * activation must be updated together.
     */
    public synchronized void activeLayoutAndServer(int reference) {

        switch (reference) {
            case WINDOW1:
                ready1 = true;
                mServer.registerClient(mLayout1);
                Cat.v("Preloadtest", "window1 reaches");
                break;

            case WINDOW2:
                mServer.registerClient(mLayout2);
                Cat.v("Preloadtest", "window2 reaches");
                ready2 = true;
                break;

        }

        // Activates once every visible window is ready: with both windows visible, the first
        // report only sets its flag and the second triggers activation at startupVerse, after
        // which the flags and pending verse are reset.
        if ((window1 && !window2 && ready1) || (!window1 && window2 && ready2) || (window1 && window2 && ready1 && ready2)) {
            ready1 = ready2 = false;
            mServer.active(mSyncType, startupVerse);
            startupVerse = 0;
        }

    }

    public void onPause() {
        // Drops the record found on resume so the current location replaces it rather than adding
        // a duplicate.
        if (mSavedHistoryId > 0) {
            mUserdb.removeHistory(mSavedHistoryId);
        }
        mSavedHistoryId = -1;
        final String keyword = generateCurrentHistoryKey();
        mUserdb.addHistory(keyword);
        Scheduler.d.scheduleInForce(mContext, 1);
        saveCurrentScale();
    }

    public void onResume() {
        final String keyword = generateCurrentHistoryKey();
        // Remembers the id of a record matching the current location key so onPause can remove it.
        mSavedHistoryId = mUserdb.hasHistory(keyword);
        loadPreviousScale();
    }

    public void saveCurrentScale() {
        ConfigDatabase.getInstance().insertSetting("Reader scale", String.valueOf(Sys.d.reader.zoom));
    }

    public void loadPreviousScale() {
        // A missing or non-numeric stored scale falls back to 1.0 before being applied to the sync
        // server.
        try {
            Sys.d.reader.zoom = Float.parseFloat(ConfigDatabase.getInstance().querySetting("Reader scale"));
        } catch (NullPointerException | NumberFormatException e) {
            Sys.d.reader.zoom = 1.0f;
        }
        mServer.setScaleFactor(Sys.d.reader.zoom);
    }

    public void restoreBibleHistory() {
    }

    private String generateCurrentHistoryKey() {
        final String transbook1 = Sys.d.reader.translation1;
        final String transbook2 = Sys.d.reader.translation2;
        Cat.v("ReadingManager", "this trans1=" + transbook1);
        // Builds a key such as translation1 "A", translation2 "B", John 3:16 giving
        // "A.John.3.16:B.John.3.16"; without a second translation only "A.John.3.16".
        final String gotolocation = Sys.d.reader.book + "." + Sys.d.reader.chapter + "." + Sys.d.reader.verse;
        String keyword = transbook1 + "." + gotolocation;
        if (transbook2 != null) {
            keyword = keyword + ":" + transbook2 + "." + gotolocation;
        }
        return keyword;
    }


    /********
     * This method is to implement callback of ControllerFeedback
     * which is triggered when a window's chapter view is ready.
     */
    @Override
    public void onViewReady(int done, String gotoBook, int gotoChapter) {

        // Records the chapter in LogCenter, then lets the player stop if its key does not match
        // this book.chapter, before the window is counted as ready.
        LogCenter.updateReaderHistory(gotoBook, gotoChapter, 1);

        String queryKey = gotoBook + "." + gotoChapter;
        BiblePlayer.getInstance(mContext).stopIfInvalidKey(queryKey);

        activeLayoutAndServer(done);

    }

    /*********
     * This method is to build the content of the draft bible.
     */
    public String getDraftContent(String transbook, String csvVerse, int startPos, int endPos, boolean newline) {
        String content = null;
        BibleController target = null;
        // Picks the controller showing the requested translation; if both windows show it the
        // second wins, and with no match null is returned.
        if (bc1 != null && bc1.getBible().translation.equals(transbook)) target = bc1;
        if (bc2 != null && bc2.getBible().translation.equals(transbook)) target = bc2;
        if (target != null) {
            content = target.getBible().getDraftContent(csvVerse, startPos, endPos);
            // Right-aligned translations wrap the content in op tags when a newline is requested.
            if (target.getBible().rightAlignment && newline) {
                content = "<op>" + content + "</op>";
            }
        }
        return content;
    }

    /******
     * This method is trying to refresh all action marks
     * without realigning the screen layout.
     */
    public void refreshActionMarksWithoutAlignment(boolean invoked) {
        // Marks are refreshed only while the sync server is active, with alignment disabled.
        if (mServer.isActive) mServer.requestMarkActions(invoked, false);
    }

    /*******
     * This method is trying to refresh all action marks and align the screen.
     *
     * @param invoked true if this method is invoked by user actions, false otherwise
     */
    public void refreshActionMarksAndAlign(boolean invoked) {

        if (mServer.isActive) mServer.requestMarkActions(invoked);

        final MasterControl master = MasterControl.getMasterInstance();
        // The background is recoloured only when the master reports a night-mode toggle.
        if (master.isNightModeToggled(true)) {
            mLayoutHome.setBackgroundColor(master.isNightMode() ? Color.BLACK : Color.TRANSPARENT);
        }

    }

    /*********
     * This method is to open the context menu for study notes
     * on mLayout0 with no tag set.
     */
    public void popupContextMenuForStudyNotes() {
        // Without study-note resources no menu opens; a null tag marks the menu as the study-notes
        // one.
        if (Sys.d.snotesResources.isEmpty()) return;
        mLayout0.setTag(null);
        // The layout is registered for a context menu only for the duration of this call.
        mActivity.registerForContextMenu(mLayout0);
        mActivity.openContextMenu(mLayout0);
        mActivity.unregisterForContextMenu(mLayout0);
    }

    public void popupContextMenuForIntroduction(String intro) {
        // The introduction text travels as the layout's tag for the context menu built from it.
        mLayout0.setTag(intro);
        mActivity.registerForContextMenu(mLayout0);
        mActivity.openContextMenu(mLayout0);
        mActivity.unregisterForContextMenu(mLayout0);
    }

    @Override
    public void onDismiss(View reference, Object application) {

        // Only the reader settings view is handled; each of its values is compared with the master
        // settings and applied only when different.
        if (reference instanceof ReadControlView) {

            ReadControlView view = (ReadControlView) reference;
            MasterControl master = MasterControl.d;
            boolean refreshBibleDisplays = false;
            boolean nightModeChanged = false;

            if (view.isBaptistEnabled != master.isBaptistEnabled()) {
                master.setBaptistEnabled(view.isBaptistEnabled);
                refreshBibleDisplays = true;
            }
            // Copied after the Baptist check, so that change also counts as a mark refresh.
            boolean refreshActionMarks = refreshBibleDisplays;
            // mark 0: notes
            if (view.isNotesHidden != master.isMarkHidden(0)) {
                if (view.isNotesHidden) master.hideMark(0);
                else master.showMark(0);
                refreshActionMarks = true;
                refreshBibleDisplays = true;
            }
            // mark 1: Strong's numbers
            if (view.isStrongsHidden != master.isMarkHidden(1)) {
                if (view.isStrongsHidden) master.hideMark(1);
                else master.showMark(1);
                refreshActionMarks = true;
                refreshBibleDisplays = true;
            }
            // mark 2: pronunciation
            if (view.isPronunciationHidden != master.isMarkHidden(2)) {
                if (view.isPronunciationHidden) master.hideMark(2);
                else master.showMark(2);
                refreshActionMarks = true;
                refreshBibleDisplays = true;
            }
            // mark 3: ruby
            if (view.isRubyHidden != master.isMarkHidden(3)) {
                if (view.isRubyHidden) master.hideMark(3);
                else master.showMark(3);
                refreshActionMarks = true;
                refreshBibleDisplays = true;
            }


            if (view.isFastGoLocked != master.isFastGoLocked()) {
                master.setFastGoLocked(view.isFastGoLocked);
                // A toast tells the user whether fast-go is now locked or usable.
                int msg = view.isFastGoLocked ? R.string.ed_fastgo_disable : R.string.ed_fastgo_may_use;
                Toast.makeText(mContext, msg, Toast.LENGTH_LONG).show();
            }

            if (master.isNightMode() != view.isNightModeDisplay) {
                master.setNightMode(view.isNightModeDisplay);
                // The fast-go view follows the night-mode change immediately.
                mServer.setFastGoNightMode(view.isNightModeDisplay);
                nightModeChanged = true;
            }

            master.setVibratorOn(view.isVibratorOn);

            // Settings are saved before any reload so reloaded views read the new values.
            master.saveSettings();

            boolean viewModeChanged = view.isParagraphViewModeToggled();
            boolean parallelChanged = view.isUpDownParallelToggled();

            // Only one follow-up runs, in this priority: view-mode reload, parallel change,
            // display refresh, then night mode alone, which also reloads fully at the current
            // verse.
            if (viewModeChanged) {
                reloadThis(view.isParagraphViewMode ? PARAGRAPH_VIEW : VERSE_VIEW);
            } else if (parallelChanged) {
                setWindowViewType(view.isUpDownParallel ? UP_DOWN_PARALLEL : LEFT_RIGHT_PARALLEL);
            } else if (refreshBibleDisplays) {
                refreshActionMarksAndAlign(refreshActionMarks);
            } else if (nightModeChanged) {
                refreshActionMarksAndAlign(refreshActionMarks);
                reloadThis(REFRESH_CURRENT_VIEW);
            }

        }

    }

}
