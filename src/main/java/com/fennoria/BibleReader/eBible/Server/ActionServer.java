package com.fennoria.BibleReader.eBible.Server;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.SystemClock;
import android.os.Vibrator;
import android.text.style.BackgroundColorSpan;
import android.view.MotionEvent;
import android.view.View;

import com.fennoria.BibleReader.Common.DataType.ActionObject;
import com.fennoria.BibleReader.Common.Tools.Cat;
import com.fennoria.BibleReader.Common.View.RichTextView;
import com.fennoria.BibleReader.DataEngine.Book.NotesManager;
import com.fennoria.BibleReader.System.MasterControl;
import com.fennoria.BibleReader.System.Sys;
import com.fennoria.BibleReader.eBible.Animater.MenuPopup;
import com.fennoria.BibleReader.eBible.R;
import com.fennoria.BibleReader.eBible.ReadingManager;

import java.util.ArrayList;

/**
 * Routes taps on reader text to popups, tracks long presses for verse sharing, and keeps the views
 * that carry a selection highlight so they can be cleared together.
 */
public class ActionServer {
    // long press more than 200ms will toggle action highlight
    private final int LONG_PRESS_DELAY = 200;
    private final int VIBRATE_TIME = 50;
    private MenuPopup menu;

    private ArrayList<RichTextView> selected;
    /* what's been selected before. serves as a "change view" key */
    private String selectedIndex = null;
    /**
     * 0 before any press, uptime in ms while a key is held, and -1 once released or consumed by
     * execute.
     */
    private long mKeyPressedTimerBase = 0;

    /**
     * notesMgrs contains all notes managers that are currently associated with
     * the reader. To locate a note, go through this list one by one.
     */
    private ArrayList<NotesManager> notesMgrs = new ArrayList<NotesManager>();
    private View pressedView;
    private ReadingManager mReader;
    private View.OnTouchListener listener;
    private View listenView;
    private Context context;
    private Vibrator mVibrator;
    private VerseSelector mVSelector;

    private final BackgroundColorSpan HIGHLIGHT = new BackgroundColorSpan(
            Color.YELLOW);

    public ActionServer(Context cntxt, ReadingManager reader, Vibrator oVibrator) {
        this.selected = new ArrayList<RichTextView>();
        this.mReader = reader;
        this.context = cntxt;
        this.mVibrator = oVibrator;
        this.mVSelector = new VerseSelector(this);
    }

    public VerseSelector getVerseSharer() {
        return mVSelector;
    }

    /**
     * Must be called before execute or any popup method, because they all dereference menu.
     */
    public void setMenuPopup(MenuPopup menuPopup) {
        this.menu = menuPopup;
        this.menu.setActionServer(this);
    }

    /**
     * Always returns false, and nothing is registered.
     */
    public boolean registerAction(String string) {
        return false;
    }

