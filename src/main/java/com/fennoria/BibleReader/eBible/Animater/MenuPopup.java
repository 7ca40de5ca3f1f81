/*
 * Routes verse-related actions to popups and feature modules, and puts the reading view back in
 * order when they close. The constructor makes this object the click listener of the
 * AnimateController, so menu buttons reach onClick, which passes the clicked view's id to the
 * popupMenu switch. popupNote, popupStrongs and popupNotetext open zoomable popups sized from the
 * sync scale factor. Each popup reports its dismissal to onDismiss, which carries out the bit
 * flags collected in mExitFlag before pushing the window away. mSelectionKeys is the shared
 * selection state, set by popupSelection or popupMenu(int, String) and cleared after each
 * dispatch; setActionServer must run before any popup or menu call.
 */
package com.fennoria.BibleReader.eBible.Animater;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.util.TypedValue;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import com.fennoria.BibleReader.Common.Tools.Cat;
import com.fennoria.BibleReader.DataEngine.NotePad.NPadDatabase;
import com.fennoria.BibleReader.DataEngine.Player.BiblePlayer;
import com.fennoria.BibleReader.DataEngine.UserRecord.UserDatabase;
import com.fennoria.BibleReader.StudyNotes.SNPopup;
import com.fennoria.BibleReader.System.Alert;
import com.fennoria.BibleReader.System.BaseInfo;
import com.fennoria.BibleReader.System.Module;
import com.fennoria.BibleReader.System.Module.ExecuteType;
import com.fennoria.BibleReader.System.ReaderStatus;
import com.fennoria.BibleReader.System.Sys;
import com.fennoria.BibleReader.UI.Popup.BasePopup;
import com.fennoria.BibleReader.UI.Popup.NPadPopup;
import com.fennoria.BibleReader.UI.Popup.PopupDismissListener;
import com.fennoria.BibleReader.UI.Popup.StrongsPopup;
import com.fennoria.BibleReader.UI.Popup.TextPopup;
import com.fennoria.BibleReader.eBible.R;
import com.fennoria.BibleReader.eBible.Server.ActionServer;
import com.fennoria.BibleReader.eBible.Server.VerseSelector;

/**
 * MenuPopup
 * Description :
 *        Popup view multi Verse Actions
 *        The popup of Notepads, StudyNotes, Bookmark, Highlights
 *        The dispatch of Bible Module, Bible Search, Dictionary
 */
public class MenuPopup implements PopupDismissListener, View.OnClickListener {

	/**
	 * Bit flags OR-ed into mExitFlag; each is a distinct power of two so they can be tested
	 * independently, e.g. REFRESH_ACTION_MARK | RESET_SELECTION is 3 and triggers both the
	 * selection clear and the mark refresh in prepareDismiss.
	 */
	private static final int NOTHING_TO_DO = 0;
	private static final int REFRESH_ACTION_MARK = 1;
	private static final int RESET_SELECTION = 2;
    private static final int RESET_PRESSED_KEY = 4;

	private ActionServer mAction;
    private AnimateController mAnimater;
	private Context mContext;
	
	/**
	 * Work that prepareDismiss still owes; reset to NOTHING_TO_DO whenever a popup opens and again
	 * after dismissal handling.
	 */
	private int mExitFlag = NOTHING_TO_DO;
	
	/**
	 * Key of the verse the selection menu acts on; null means no selection menu is live, so
	 * onClick ignores clicks and closeSelection returns false.
	 */
	private String mSelectionKeys;
    /**
     * Base note text size in dip, multiplied by the sync scale factor before use, e.g. a factor of
     * 1.5 gives 13 * 1.5 = 19.5 dip.
     */
    private final float NOTE_TEXT_SIZE_IN_DIP = 13;

	/**
	 * Registering as the animater's click listener is what routes its menu buttons into onClick
	 * below.
	 */
	public MenuPopup(Context context, AnimateController animater) {
		mContext = context;
        mAnimater = animater;
        mAnimater.setOnClickListener(this);
	}

	/**
	 * Every popup and menu path dereferences mAction, so this must be called before any of them.
	 */
	public void setActionServer(ActionServer action) {
		mAction = action;
	}
	
