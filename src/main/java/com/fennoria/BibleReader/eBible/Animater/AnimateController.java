/*
 * Drives the reader screen's bottom panels and its page-turn animation. One PopupAnimater holds
 * the shown container, and popWindow, popSelection, pushWindow and pushSelection all go through
 * it. Swapping one panel for another slides the current one out first, then slides the next one in
 * from the end-of-animation listener. On API 11 and later, the selection bar moves by property
 * animators that also move the menu button and swap its open/close image. Other views use view
 * animations loaded from resources. flingPage hides the workspace, slides it out, and then asks
 * the ActionServer for the next or previous page.
 */
package com.fennoria.BibleReader.eBible.Animater;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.os.Build;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fennoria.BibleReader.Common.View.ClickableDrawable;
import com.fennoria.BibleReader.DataEngine.Player.BiblePlayer;
import com.fennoria.BibleReader.System.MasterControl;
import com.fennoria.BibleReader.System.Module;
import com.fennoria.BibleReader.System.Sys;
import com.fennoria.BibleReader.eBible.R;
import com.fennoria.BibleReader.eBible.Reader;
import com.fennoria.BibleReader.eBible.Server.ActionServer;

public class AnimateController {

	/**
	 * Action ids that setOnClickListener puts on menu items as view tags, so the shared click
	 * listener can read them back with getTag(). Most reuse resource ids, while TOGGLE_NOTES is a
	 * plain number.
	 */
	public final static int SHARE_HIGHLIGHT = R.id.eb_popup_menu_trigger_sharehighlight;
	public final static int TOGGLE_NOTES = 1014;
	public final static int CLIPBOARD = R.id.eb_popup_menu_trigger_copy;
	public final static int PG_VERSE = R.id.eb_popup_menu_overview_return;
	public final static int PG_PARAGPH = R.id.eb_popup_menu_jumpto_overview;
	public final static int PG_LEFTRIGHT = R.id.eb_popup_menu_biblenote_return;
	public final static int PG_UPDOWN = R.id.eb_popup_menu_jumpto_biblenote;
	public final static int PLAN = R.id.eb_popup_menu_trigger_bibleplan;
	public final static int SHARE = R.id.eb_popup_menu_trigger_share;
	public final static int MAP = R.id.eb_popup_menu_trigger_map;
	public final static int BOOKMARK = R.id.eb_popup_menu_trigger_bookmark;
	public final static int HIGHLIGHT = R.id.eb_popup_menu_trigger_highlight;
	public final static int SEARCH_BIBLE = R.id.eb_popup_menu_trigger_biblesearch;
	public final static int DICTIONARY = R.id.eb_popup_menu_trigger_dictionary;
	public final static int STUDYNOTE = R.id.eb_popup_menu_trigger_studynotes;
	public final static int NOTETEXT = R.id.eb_popup_menu_trigger_notetext;

	public final static int PLAY_AUDIO = R.id.eb_menu_audio_play;
	public final static int PAUSE_AUDIO = R.id.eb_menu_audio_stop;

	public final static int LOCK_FASTGO = R.id.eb_menu_fastgo_disable;
	public final static int UNLOCK_FASTGO = R.id.eb_menu_fastgo_enable;

	public final static int PEOPLES = R.id.eb_biblenote_peoples;
	public final static int BOOKS_INTRO = R.id.eb_biblenote_books;
	public final static int MISCELLANEOUS = R.id.eb_biblenote_misc;

	private Context mContext;
	private LinearLayout mWorkspace;
	private LinearLayout mPopupwindow;
	private LinearLayout mMenubar;

	private PopupAnimater mPopupAnimater;
	private HorizontalScrollView mHorizontal;
	private ImageView mMenuButton;
	private ClickableDrawable mClose;
	private ClickableDrawable mOpen;
	private ActionServer mAction;

	private View mUpDown;
	private View mLeftRight;
	private View mParagraph;
	private View mVerse;
	private View mPlay;
	private View mPause;
	private View mLockFastGo;
	private View mUnlockFastGo;

	public static final int POPUP_MENU_HEIGHT = 47;

