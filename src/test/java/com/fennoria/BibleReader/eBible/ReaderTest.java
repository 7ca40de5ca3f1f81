/*
 * End-to-end reader tests that start from the launcher and drive the screens through Host. start()
 * waits for the main menu, reader() also opens menu entry 0, and shown() waits until the reader's
 * sync server is active before giving its window focus. The touch helpers build MotionEvents and
 * dispatch them to the top activity; text() and verse() read the sectors of a BookLayout. Results
 * are checked in UserDatabase, NPadDatabase, MasterControl, Sys.d.reader and the popups. Native
 * graphics mode makes views draw real pixels, which yellow() samples.
 */
package com.fennoria.BibleReader.eBible;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.fennoria.BibleReader.DataEngine.UserRecord.UserDatabase;
import com.fennoria.BibleReader.Fixture;
import com.fennoria.BibleReader.Host;
import com.fennoria.BibleReader.Launcher.Loader;
import com.fennoria.BibleReader.System.MasterControl;
import com.fennoria.BibleReader.System.Sys;
import com.fennoria.BibleReader.eBible.Display.BookLayout;
import com.fennoria.BibleReader.eBible.Select.SelectorView;

import org.junit.Test;
import org.junit.runner.RunWith;
import com.fennoria.BibleReader.AppRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The reader, its chapter moves, pickers and settings, and the history and bookmark lists, each run from the launcher and the main menu. */
@RunWith(AppRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ReaderTest {
	private final Host host = new Host();

	/** Starts the app at its launcher and opens the reader from menu entry 0. */
	private Reader reader() {
		start();
		host.menu(0);
		return shown();
	}

	/** Starts the app at its launcher and waits for the main menu's entries. */
	void start() {
		host.launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(host.app, Loader.class));
		// The main menu is ready once the view tagged 1000, entry 0, exists.
		waitFor(() -> tagged(1000) != null);
	}

	/** Waits for the reader's pages, loaded on its own threads, and gives its window the focus. */
	Reader shown() {
		// The reader loads its pages on its own threads; an active sync server is taken as the
		// sign they are in.
		waitFor(() -> host.top() instanceof Reader && ((Reader) host.top()).rm.getSyncServer().isActive);
		// The window gets focus before any touch or key reaches the reader.
		host.stack.peek().windowFocusChanged(true);
		return (Reader) host.top();
	}

	void waitFor(BooleanSupplier done) {
		// Up to 200 rounds of a 30 ms sleep and a settle, so background threads get real time and
		// their posted work runs.
		for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
			try { Thread.sleep(30); } catch (InterruptedException e) { }
			host.settle();
		}
		// Fails with "waited" if the condition is still false after the last round.
		assertTrue("waited", done.getAsBoolean());
	}

	/** The text of a reading window, sector after sector. */
	String text(int window) {
		StringBuilder b = new StringBuilder();
		// A BookLayout's first child is the page. The walk is depth first, appending each
		// TextView's text and a newline.
		texts(((BookLayout) host.top().findViewById(window)).getChildAt(0), b);
		return b.toString();
	}

	private static void texts(View v, StringBuilder b) {
		if (v instanceof TextView) b.append(((TextView) v).getText()).append('\n');
		if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), b);
	}

	String title(int id) {
		return ((TextView) host.top().findViewById(id)).getText().toString();
	}

	/** The verse text view of the n-th sector of the first window. */
	View verse(int n) {
		ViewGroup page = (ViewGroup) ((BookLayout) host.top().findViewById(R.id.theone)).getChildAt(0);
		// n counts from 1, so verse(1) is the page's first sector.
		return page.getChildAt(n - 1).findViewById(R.id.content);
	}

	void touch(int action, float x, float y, long down) {
		// down is the gesture's start time, shared by all its events; the event time is the
		// current uptime.
		host.top().dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, y, 0));
	}

	/** A finger put down at (x0, y0), moved to (x1, y1) and lifted. */
	void drag(float x0, float y0, float x1, float y1) {
		long t = SystemClock.uptimeMillis();
		touch(MotionEvent.ACTION_DOWN, x0, y0, t);
		// Four moves in quarter steps; drag(250, 200, 50, 205) passes x = 200, 150, 100, 50.
		for (int i = 1; i <= 4; i++) touch(MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * i / 4, y0 + (y1 - y0) * i / 4, t);
		touch(MotionEvent.ACTION_UP, x1, y1, t);
		host.settle();
	}

	/** Taps a view at (dx, dy) inside it; held, the finger stays down while time passes. */
	void press(View v, int dx, int dy, boolean held) {
		int[] at = new int[2];
		// Window coordinates, so dx and dy land inside the view.
		v.getLocationInWindow(at);
		long t = SystemClock.uptimeMillis();
		touch(MotionEvent.ACTION_DOWN, at[0] + dx, at[1] + dy, t);
		// Settling between down and up lets time pass with the finger down, so a long press can
		// fire.
		if (held) host.settle();
		touch(MotionEvent.ACTION_UP, at[0] + dx, at[1] + dy, t);
		host.settle();
	}

	/** Taps the first character of a text shown in a text view. */
	void tapText(TextView v, String shown) {
		// Uses the first occurrence of the text.
		int at = v.getText().toString().indexOf(shown);
		assertTrue(shown, at >= 0);
		tapAt(v, at);
	}

	void tapAt(TextView v, int at) {
		android.text.Layout layout = v.getLayout();
		int line = layout.getLineForOffset(at);
		// Aims 2 px right of the character's left edge and 4 px below its line's top, both offset
		// by the view's padding.
		press(v, v.getTotalPaddingLeft() + (int) layout.getPrimaryHorizontal(at) + 2, v.getTotalPaddingTop() + layout.getLineTop(line) + 4, false);
	}

	/** The text of the popup over the reader. */
	TextView popup() {
		return (TextView) host.top().findViewById(R.id.eb_popup).findViewById(R.id.ui_popup_content);
	}

	/** Waits until the page shows the verse and has stopped moving. */
	void settled(int verse) {
		// Waits until the page has at least that many sectors, then settles three times so
		// scrolling can stop.
		waitFor(() -> ((ViewGroup) ((BookLayout) host.top().findViewById(R.id.theone)).getChildAt(0)).getChildCount() >= verse);
		for (int i = 0; i < 3; i++) host.settle();
	}

	/** Holds a verse, opens the selection bar and taps one of its entries. */
	void selectAndTap(int verse, int entry) {
		selectAndTap(verse, 20, entry);
	}

	/** The same, held x pixels into the verse's text. */
	void selectAndTap(int verse, int x, int entry) {
		settled(verse);
		// Held 10 px below the verse's top and x px into its text.
		press(verse(verse), x, 10, true);
		host.tap(host.top().findViewById(R.id.eb_selection_button));
		host.tap(host.top().findViewById(entry));
	}

	/** Whether a view draws any pure yellow, the colour a tapped verse is marked with. */
	static boolean yellow(View v) {
		// Samples every second pixel in both directions, so a yellow area at least two pixels wide
		// and high is found.
		android.graphics.Bitmap b = android.graphics.Bitmap.createBitmap(v.getWidth(), v.getHeight(), android.graphics.Bitmap.Config.ARGB_8888);
		v.draw(new android.graphics.Canvas(b));
		for (int x = 0; x < b.getWidth(); x += 2)
			for (int y = 0; y < b.getHeight(); y += 2)
				if (b.getPixel(x, y) == android.graphics.Color.YELLOW) return true;
		return false;
	}

	/** Opens the settings panel from the home key. */
	View panel() {
		host.tap(host.top().findViewById(R.id.eb_homekey));
		// The settings panel is a dialog; its decor view holds the controls.
		return ShadowDialog.getLatestDialog().getWindow().getDecorView();
	}

	/** Closes the settings panel with a tap beside its list. */
	void close(View panel) {
		// Tapping the area around the list closes the panel.
		host.tap((View) panel.findViewById(R.id.ed_read_control_list).getParent());
	}

	/** Visits the settings panel to make one choice, the segment labelled so. */
	void choose(int label) {
		View panel = panel();
		java.util.ArrayList<View> found = new java.util.ArrayList<>();
		// Finds views whose text matches the label and taps the first.
		panel.findViewsWithText(found, host.app.getString(label), View.FIND_VIEWS_WITH_TEXT);
		host.tap(found.get(0));
		close(panel);
	}

	View tagged(Object tag) {
		return host.top().getWindow().getDecorView().findViewWithTag(tag);
	}

	@Test
	public void menuOpensGenesisAndLeavingKeepsThePlaceInHistory() {
		reader();
		String page = text(R.id.theone);
		// Strong's numbers are shown right after their word.
		assertTrue(page.contains("神的創造\n起初H7225"));
		assertEquals("和合本", title(R.id.title1));
		assertEquals("創 1:1", title(R.id.title2));

		// A leftward drag turns to the next chapter.
		drag(250, 200, 50, 205);
		waitFor(() -> text(R.id.theone).contains("天地萬物都造齊了"));
		host.back();
		Cursor c = UserDatabase.getInstance().queryHistory();
		assertTrue(c.moveToFirst());
		// History keys are version.book.chapter.verse.
		assertEquals("cuv.Gen.2.1", c.getString(c.getColumnIndex("key")));
		c.close();

		host.menu(0);
		shown();
		// Reopening the reader resumes at the place kept in history.
		assertEquals("創 2:1", title(R.id.title2));
	}

	@Test
	public void swipesTurnChaptersAcrossBooksDragScrollsPinchZoomsAndTheEdgeGoesFast() {
		reader();
		drag(250, 200, 50, 205);
		waitFor(() -> text(R.id.theone).contains("天地萬物都造齊了"));
		// The next leftward drag crosses from Genesis into John.
		drag(250, 200, 50, 205);
		waitFor(() -> text(R.id.theone).contains("太初G746 有道"));
		assertEquals("約 1:1", title(R.id.title2));
		drag(50, 200, 250, 205);
		waitFor(() -> text(R.id.theone).contains("天地萬物都造齊了"));

		BookLayout window = (BookLayout) host.top().findViewById(R.id.theone);
		// A near-vertical upward drag scrolls the window instead of turning a chapter.
		drag(150, 400, 152, 150);
		waitFor(() -> window.getScrollY() > 0);

		View fastGo = host.top().findViewById(R.id.eb_fast_go);
		long t = SystemClock.uptimeMillis();
		// A drag down along x = 318, near the right edge, shows the fast-go label while the finger
		// is down.
		touch(MotionEvent.ACTION_DOWN, 318, 60, t);
		touch(MotionEvent.ACTION_MOVE, 318, 200, t);
		host.settle();
		assertEquals(View.VISIBLE, fastGo.getVisibility());
		String label = ((TextView) fastGo).getText().toString();
		assertTrue(label, label.startsWith("Verse"));
		// Keeps only the label's digits, e.g. "Verse 12" gives 12.
		int landing = Integer.parseInt(label.replaceAll("\\D", ""));
		touch(MotionEvent.ACTION_UP, 318, 200, t);
		waitFor(() -> fastGo.getVisibility() != View.VISIBLE);
		// Lifting the finger moves the reader to the verse that the label showed.
		waitFor(() -> Sys.d.reader.verse == landing);
		assertEquals("創 2:" + landing, title(R.id.title2));
		shown();

		float size = ((TextView) verse(1)).getTextSize();
		View zero = host.top().findViewById(R.id.thezero);
		t = SystemClock.uptimeMillis();
		MotionEvent.PointerProperties[] p = { new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties() };
		p[1].id = 1;
		for (int i = 0; i < 7; i++) {
			MotionEvent.PointerCoords[] at = { new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords() };
			// The two pointers move 20 px apart on each side per step: x runs 150 and 170 at step
			// 0, and 30 and 290 at step 6.
			at[0].x = 150 - 20 * i; at[0].y = 150; at[1].x = 170 + 20 * i; at[1].y = 170;
			// Step 0 puts pointer 0 down and step 1 adds pointer 1, with its index shifted into
			// the action bits. Steps 2 to 5 move both, and step 6 lifts pointer 1.
			int action = i == 0 ? MotionEvent.ACTION_DOWN : i == 1 ? MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT
				: i == 6 ? MotionEvent.ACTION_POINTER_UP | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT : MotionEvent.ACTION_MOVE;
			// The first event carries one pointer, the rest carry two.
			zero.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), action, i == 0 ? 1 : 2, p, at, 0, 0, 1, 1, 0, 0, 0, 0));
		}
		// Lifts the remaining finger, ending the pinch.
		zero.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 30, 150, 0));
		waitFor(() -> ((TextView) verse(1)).getTextSize() > size);
		assertTrue(Sys.d.reader.zoom > 1f);
	}

	@Test
	public void selectorPicksTwoTranslationsBookAndChapter() {
		start();
		Fixture.install(host, "com.fennoria.inapp.bible.kjv");
		host.menu(1);
		SelectorView second = (SelectorView) host.top().findViewById(R.id.eb_select_t2);
		int[] at = new int[2];
		second.getLocationInWindow(at);
		// A downward drag on the second roller moves it to position 0.
		drag(at[0] + 20, at[1] + 10, at[0] + 20, at[1] + 150);
		waitFor(() -> second.getPosition() == 0);
		host.tap(host.top().findViewById(R.id.eb_roller_confirm));
		host.tap(tagged(1042));
		host.tap(tagged(2001));
		shown();
		assertTrue(text(R.id.theone).contains("太初G746 有道"));
		assertTrue(text(R.id.thesecond).contains("In the beginning"));
		assertEquals("和合本 | KJV", title(R.id.title1));
		// Two translations show side by side at first.
		assertEquals(LinearLayout.HORIZONTAL, ((LinearLayout) host.top().findViewById(R.id.thezero)).getOrientation());
		// the settings panel stacks the two windows, then shows paragraphs
		choose(R.string.ed_rcc_updown_mode);
		waitFor(() -> ((LinearLayout) host.top().findViewById(R.id.thezero)).getOrientation() == LinearLayout.VERTICAL);
		choose(R.string.ed_rcc_paragraph_view);
		waitFor(() -> Sys.d.reader.paragraph);
	}

	@Test
	public void titlesPickTranslationThenBookAndChapterInTheReader() {
		reader();
		host.tap(host.top().findViewById(R.id.title2));
		assertTrue(host.top() instanceof InBibleSelector);
		host.tap(tagged(1042));
		host.tap(tagged(2001));
		shown();
		assertEquals("約 1:1", title(R.id.title2));
		assertTrue(text(R.id.theone).contains("太初G746 有道"));

		host.tap(host.top().findViewById(R.id.title1));
		assertTrue(host.top() instanceof InBibleSelector);
		host.back();
		assertTrue(host.top() instanceof FullReader);
	}

	@Test
	public void homeKeySwitchesChangeThePageAndAreKept() {
		reader();
		View panel = panel();
		((CompoundButton) panel.findViewWithTag(11)).setChecked(true);
		((CompoundButton) panel.findViewWithTag(16)).setChecked(true);
		// The first segment of this cell turns paragraph view on.
		host.tap(((ViewGroup) panel.findViewById(R.id.ed_rccell_segments)).getChildAt(0));
		close(panel);
		shown();
		waitFor(() -> text(R.id.theone).contains("起初"));
		assertTrue(MasterControl.d.isMarkHidden(1));
		assertTrue(MasterControl.d.isNightMode());
		assertTrue(Sys.d.reader.paragraph);
		// paragraphs: one sector for each of the chapter's paragraphs, not for each of its 31 verses
		waitFor(() -> text(R.id.theone).contains("起初") && ((ViewGroup) ((BookLayout) host.top().findViewById(R.id.theone)).getChildAt(0)).getChildCount() < 31);
		assertFalse(text(R.id.theone).contains("H7225"));
		// The setting is also saved in the config database.
		assertEquals("true", com.fennoria.BibleReader.DataEngine.UserRecord.ConfigDatabase.getInstance().querySetting("Reader sync type"));
	}

	@Test
	public void historyAndBookmarkListsSortDeleteAndOpenTheReader() {
		reader();
		selectAndTap(4, R.id.eb_bookmark);
		assertTrue(UserDatabase.getInstance().hasBookmark("cuv.Gen.1.4"));
		// the database stamps bookmarks in whole seconds
		try { Thread.sleep(1100); } catch (InterruptedException e) { }
		selectAndTap(5, R.id.eb_bookmark);
		host.back();

		host.menu(6);
		assertTrue(host.top() instanceof BookmarkSelector);
		String newestFirst = host.screen();
		// The bookmark list starts newest first.
		assertTrue(newestFirst, newestFirst.indexOf("1:5") < newestFirst.indexOf("1:4"));
		// This key sorts by place in the book.
		host.tap(host.top().findViewById(R.id.ed_range_imgkey3));
		String byBook = host.screen();
		assertTrue(byBook, byBook.indexOf("1:4") >= 0 && byBook.indexOf("1:4") < byBook.indexOf("1:5"));
		ListView list = (ListView) host.top().findViewById(R.id.list);
		// After sorting by book, the first row is 1:4.
		list.performItemClick(list.getChildAt(0), 0, 0);
		host.settle();
		shown();
		// The reader opens with the bookmark's place as its intent data, without the version.
		assertEquals("Gen.1.4", host.top().getIntent().getDataString());
		assertTrue(text(R.id.theone).contains("神看光是好的"));
		host.back();

		host.menu(22);
		assertTrue(host.top() instanceof HistorySelector);
		assertTrue(host.screen().contains("和合本 創 1:"));
		host.tap(host.top().findViewById(R.id.ed_range_imgkey1));
		host.tap(host.top().findViewById(R.id.ed_range_imgkey2));
		host.tap(host.top().findViewById(R.id.ed_range_imgkey1));
		((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
		host.settle();
		assertTrue(host.screen().contains(host.app.getString(R.string.eb_selector_no_history)));
	}

	@Test
	public void selectionBarOpensThePeoplesBooksAndMiscIntroductionsOfThePlace() {
		start();
		Fixture.install(host, "com.fennoria.inapp.peoples.cuvpeople", "com.fennoria.inapp.intro.cuvintro", "com.fennoria.inapp.misc.cuvmisc");
		host.menu(0);
		shown();
		int[] keys = { R.id.eb_peoples, R.id.eb_books_intro, R.id.eb_misc };
		String[] pages = { "神照著自己的形像所造的第一個人", "摩西五經的第一卷", "猶太人稱為「妥拉」" };
		for (int i = 0; i < keys.length; i++) {
			selectAndTap(1, keys[i]);
			((Reader) host.top()).onContextItemSelected(new org.robolectric.fakes.RoboMenuItem(1));
			host.settle();
			assertEquals("IntroductionViewer", host.top().getClass().getSimpleName());
			android.webkit.WebView page = host.top().findViewById(com.fennoria.BibleReader.UI.R.id.ui_bookview);
			String html = org.robolectric.Shadows.shadowOf(page).getLastLoadDataWithBaseURL().data;
			assertTrue(html, html.contains(pages[i]));
			host.back();
			shown();
		}
	}

	@Test
	public void notesStrongsAndNoteIconsPopUpAndStrongsLinksMoveTheReader() {
		start();
		Fixture.install(host, "com.fennoria.inapp.dict.strongs");
		host.menu(0);
		shown();
		settled(1);
		tapText((TextView) verse(1), "H7225");
		waitFor(() -> host.top().findViewById(R.id.ui_popup_list) != null);
		ListView entries = (ListView) host.top().findViewById(R.id.ui_popup_list);
		// One dictionary entry matches H7225.
		assertEquals(1, entries.getCount());
		entries.performItemClick(entries.getAdapter().getView(0, null, entries), 0, 0);
		waitFor(() -> popup().getText().toString().contains("rê'shîyth"));
		tapText(popup(), "G746 archē");
		waitFor(() -> popup().getText().toString().contains("archē"));
		tapText(popup(), "John 1:1");
		waitFor(() -> "約 1:1".equals(title(R.id.title2)));
		shown();

		drag(50, 200, 250, 205);
		waitFor(() -> text(R.id.theone).contains("天地萬物都造齊了"));
		shown();
		// Taps two characters past the start of the name, on the note mark that follows it.
		tapAt((TextView) verse(7), ((TextView) verse(7)).getText().toString().indexOf("亞當a") + 2);
		waitFor(() -> popup() != null && popup().getText().toString().contains("「亞當」就是「人」的意思。"));
	}

	@Test
	public void selectionBarHighlightsBookmarksCopiesSharesAndWritesNotes() {
		start();
		Fixture.install(host, "com.fennoria.inapp.dict.strongs");
		host.menu(0);
		shown();
		// The verse number view beside sector 5's text.
		View number = ((View) verse(5).getParent()).findViewById(R.id.index);
		assertFalse(yellow(number));
		settled(5);
		// A plain tap marks the verse in yellow.
		press(verse(5), 20, 10, false);
		assertTrue(yellow(number));
		selectAndTap(4, R.id.eb_highlight);
		host.tap(host.top().findViewById(R.id.eb_cyan_highlight));
		assertTrue(UserDatabase.getInstance().hasHighlight("cuv.Gen.1.4") != 0);
		selectAndTap(4, R.id.eb_highlight);
		host.tap(host.top().findViewById(R.id.eb_undo_highlight));
		assertEquals(0, UserDatabase.getInstance().hasHighlight("cuv.Gen.1.4"));

		selectAndTap(5, R.id.eb_clipboard);
		android.app.AlertDialog copy = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
		// The neutral button copies the verse to the clipboard.
		copy.getButton(Dialog.BUTTON_NEUTRAL).performClick();
		host.settle();
		android.content.ClipboardManager clip = (android.content.ClipboardManager) host.app.getSystemService(android.content.Context.CLIPBOARD_SERVICE);
		assertTrue(clip.getPrimaryClip().getItemAt(0).getText().toString().contains("神稱光為「晝」"));

		selectAndTap(5, R.id.eb_share);
		((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
		host.settle();
		assertEquals(Intent.ACTION_CHOOSER, host.external.get(host.external.size() - 1).getAction());

		selectAndTap(6, R.id.eb_notetext);
		assertTrue(host.top() instanceof com.fennoria.BibleReader.DataEngine.NotePad.NPadEditor);
		((TextView) host.top().findViewById(R.id.ed_comment)).setText("空氣 note");
		host.tap(host.top().findViewById(R.id.ed_npad_key3));
		while (!(host.top() instanceof Reader)) host.back();
		shown();
		assertTrue(com.fennoria.BibleReader.DataEngine.NotePad.NPadDatabase.getInstance().hasNotetext("cuv.Gen.1.6"));
		// Turning away and back redraws chapter 1 with the new note's icon.
		drag(250, 200, 50, 205);
		waitFor(() -> text(R.id.theone).contains("天地萬物都造齊了"));
		shown();
		drag(50, 200, 250, 205);
		waitFor(() -> text(R.id.theone).contains("起初"));
		shown();
		android.text.Spanned six = (android.text.Spanned) ((TextView) verse(6)).getText();
		Object[] pencil = six.getSpans(0, six.length(), com.fennoria.BibleReader.Common.View.AutoImageSpan.class);
		// Verse 6 carries one image span for its note.
		assertEquals(1, pencil.length);
		tapAt((TextView) verse(6), six.getSpanStart(pencil[0]));
		waitFor(() -> host.top().findViewById(R.id.ui_popup_list) != null);
		assertEquals(1, ((ListView) host.top().findViewById(R.id.ui_popup_list)).getCount());
		host.tap(host.top().findViewById(R.id.ui_popup_key4));

		int[] entries = { R.id.eb_dictionary, R.id.eb_search_bible, R.id.eb_plan, R.id.eb_map };
		String[] opened = { "DictController", "BookSeekController", "BiblePlan", "BibleMapper" };
		for (int i = 0; i < entries.length; i++) {
			selectAndTap(4, entries[i]);
			assertEquals(opened[i], host.top().getClass().getSimpleName());
			while (!(host.top() instanceof Reader)) host.back();
			shown();
		}
	}

	@Test
	public void studyNotesFollowTheReaderLockReturnAndSwitch() {
		start();
		Fixture.install(host, "com.fennoria.inapp.snotes.cuvsn");
		host.menu(0);
		shown();
		selectAndTap(2, 4, R.id.eb_studynote);	// held on 地, beside its Strong's number: the note of verse 2, not of the page's first
		waitFor(() -> popup() != null && popup().getText().toString().startsWith("神的靈"));
		host.tap(host.top().findViewById(R.id.ui_popup_key4));
		selectAndTap(1, R.id.eb_studynote);
		waitFor(() -> popup() != null && popup().getText().toString().startsWith("起初：聖經開頭"));
		tapText(popup(), "約 1:1");
		waitFor(() -> "約 1:1".equals(title(R.id.title2)));
		// Following a link inside the popup keeps the popup open.
		assertTrue(popup().getText().toString().startsWith("起初：聖經開頭"));
		// Key 1 returns the reader to where it was before the link.
		host.tap(host.top().findViewById(R.id.ui_popup_key1));
		waitFor(() -> "創 1:1".equals(title(R.id.title2)));

		shown();
		drag(250, 200, 50, 205);
		// The popup follows the reader into chapter 2 and shows that chapter's note.
		waitFor(() -> "創 2:1".equals(title(R.id.title2)) && popup().getText().toString().startsWith("第七日：神歇了"));
		TextView old = popup();
		host.tap(host.top().findViewById(R.id.ui_popup_key3));
		((Reader) host.top()).onContextItemSelected(new org.robolectric.fakes.RoboMenuItem(1));
		// Waits for a new popup view showing the same note.
		waitFor(() -> popup() != old && popup().getText().toString().startsWith("第七日：神歇了"));
		assertEquals("cuvsn", Sys.d.activeStudyNotes);
	}
}