	/**
	 * Shared start for the popup methods: clears pending flags and forgets the selection key, so
	 * onClick stops answering a selection menu that was open before.
	 */
	private void initPopupWindow() {
		mExitFlag = NOTHING_TO_DO;
		_clearSelectionKeys();
	}
	
	/**
	 * Shows a text popup for one key; the view is popped and initialised only when the popup has
	 * its resource, while the exit flag is set either way.
	 */
	public void popupNote(String key, boolean alignLeft) {
		initPopupWindow();
        // Bible Reading Window will get released, hence, also release pressed key
        mExitFlag |= RESET_PRESSED_KEY;
        // Anonymous subclass so zooming sets the content text size in dip units rather than the
        // default unit.
        TextPopup popup = new TextPopup(mContext) {
            @Override
            public void onZoom(float sizeInDip) {
                mContent.setTextSize(TypedValue.COMPLEX_UNIT_DIP, sizeInDip);
            }
        };
        // reset text size from sync float sizeInDip read setting
        popup.onZoom(NOTE_TEXT_SIZE_IN_DIP * mAction.getReadingManager().getSyncServer().getScaleFactor());

        if(alignLeft) popup.setRightAlignment(true);

        popup.setPopupDismissListener(this);
		if(popup.hasResource()) {
			mAnimater.popWindow(popup.getView());
			popup.init(key);
		}
	}