    /**
     * Starts the long-press timer. If the key is still held after
     * {@link #LONG_PRESS_DELAY}, the share highlight of the given key is toggled.
     * @param key verse key to toggle
     */
    public void startTimer(final String key) {
        mKeyPressedTimerBase = SystemClock.uptimeMillis();
        final long pressBase = mKeyPressedTimerBase;
        Cat.v("ActionServer", "start=" + mKeyPressedTimerBase);

        /**
         * Post a handler to track long-pressed key. Releasing the key resets
         * the timer base, which cancels the toggle.
         */
        Handler handler = new Handler();
        // A Handler built with no arguments uses the calling thread's Looper, so startTimer must
        // run on a thread that has one.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // The stored time must still be the one of the press that posted this, so a
                // later press does not let this toggle run.
                if (mKeyPressedTimerBase > 0 && mKeyPressedTimerBase == pressBase) {
                    toggleShareHighlight(key);
                }
            }
        }, LONG_PRESS_DELAY);
    }

    /**
     * Execute an action on TextView, wherever text alignment is included.
     * @param text
     */
    public void executeHighlight(RichTextView text) {
        // Nothing is highlighted while selectedIndex is null, and resetExistingSelection sets it
        // back to null.
        if (selectedIndex == null) {
            return;
        }
        if (text == null)
            return;

        int len = text.getText().length();
        if (len > 0) {
            highlightSelection(text, 0, len);
        }
    }

    /**
     * Execute an action on TextView, wherever text alignment is not included.
     * @param text
     * @param obj
     */
    public void executeHighlight(RichTextView text, ActionObject obj) {
        if (selectedIndex == null) {
            return;
        }
        highlightSelection(text, obj.getFullOffset(), obj.getFullCount());
    }

    public void requestActionUpEvent(View p, View.OnTouchListener l) {
        listener = l;
        listenView = p;
    }

    /**
     * The registered listener gets exactly one up event and is dropped afterwards. A second
     * requestActionUpEvent before dispatch replaces the first.
     */
    public void dispatchActionUpEvent(MotionEvent event) {
        if (listener != null) {
            listener.onTouch(listenView, event);
        }

        listener = null;
        listenView = null;

        // Cancels any pending long-press toggle posted by startTimer.
        mKeyPressedTimerBase = -1;
    }

    /**
     * Execute action while presenting. You should use this function regardless of
     * the status of TextView (whether alignment is included).
     * @param view view being pressed (in order to remove pressed effect)
     * @param obj object that contains required information to do so
     */
    public void execute(View view, ActionObject obj) {
        // Stays 0 when the timer was already cancelled, so such a call counts as a short press.
        long timePassed = 0;
        if (mKeyPressedTimerBase >= 0) {
            timePassed = SystemClock.uptimeMillis() - mKeyPressedTimerBase;
        }
        mKeyPressedTimerBase = -1;

        switch (obj.type) {
        case 3:
            Cat.v("ActionServer", "time passed = " + timePassed);
            resetExistingSelection();
            // E.g. pressed at 1000 ms and executed at 1150 ms gives 150 < 200, which is a select.
            // 200 or more is left to the long-press toggle.
            if (timePassed < LONG_PRESS_DELAY) {
                Cat.v("ActionServer", "Select, index=" + obj.index + " source=" + obj.source);
                selectedIndex = obj.index;
            }
            break;
        case 5:
            menu.popupStrongs(obj.source, obj.index);
            Cat.v("ActionServer", "Strong, index=" + obj.index + " source=" + obj.source);
            break;
        case 7:
            menu.popupNotetext(obj.index);
            Cat.v("ActionServer", "Notetext, index=" + obj.index + " source=" + obj.source);
            break;
        case 8:
            popupNotes(obj.index);
            break;
        case 0:
            popupNotes(obj.index);
            break;
        // Unknown types return before pressedView is touched, so the previous pressed effect
        // stays.
        default:
            return;
        }

        // pressedView is cast to RichTextView, so only RichTextView instances may be passed as
        // view.
        if (pressedView != null && pressedView != view) {
            ((RichTextView) pressedView).removeSingleOnClick();
        }

        // A select leaves no pressed view to clear. Other types keep the view so its pressed
        // effect can be removed on the next action.
        if (obj.type == 3)
            pressedView = null;
        else
            pressedView = view;
    }

    private void toggleShareHighlight(String key) {
        // Vibration and the page refresh happen only when toggle reports true.
        if (mVSelector.toggle(key)) {
            // vibrate
            if (MasterControl.getMasterInstance().isVibratorOn()) {
                mVibrator.vibrate(VIBRATE_TIME);
            }
            // refresh page without alignment
            mReader.refreshActionMarksWithoutAlignment(false);
        }
    }

    private void highlightSelection(RichTextView text, int offset, int count) {
        // offset 5 and count 3 give end 8.
        int end = offset + count;
        text.setSelection(Color.YELLOW, offset, end);
        // Every call appends, even for a view already listed, so the same view can have its
        // selection removed more than once.
        selected.add(text);
    }

    public void resetExistingSelection() {
        // Taking from the front empties the list while clearing each view's selection.
        while (!selected.isEmpty()) {
            selected.remove(0).removeSelection();
        }

        selectedIndex = null;
    }

    public void clearNotesManagers() {
        notesMgrs.clear();
    }

    public void removeNotesManager(NotesManager mgr) {
        notesMgrs.remove(mgr);
    }

    public void addNotesManager(NotesManager mgr) {
        notesMgrs.add(mgr);
    }

    public void popupStudyNotes() {
        menu.popupMenu(R.id.eb_popup_menu_trigger_studynotes, Sys.instance.reader.getPrimaryBookIndex());
    }

    public void popupDefaultSelection() {
        resetExistingSelection();
        menu.popupSelection(Sys.instance.reader.getPrimaryBookIndex());
    }

    public void toggleDefaultSelection() {
        resetExistingSelection();
        if (pressedView != null) {
            ((RichTextView) pressedView).removeSingleOnClick();
        }
        pressedView = null;
        // When closeSelection returns true the call ends there. Otherwise the input block is
        // lifted and the selection popup is shown, so repeated calls alternate.
        if (!menu.closeSelection()) {
            // clear input block on VerseSelector
            mVSelector.setInputBlock(false);
            menu.popupSelection(Sys.instance.reader.getPrimaryBookIndex());
        }
    }

    public void refreshSelection() {
        menu.refreshSelection();
    }

    public boolean cancelSelection() {
        resetExistingSelection();
        // While a study notes popup is active, the selection menu stays open and false is
        // returned. Highlights are cleared either way.
        if (LogCenter.hasActiveStudyNotes()) {
            return false;
        } else {
            return menu.closeSelection();
        }
    }

    public void popupNotes(String index) {
        String text = null;
        // Managers are asked in insertion order and the first non-null note wins. Later managers
        // are not queried.
        for (NotesManager notesMgr : notesMgrs) {
            text = notesMgr.getNote(index);
            if (text == null) {
                continue;
            }

            if (notesMgr.rightAlignlment) {
                // align text to right
                text = "<op>" + text + "</op>";
            }
            break;
        }

        // Covers both an empty manager list and no manager holding the note.
        if (text == null) {
            text = Sys.instance.str(R.string.ed_no_notes);
        }

        menu.popupNote(text, false);
    }

    public void moveToNext() {
        mReader.moveToNext();
    }

    public void moveToLast() {
        mReader.moveToLast();
    }

    public String getDraftContentWithAlignment(String index) {
        return getDraftContent(index, true);
    }

    public String getDraftContent(String index) {
        return getDraftContent(index, false);
    }

    public String getDraftContent(String index, boolean withAlignment) {
        // index must have the form a.b.c.d. The first two parts pass through as strings and the
        // last two must parse as ints. A null index throws here.
        String[] items = index.split("\\.");

        // lets count the number of items in index
        if (items.length != 4) {
            // Any other part count, e.g. "10.55.1", yields null.
            return null;
        }

        // special use for case which group verses to only count as one block,
        // such as 10.55.1.9-10
        if (items[3].contains("-")) {
            // Only the range start is kept, so "9-10" becomes "9". A part like "-10" becomes empty
            // and ends in null through the parse failure below.
            items[3] = items[3].substring(0, items[3].indexOf("-"));
        }

        try {
            return mReader.getDraftContent(items[0], items[1],
                    Integer.parseInt(items[2]), Integer.parseInt(items[3]),
                    withAlignment);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    public void releasePressedKey() {
        if (pressedView != null) {
            ((RichTextView) pressedView).removeSingleOnClick();
        }
        pressedView = null;
    }

    public ReadingManager getReadingManager() {
        return mReader;
    }
}