	/**
	 * Scales the page-fling duration: width 1080 and density 3.0 give (int)(0.78125 × 1080 / 3) =
	 * 281 ms.
	 */
	private final float SPEED_BASE = (float) 200 / 256f;
	/**
	 * Set by popWindow and cleared by popSelection, pushWindow and popWindowButKeepSelection.
	 * isFastGoLocked reads it.
	 */
	private boolean isWindowPopup = false;

	/**
	 * Slide distance for the selection bar, measured on its first property animation and reused
	 * afterwards. A value of 0 means not yet measured, so the next animation measures again.
	 */
	private int mHorizontalHeight = 0;

	public AnimateController(Activity context, ActionServer action) {

		mContext = context;
		mWorkspace = (LinearLayout) context.findViewById(R.id.thezero);
		mHorizontal = (HorizontalScrollView) context.findViewById(R.id.eb_selection_menu);
		mHorizontal.setVisibility(View.INVISIBLE);
		mMenuButton = (ImageView) context.findViewById(R.id.eb_selection_button);
		// mClose and mOpen exist only on API 11 and later, the same condition under which
		// animateSelection puts them on the button.
		if (Build.VERSION.SDK_INT >= 11) {
			mMenuButton.setVisibility(View.VISIBLE);
			Resources res = mMenuButton.getResources();
			mClose = new ClickableDrawable(res, R.drawable.eb_close_tab);
			mClose.setPressedImageBySelfShadowWithColor(res, ClickableDrawable.shadowColor());
			mOpen = new ClickableDrawable(res, R.drawable.eb_open_tab);
			mOpen.setPressedImageBySelfShadowWithColor(res, ClickableDrawable.shadowColor());
			mMenuButton.setImageDrawable(mOpen);
		}

		mAction = action;

		mPopupwindow = (LinearLayout) context.findViewById(R.id.eb_popup);
		mMenubar = (LinearLayout) context.findViewById(R.id.eb_menu_bar);

		mPopupAnimater = new PopupAnimater();

		// The page, audio and fast-go toggles sit inside the selection bar, and refreshSelection
		// switches their visibility.
		mUpDown = mHorizontal.findViewById(R.id.eb_pgupdown);
		mLeftRight = mHorizontal.findViewById(R.id.eb_pgleftright);
		mParagraph = mHorizontal.findViewById(R.id.eb_pgparagph);
		mVerse = mHorizontal.findViewById(R.id.eb_pgverse);

		mPlay = mHorizontal.findViewById(R.id.eb_play_audio);
		mPause = mHorizontal.findViewById(R.id.eb_pause_audio);

		mLockFastGo = mHorizontal.findViewById(R.id.eb_lock_fastgo);
		mUnlockFastGo = mHorizontal.findViewById(R.id.eb_unlock_fastgo);
	}

	/**
	 * Pairs each menu-bar TextView with the action id at the same index in tags, so both arrays
	 * must keep the same length and order. Every id must resolve to a TextView inside mMenubar.
	 */
	public void setOnClickListener(View.OnClickListener onclick) {

		int[] items = new int[] { R.id.eb_play_audio, R.id.eb_pause_audio, R.id.eb_pgupdown, R.id.eb_pgleftright,
				R.id.eb_pgparagph, R.id.eb_pgverse, R.id.eb_notetext, R.id.eb_studynote, R.id.eb_peoples,
				R.id.eb_books_intro, R.id.eb_misc, R.id.eb_dictionary, R.id.eb_search_bible, R.id.eb_highlight,
				R.id.eb_bookmark, R.id.eb_map, R.id.eb_share, R.id.eb_plan, R.id.eb_clipboard, R.id.eb_lock_fastgo,
				R.id.eb_unlock_fastgo };

		int[] tags = new int[] { PLAY_AUDIO, PAUSE_AUDIO, PG_UPDOWN, PG_LEFTRIGHT, PG_PARAGPH, PG_VERSE, NOTETEXT,
				STUDYNOTE, PEOPLES, BOOKS_INTRO, MISCELLANEOUS, DICTIONARY, SEARCH_BIBLE, HIGHLIGHT, BOOKMARK, MAP,
				SHARE_HIGHLIGHT, PLAN, CLIPBOARD, LOCK_FASTGO, UNLOCK_FASTGO };

		for (int i = 0; i < items.length; i++) {
			TextView txt = (TextView) mMenubar.findViewById(items[i]);
			txt.setTag(tags[i]);
			txt.setOnClickListener(onclick);
		}
	}