    /**
     * Shows a Strong's popup whose verse links close it and jump the reader to that verse.
     */
    public void popupStrongs(final String strongs, String prevSelection) {
        initPopupWindow();
        // Bible Reading Window will get released, hence, also release pressed key
        mExitFlag |= RESET_PRESSED_KEY;
        StrongsPopup popup = new StrongsPopup(mContext) {
            @Override
            public void onZoom(float sizeInDip) {
                mContent.setTextSize(TypedValue.COMPLEX_UNIT_DIP, sizeInDip);
            }
            @Override
            protected void callBible(String book, int chapter, int verse) {
                super.callBible(book, chapter, verse);
                // call back to display Bible verse
                final ReaderStatus s = Sys.instance.reader.clone();
                // The target is passed as "book.chapter.verse", e.g. chapter 3, verse 16 gives
                // book + ".3.16"; false means the current text cannot show it, so only a toast
                // appears.
                if(s.setBookIndex(book + "." + chapter + "." + verse)) {
                    dismiss();
                    // delay a moment for slide out animation and continue
                    final View v = getView();
                    // Waits 300 ms so the popup's slide-out animation finishes before the reading
                    // view moves.
                    v.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            mAction.getReadingManager().gotoBook(s.book, s.chapter, s.verse);
                        }
                    }, 300);
                } else {
                    Toast.makeText(mContext, Sys.instance.str(R.string.ed_no_trans_or_chapter), Toast.LENGTH_SHORT).show();
                }
            }
        };
        // reset text size from sync float sizeInDip read setting
        popup.onZoom(NOTE_TEXT_SIZE_IN_DIP * mAction.getReadingManager().getSyncServer().getScaleFactor());

        popup.setPopupDismissListener(this);
        if(popup.hasResource()) {
            mAnimater.popWindow(popup.getView());
            popup.init(strongs, prevSelection);
        }
    }

	/**
	 * Opens the notepad popup; on dismissal the action marks are refreshed so new or changed notes
	 * show up.
	 */
	public void popupNotetext(String prevSelection) {
		initPopupWindow();
		// Action marks get refreshed once the notetext popup is dismissed
		mExitFlag |= REFRESH_ACTION_MARK;
        // Bible Reading Window will get released, hence, also release pressed key
        mExitFlag |= RESET_PRESSED_KEY;
        NPadPopup popup = new NPadPopup(mContext) {
            @Override
            public void onZoom(float sizeInDip) {
                mContent.setTextSize(TypedValue.COMPLEX_UNIT_DIP, sizeInDip);
            }
        };

        // reset text size from sync float sizeInDip read setting
        popup.onZoom(NOTE_TEXT_SIZE_IN_DIP * mAction.getReadingManager().getSyncServer().getScaleFactor());

        popup.setPopupDismissListener(this);
		if(popup.hasResource()) {
			mAnimater.popWindow(popup.getView());
		}
		popup.init(prevSelection);
	}
	
	/*
	 * No PopupWindow will get released in the case of Popup Selection
	 */	
	public synchronized void popupSelection(String keys) {
		mAnimater.popSelection();
		mSelectionKeys = keys;
	}
	public void refreshSelection() {
		mAnimater.refreshSelection();
	}
	/**
	 * Returns true only when a selection menu was open, after pushing it away and forgetting its
	 * key, so the caller learns whether there was anything to close.
	 */
	public synchronized boolean closeSelection() {
		if(mSelectionKeys == null) return false;
		mAnimater.pushSelection();
		_clearSelectionKeys();
		return true;
	}
	/**
	 * Carries out the pending flags in a fixed order (clear verse selection, refresh marks,
	 * release pressed key), then resets them so a repeated dismissal does nothing.
	 */
	private void prepareDismiss() {
		if((mExitFlag & RESET_SELECTION) != 0) {
			mAction.getVerseSharer().clear();
		}
		if((mExitFlag & REFRESH_ACTION_MARK)!= 0) {
			mAction.getReadingManager().refreshActionMarksAndAlign(false);
		}
        if((mExitFlag & RESET_PRESSED_KEY)!= 0) {
            mAction.releasePressedKey();
        }
		mExitFlag = NOTHING_TO_DO;
	}
	
	@Override
	public void onDismiss(BasePopup popup) {
		prepareDismiss();
		mAnimater.pushWindow();
        Cat.v("MenuPopup", "pushed Window");
    }

	@Override
	public synchronized void onClick(View v) {
		if(mSelectionKeys == null) return;
        popupMenu((Integer)v.getTag());
	}
	
	/**
	 * Lets callers supply the key directly, skipping the null check in onClick.
	 */
	public void popupMenu(int id, String selectionKeys) {
		mSelectionKeys = selectionKeys;
        popupMenu(id);
	}

	/**
	 * When verses are multi-selected, their first key replaces mSelectionKeys. Most cases fall
	 * through to clearing the key and pushing the selection menu; the study-notes and highlight
	 * cases return early once their popup is up.
	 */
	private synchronized void popupMenu(int id) {
    	mExitFlag = NOTHING_TO_DO;
		VerseSelector selectionVerses = mAction.getVerseSharer();
        if(!selectionVerses.isEmpty()) {
            mSelectionKeys = selectionVerses.getFirstKey();
        }

		switch(id) {	
		// An empty selection opens the Notepad module if any notes exist; otherwise the selected
		// verse's draft content goes into a notepad popup.
		case R.id.eb_popup_menu_trigger_notetext: {
			/*
			 * Get notepad's content on the selected verse
			 * Execute Notepad's notetext
			 */
			if(selectionVerses.isEmpty()) {
                if(NPadDatabase.getInstance().hasNotetext()) {
                    Module.call(mContext, ExecuteType.NOTEPAD);
					Module.runQueue(mContext);
                } else {
                    Alert.box(mContext, R.string.eb_popup_multiselection, R.string.eb_popup_no_notetext_found, null);
                }
			} else {
                BasePopup popup = new NPadPopup(mContext);
                popup.setPopupDismissListener(this);
                if(mSelectionKeys != null && popup.hasResource()) {
                    popup.init(mSelectionKeys, mAction.getDraftContentWithAlignment(mSelectionKeys));
                    selectionVerses.clear();
                }
            }
			break;
		}
		case R.id.eb_popup_menu_trigger_studynotes: {
			/*
			 * Get StudyNotes' note on the selected verse
			 * No need to save just a popup window
			 */
			if(Sys.instance.activeStudyNotes == null) {
				Toast.makeText(mContext, Sys.instance.str(R.string.ed_no_studynotes), Toast.LENGTH_LONG).show();
			} else {
                BasePopup popup = new SNPopup(mContext, Sys.instance.activeStudyNotes);
                popup.setPopupDismissListener(this);
                if(mSelectionKeys != null && popup.hasResource()) {
                    ((SNPopup)popup).setReadingManager(mAction.getReadingManager());
                    mAnimater.popWindow(popup.getView(), true);
                    // The key's text up to its first dot is dropped and the rest split on dots,
                    // e.g. "a.b.c" becomes {"b", "c"}.
                    popup.init(mSelectionKeys.substring(mSelectionKeys.indexOf('.') + 1).split("\\."));
                    selectionVerses.clear();
                    _clearSelectionKeys();
                    return; //save from last mAnimater.pushSelection();
                }
            }
			break;
		}
		case R.id.eb_popup_menu_trigger_dictionary: {
			// Execute Dictionary call back
			Module.call(mContext, ExecuteType.DICTIONARY);
			break;
		}
		case R.id.eb_popup_menu_trigger_biblesearch: {
			// Execute Bible Search call back
			Module.call(mContext, ExecuteType.BIBLESEARCH);
			break;
		}
		case R.id.eb_popup_menu_trigger_highlight: {
			// All selection will keep without any release
			/*
			 * 1) Clear previous selection verses if we choose a new one from the popup. 
			 * 2) Popup all selection verses for Highlight Selection and Routine Color
			 */
			if(selectionVerses.isEmpty()) {
                Alert.box(mContext, R.string.eb_popup_multiselection, R.string.eb_popup_no_selection_found, null);
			} else {
				// Assigned rather than OR-ed, so closing the highlight popup clears the selection
				// and refreshes marks but does not release the pressed key.
				mExitFlag = REFRESH_ACTION_MARK | RESET_SELECTION;
                BasePopup popup = new HighlightPopup(mContext);
                popup.setPopupDismissListener(this);
                if(popup.hasResource()) {
                    mAnimater.popWindowButKeepSelection(popup.getView());
                    // input should be blocked during the higlight popup on
                    selectionVerses.setInputBlock(true);
                    popup.init(selectionVerses.getAllSelectedKeys());
                    _clearSelectionKeys();
                    return; //save from last mAnimater.pushSelection();
                }
            }
			break;
		}
		case R.id.eb_popup_menu_trigger_bookmark: {
			/*
			 * Add/Remove bookmark on the selected verse
			 * Execute BookmarkNote's notetext
			 */
			if(mSelectionKeys != null) {
				// With no multi-selection the Bookmark module opens; otherwise bookmarks are
				// toggled for every selected key and marks refreshed at once, since no popup
				// dismissal will do it here.
				if(selectionVerses.isEmpty()) {
                    if(UserDatabase.getInstance().hasBookmark()) {
                        Module.call(mContext, ExecuteType.BOOKMARK);
                        Module.runQueue(mContext);
                    } else {
                        Alert.box(mContext, R.string.eb_popup_multiselection, R.string.eb_popup_no_bookmark_found, null);
                    }
				} else {
					UserDatabase.getInstance().toggleBookmark(selectionVerses.getAllSelectedKeys());
					selectionVerses.clear();
					mAction.getReadingManager().refreshActionMarksAndAlign(false);
				}
			}
			break;
		}
		case R.id.eb_popup_menu_trigger_map: {
			if(mSelectionKeys != null) {
				Module.callMap(mContext, mSelectionKeys);
			}
			break;
		}
		case R.id.eb_popup_menu_trigger_share: {
			/*
			 * Call Share
			 */
			if(mSelectionKeys != null) {
				// Shares the single key's draft text with its reference; an
				// ActivityNotFoundException from a missing share target is swallowed.
				String bibleContent = new ShareVerseComposer(mAction).compose(mSelectionKeys);
				if(bibleContent != null) {
					try {
						Module.share(mContext, bibleContent);
					} catch(ActivityNotFoundException e) {
						// If application without a receiver installed... Call back 
					}
				}
			}
			break;
		}
		case R.id.eb_popup_menu_jumpto_biblenote: {
			mAction.getReadingManager().setWindowViewType(5);
			break;
		}
		case R.id.eb_popup_menu_biblenote_return: {
			mAction.getReadingManager().setWindowViewType(4);
			break;
		}
		case R.id.eb_popup_menu_jumpto_overview: {
			mAction.getReadingManager().reloadThis(2);
			break;
		}
		case R.id.eb_popup_menu_overview_return: {
			mAction.getReadingManager().reloadThis(3);
			break;
		}
		case R.id.eb_popup_menu_trigger_bibleplan: {
			// Execute Bible Plan call back
			Module.call(mContext, ExecuteType.BIBLEPLAN);
			break;
		}
		case R.id.eb_popup_menu_trigger_copy:
		case R.id.eb_popup_menu_trigger_sharehighlight: {
			// One body serves both copy and share; shareMode picks the titles and is passed
			// through to the dialog.
			boolean shareMode = id == R.id.eb_popup_menu_trigger_sharehighlight;
			if(mSelectionKeys != null) {
				// Get Share Text
				String bibleContent = mAction.getVerseSharer().compose(mSelectionKeys);
				if(bibleContent != null) {
					// The text sits in an editable field and the listener reads it at click time,
					// so user edits are what gets shared or copied.
					final EditText ed = new EditText(mContext);
					// Dialog Action prepare
			        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							switch (which){
							case DialogInterface.BUTTON_POSITIVE: // SHARE
								// Execute Module to share selection verses
								try {
									Module.share(mContext, ed.getText().toString());
								} catch(ActivityNotFoundException e) {
									// If application without a receiver installed... Call back 
								}
								break;
							case DialogInterface.BUTTON_NEUTRAL:	// COPY
								// Prepare the resource of ClipManger to meet API version
								String text = ed.getText().toString();
			                    // Below API 11 the old clipboard helper is used; if it fails the
			                    // inner break skips the toast, but the selection is still cleared
			                    // after the switch.
			                    if (Build.VERSION.SDK_INT < 11){
			                        if(!BibleOldClip.clipText(mContext, text)) {
			                        	break;
			                        }
			                    } else {
			                    	BibleNewClip.clipText(mContext, text);
			                    }
								Toast.makeText(mContext, R.string.eb_selected_copy_done, Toast.LENGTH_SHORT).show();
								break;
							// Returning here skips the clear below, so cancel leaves the selected
							// verses in place.
							case DialogInterface.BUTTON_NEGATIVE: // CANCEL		// Cancel keeps the selection verses
								return;
							}
							// Clear all selection verses after share/copy
							mAction.getVerseSharer().clear();
							mAction.getReadingManager().refreshActionMarksAndAlign(false);
						}
					};
					ed.setText(bibleContent);
					ed.clearFocus();
					// Pop active alert dialog for Share/Copy and let share/copy Do it
					Alert.boxShareCopy(mContext, 
							shareMode ? R.string.eb_popup_sharehighlight: R.string.eb_popup_copyhighlight, 
							ed,
	                        R.string.eb_selected_share, R.string.eb_selected_copy, R.string.ed_dialog_cancel, 
							onClickListener, shareMode);
					// Force to hide soft input method
					ed.post(new Runnable() {
						@Override
						public void run() {
							InputMethodManager imm = (InputMethodManager)mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
							imm.hideSoftInputFromWindow(ed.getWindowToken(), 0);
						}
					});
				} else {
					Alert.box(mContext, 
							shareMode ? R.string.eb_popup_sharehighlight: R.string.eb_popup_copyhighlight, 
							shareMode ? R.string.eb_popup_no_sharehighlight_found : R.string.eb_popup_no_copyhighlight_found,
							null);
				}
			}
			break;
		}
		case R.id.eb_menu_fastgo_disable: {
            // true turns fast-go off; the enable case passes false.
            Sys.instance.disableFastGo(true);
			break;
		}
		case R.id.eb_menu_fastgo_enable: {
            Sys.instance.disableFastGo(false);
			break;
		}
        case R.id.eb_menu_audio_play : {
            BiblePlayer.getInstance(mContext).play(mSelectionKeys);
            break;
        }
        case R.id.eb_menu_audio_stop : {
            BiblePlayer.getInstance(mContext).pause();
            break;
        }
            case R.id.eb_biblenote_peoples : {
                mAction.getReadingManager().popupContextMenuForIntroduction(BaseInfo.PEOPLES);
                break;
            }
            case R.id.eb_biblenote_books : {
                mAction.getReadingManager().popupContextMenuForIntroduction(BaseInfo.BOOKS_INTRO);
                break;
            }
            case R.id.eb_biblenote_misc : {
                mAction.getReadingManager().popupContextMenuForIntroduction(BaseInfo.MISC);
                break;
            }
		}
		// Don't forget clear selected keys stored globally 
		_clearSelectionKeys();
		mAnimater.pushSelection();
	}
    /**
     * Forgetting the key is what makes later clicks on a stale menu no-ops in onClick.
     */
    private void _clearSelectionKeys() {
        mSelectionKeys = null;
    }
}