	/**
	 * Fast page moves count as locked while a content popup is up, even when the global setting is
	 * unlocked.
	 */
	public boolean isFastGoLocked() {
		return isWindowPopup || MasterControl.d.isFastGoLocked();
	}

	/**
	 * Shows a popup without clearing the current selection and leaves isWindowPopup false, so the
	 * fast-go lock follows only the global setting.
	 */
	public void popWindowButKeepSelection(View view) {
		isWindowPopup = false;
		popWindow(view, false, false);
	}

	/**
	 * Callback that the animater runs just before showing a container, so the container's content
	 * can be swapped in. fillParent picks full height instead of wrap-content height.
	 */
	public abstract class PopupContentChanger {
		public boolean fillParent = false;

		public abstract void onContentChanged();
	}

	public void popWindow(final View view) {
		isWindowPopup = true;
		popWindow(view, false);
	}

	public void popWindow(final View view, final boolean fillParent) {
		isWindowPopup = true;
		popWindow(view, fillParent, true);
	}

	/**
	 * The new content goes into mPopupwindow only when the animater actually shows it. That may be
	 * after the current panel has finished sliding out.
	 */
	private void popWindow(final View view, final boolean fillParent, boolean resetExistingSelection) {

		if (resetExistingSelection) {
			mAction.resetExistingSelection();
		}

		PopupContentChanger changer = new PopupContentChanger() {

			@Override
			public void onContentChanged() {
				mPopupwindow.removeAllViews();
				mPopupwindow.addView(view, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
						LinearLayout.LayoutParams.FILL_PARENT));
			}

		};
		changer.fillParent = fillParent;

		mPopupAnimater.popup(mPopupwindow, changer);
	}

	/**
	 * Slides out whatever panel is shown and puts nothing in its place.
	 */
	public void pushWindow() {
		isWindowPopup = false;
		mPopupAnimater.push();

	}

	/**
	 * Tracks the shown bottom container and the one queued to follow it. A swap takes two steps:
	 * slide the current one out, then, in mPopupListener, collapse it to zero height and show the
	 * queued one.
	 */
	public class PopupAnimater {

		private View mCurrentContainer = null;
		private View mNextContainer;
		private PopupContentChanger mChanger;

		public boolean isShown(View view) {
			return mCurrentContainer != null && view.equals(mCurrentContainer);
		}

		public void popup(View view, PopupContentChanger changer) {
			mChanger = changer;
			popup(view);
		}

		public void popup(View thisContainer) {

			// Re-popping the selection bar does nothing. Re-popping mPopupwindow slides it out and
			// back in, so the changer can load new content.
			if (mCurrentContainer == thisContainer && thisContainer == mHorizontal) {
				return;
			}

			if (mCurrentContainer != null) {

				// A swap is already under way, so this request is dropped.
				if (mNextContainer != null) {
					return;
				}

				pushPop(thisContainer);
				return;
			}

			if (thisContainer != null) {
				mCurrentContainer = thisContainer;

				if (mChanger != null) {
					mChanger.onContentChanged();
				}

				// Kept invisible while it slides in. For view animations mPopupShown makes it
				// visible at the end; for the selection bar, animateSelection makes it visible
				// when the animation starts.
				mCurrentContainer.setVisibility(View.INVISIBLE);
				if (mChanger != null && mChanger.fillParent) {
					setLayoutFillHeight(thisContainer);
				} else {
					setLayoutWrapHeight(thisContainer);
				}
				// Each changer is applied once. Clearing it stops it from being applied to a later
				// container.
				mChanger = null;
				anim(mCurrentContainer, R.anim.push_bottom_in, 150, mPopupShown);
			}
		}

		public void push() {
			pushPop(null);
		}

		/**
		 * If a container is shown, it remembers next (null for a plain close) and slides the
		 * current one out over 300 ms, after which mPopupListener takes over. If nothing is shown,
		 * next is shown at once.
		 */
		private void pushPop(View next) {

			if (mCurrentContainer != null) {
				mNextContainer = next;
				anim(mCurrentContainer, R.anim.push_bottom_out, 300, mPopupListener);
			} else {
				mNextContainer = null;
				popup(next);
			}
		}

		private Animation.AnimationListener mPopupListener = new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {

			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}

			@Override
			public void onAnimationEnd(Animation animation) {
				// Collapses the old container so it takes no space. Clearing mCurrentContainer
				// makes popup() take the show path. mNextContainer must be read before it is
				// cleared, or popup would get null.
				setLayoutZeroHeight(mCurrentContainer);
				mCurrentContainer = null;
				popup(mNextContainer);
				mNextContainer = null;

				// Module.runQueue is called only after the slide-out has finished.
				Module.runQueue(mContext);
			}
		};

		private Animation.AnimationListener mPopupShown = new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {

			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}

			@Override
			public void onAnimationEnd(Animation animation) {
				mCurrentContainer.setVisibility(View.VISIBLE);
			}
		};

		/**
		 * The three layout helpers replace the view's params with RelativeLayout params pinned to
		 * the parent's bottom: wrap-content, full height or zero height.
		 */
		private void setLayoutWrapHeight(View view) {
			RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
					RelativeLayout.LayoutParams.WRAP_CONTENT);
			param.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

			if (view != null) {
				view.setLayoutParams(param);
			}
		}

		private void setLayoutFillHeight(View view) {
			RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
					RelativeLayout.LayoutParams.MATCH_PARENT);
			param.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

			if (view != null) {
				view.setLayoutParams(param);
			}
		}

		private void setLayoutZeroHeight(View view) {
			RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, 0);
			param.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

			if (view != null) {
				view.setLayoutParams(param);
			}
		}
	}

	/**
	 * If a content popup is up, it slides out before the selection bar slides in.
	 */
	public void popSelection() {

		isWindowPopup = false;

		refreshSelection();
		mPopupAnimater.popup(mHorizontal);
	}

	/**
	 * With a side menu, all page and fast-go buttons are hidden. Otherwise the page-direction
	 * button offered is the one for the mode not in use. Of the paragraph/verse pair and the
	 * lock/unlock pair, exactly one shows each time: the one that switches the current state.
	 */
	public void refreshSelection() {

		// Page-direction buttons show only when a second translation is set.
		int visWhenDualLanguages = Sys.d.reader.translation2 == null ? View.GONE : View.VISIBLE;

		if (Reader.hasSideMenu()) {
			mUpDown.setVisibility(View.GONE);
			mLeftRight.setVisibility(View.GONE);
			mParagraph.setVisibility(View.GONE);
			mVerse.setVisibility(View.GONE);

			mLockFastGo.setVisibility(View.GONE);
			mUnlockFastGo.setVisibility(View.GONE);
		} else {
			// up, down, next page, last page
			if (Sys.d.reader.updown) {
				mUpDown.setVisibility(View.GONE);
				mLeftRight.setVisibility(visWhenDualLanguages);
			} else {
				mUpDown.setVisibility(visWhenDualLanguages);
				mLeftRight.setVisibility(View.GONE);
			}

			// paragraph, verse
			if (Sys.d.reader.paragraph) {
				mVerse.setVisibility(View.VISIBLE);
				mParagraph.setVisibility(View.GONE);
			} else {
				mVerse.setVisibility(View.GONE);
				mParagraph.setVisibility(View.VISIBLE);
			}

			// lock, unlock
			if (MasterControl.d.isFastGoLocked()) {
				mUnlockFastGo.setVisibility(View.VISIBLE);
				mLockFastGo.setVisibility(View.GONE);
			} else {
				mUnlockFastGo.setVisibility(View.GONE);
				mLockFastGo.setVisibility(View.VISIBLE);
			}
		}

		// play
		String currentId = BiblePlayer.getInstance(mContext).currentId();
		// Both buttons are hidden first. Play shows only when paused, stopped or unavailable, and
		// Pause only while playing. Neither shows when there is no current id.
		mPlay.setVisibility(View.GONE);
		mPause.setVisibility(View.GONE);

		if (currentId != null) {
			int status = BiblePlayer.getInstance(mContext).status;
			if (status == BiblePlayer.PAUSED || status == BiblePlayer.STOPPED || status == BiblePlayer.UNAVAILABLE) {
				mPlay.setVisibility(View.VISIBLE);
			}

			if (status == BiblePlayer.PLAYING) {
				mPause.setVisibility(View.VISIBLE);
			}
		}
	}

	public void pushSelection() {
		mAction.resetExistingSelection();
		mPopupAnimater.push();
	}

	/**
	 * isLTR picks a left slide followed by moveToNext; otherwise a right slide is followed by
	 * moveToLast. The workspace is visible again before the page moves.
	 */
	public void flingPage(final boolean isLTR) {

		Animation.AnimationListener listener = new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				mWorkspace.setVisibility(View.VISIBLE);

				if (isLTR) {
					mAction.moveToNext();
				} else {
					mAction.moveToLast();
				}
			}
		};

		mWorkspace.setVisibility(View.INVISIBLE);

		int duration = (int) (SPEED_BASE * Sys.d.wPortrait / Sys.d.density());

		anim(mWorkspace, isLTR ? R.anim.push_left_out : R.anim.push_right_out, duration, listener);
	}

	private void anim(View view, int animId, Animation.AnimationListener listener) {
		anim(view, animId, -1, listener);
	}

	/**
	 * The selection bar on API 11 and later uses property animators. Every other view gets a
	 * freshly loaded view animation, and a duration of 0 or less keeps the resource's own
	 * duration.
	 */
	private void anim(View view, int animId, int duration, Animation.AnimationListener listener) {

		if (Build.VERSION.SDK_INT >= 11 && view == mHorizontal) {
			animateSelection(view, animId, duration, listener);
			return;
		}

		Animation animation = AnimationUtils.loadAnimation(mContext, animId);

		animation.reset();

		if (listener != null) {
			animation.setAnimationListener(listener);
		}

		if (duration > 0) {
			animation.setDuration(duration);
		}

		view.startAnimation(animation);
		view.invalidate();
		mWorkspace.invalidate();
	}

	/**
	 * Slides the bar by its height while moving the menu button the opposite way. push_bottom_in
	 * takes the bar from h to 0 and the button from 0 to -h, so with h = 120 the button rises 120
	 * with the bar. push_bottom_out reverses both, and any other id does nothing.
	 */
	private void animateSelection(final View view, final int animId, final int duration,
			final Animation.AnimationListener listener) {

		if (!(view instanceof HorizontalScrollView)) {
			return;
		}

		if (mHorizontalHeight == 0) {
			mHorizontalHeight = view.getHeight();
		}

		int startY = 0, endY = 0, startYButton = 0, endYButton = 0;
		int h = mHorizontalHeight;
		final boolean fadeUpDownVisibility;

		if (animId == R.anim.push_bottom_in) {
			fadeUpDownVisibility = true;
			startY = h;
			startYButton = 0;

			endY = 0;
			endYButton = -h;
		} else if (animId == R.anim.push_bottom_out) {
			fadeUpDownVisibility = false;
			startY = 0;
			startYButton = -h;

			endY = h;
			endYButton = 0;
		} else {
			return;
		}

		ObjectAnimator animY = ObjectAnimator.ofFloat(view, "translationY", startY, endY);
		ObjectAnimator animYButton = ObjectAnimator.ofFloat(mMenuButton, "translationY", startYButton, endYButton);
		AnimatorSet set = new AnimatorSet();
		set.playTogether(animY, animYButton);
		set.setDuration(duration);
		// Animator events are passed to the view-animation listener with a null Animation, so the
		// listener must not use its argument. Cancel is handled like end. Afterwards the button
		// shows the close image once the bar is in and the open image once it is out.
		set.addListener(new Animator.AnimatorListener() {

			@Override
			public void onAnimationCancel(Animator animation) {
				listener.onAnimationEnd(null);
				setButton();
			}

			@Override
			public void onAnimationEnd(Animator animation) {
				listener.onAnimationEnd(null);
				setButton();
			}

			@Override
			public void onAnimationRepeat(Animator animation) {
				listener.onAnimationRepeat(null);
			}

			@Override
			public void onAnimationStart(Animator animation) {
				listener.onAnimationStart(null);
				// popup() leaves the bar invisible, so it is made visible as soon as it starts
				// moving.
				view.setVisibility(View.VISIBLE);
			}

			private void setButton() {
				if (fadeUpDownVisibility) {
					mMenuButton.setImageDrawable(mClose);
				} else {
					mMenuButton.setImageDrawable(mOpen);
				}
			}
		});
		set.start();
	}
}
