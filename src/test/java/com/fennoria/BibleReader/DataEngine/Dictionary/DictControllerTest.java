/*
 * Runs the dictionary screen end to end. It installs two dictionary packages through Fixture,
 * opens menu entry 2 and waits for each entry to finish loading before reading the title, the
 * content and the list rows. A ShadowMediaPlayer info provider records each data source played, so
 * a tapped sound link can be counted. Links are hit with real touch events placed from the text
 * layout. The tests cover search, lookups asked for by other screens, the three kinds of entry
 * link, the limits of the dictionary setup and a font zoom that carries over.
 */
package com.fennoria.BibleReader.DataEngine.Dictionary;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.text.Layout;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TwoLineListItem;

import com.fennoria.BibleReader.AppRunner;
import com.fennoria.BibleReader.DataEngine.Player.BiblePlayer;
import com.fennoria.BibleReader.DataEngine.R;
import com.fennoria.BibleReader.DataEngine.SearchBox;
import com.fennoria.BibleReader.Fixture;
import com.fennoria.BibleReader.Host;
import com.fennoria.BibleReader.Launcher.Loader;
import com.fennoria.BibleReader.System.DictInfo;
import com.fennoria.BibleReader.System.Module;
import com.fennoria.BibleReader.System.Sys;
import com.fennoria.BibleReader.eBible.FullReader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Dictionary, from main menu entry 2, over bdict (with its contents entry "目錄") and strongs. */
@RunWith(AppRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)	// real text layout, so a tap lands on the link drawn there
public class DictControllerTest {
	private final Host host = new Host();
	/**
	 * Filled by the media info provider, one entry per source a player is given.
	 */
	private final List<DataSource> played = new ArrayList<>();

	private Activity dictionary() throws InterruptedException {
		// Set before the launch, so any player made later gets a 1000 ms, no-delay media info for
		// its source.
		ShadowMediaPlayer.setMediaInfoProvider(source -> {
			played.add(source);
			return new ShadowMediaPlayer.MediaInfo(1000, 0);
		});
		host.launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(host.app, Loader.class));
		Fixture.install(host, "com.fennoria.inapp.dict.bdict", "com.fennoria.inapp.dict.strongs");
		host.menu(2);
		return shown();
	}

	/** Waits until the entry's text is drawn (the spinner is gone). */
	private Activity shown() throws InterruptedException {
		host.settle();
		// Up to 50 rounds of 100 ms. The loop stops early once the spinner is hidden or another
		// screen, such as the reader, is on top.
		for (int i = 0; i < 50 && host.top() instanceof DictController && host.top().findViewById(R.id.progress).getVisibility() == View.VISIBLE; i++) {
			Thread.sleep(100);
			host.settle();
		}
		return host.top();
	}

	private String title() {
		return ((TextView) host.top().findViewById(R.id.titleField)).getText().toString();
	}

	private TextView content() {
		return host.top().findViewById(R.id.contentField);
	}

	/** The first line of each row of the screen's list. */
	private List<String> rows() {
		// Only the first line of each TwoLineListItem is kept.
		ListView list = host.top().findViewById(R.id.list);
		ListAdapter adapter = list.getAdapter();
		List<String> rows = new ArrayList<>();
		for (int i = 0; i < adapter.getCount(); i++) {
			rows.add(((TwoLineListItem) adapter.getView(i, null, list)).getText1().getText().toString());
		}
		return rows;
	}

	/** Taps, as a finger does, the middle of a link's first character in the entry's text. */
	private Activity tapLink(String text) throws InterruptedException {
		TextView view = content();
		Layout layout = view.getLayout();
		// The first occurrence of the text is the one tapped.
		int at = view.getText().toString().indexOf(text);
		int line = layout.getLineForOffset(at);
		// x is halfway across the first character, e.g. edges at 100 and 116 give 108; y is the
		// middle of its line.
		float x = (layout.getPrimaryHorizontal(at) + layout.getPrimaryHorizontal(at + 1)) / 2;
		float y = (layout.getLineTop(line) + layout.getLineBottom(line)) / 2f;
		long now = SystemClock.uptimeMillis();
		// Down and up 80 ms apart at one point, well under the long-press timeout, so the view
		// sees a tap.
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(now, now + 80, MotionEvent.ACTION_UP, x, y, 0));
		host.settle();
		return shown();
	}

	@Test
	public void opensAtItsContentsSearchesAndLooksUpWords() throws Exception {
		Activity dict = dictionary();
		assertEquals("聖經地名辭典", title());
		assertTrue(content().getText().toString().contains("伊甸　希底結　伯拉河　亞述"));

		host.tap(dict.findViewById(R.id.ed_data_key3));
		SearchBox.submit(host, DictController.class, "伯");
		// Only words holding the character are listed, in this order.
		assertEquals(Arrays.asList("伯大尼", "伯拉河", "伯賽大"), rows());

		// the reader's Strong's popup and the map's place list ask for one word
		Module.searchDict(host.top(), "伊甸");
		shown();
		assertTrue(content().getText().toString().startsWith("神在東方所立的園子"));
		Module.searchDict(host.top(), "所多瑪");
		shown();
		// An unknown word gets its own title, and the content names the word.
		assertEquals("Word not found", title());
		assertTrue(content().getText().toString().contains("所多瑪"));

		host.tap(host.top().findViewById(R.id.ed_data_key2));
		// Key 2 lists the entries, the contents entry among them.
		assertTrue(rows().toString(), rows().containsAll(Arrays.asList("目錄", "伊甸")));
		// the search box lists words holding what is typed
		assertEquals(Arrays.asList("伯大尼", "伯賽大"), SearchBox.suggest(host.app, DictController.class, "大"));
	}

	@Test
	public void entryLinksPlayTheWordOpenAnotherEntryAndTheBible() throws Exception {
		dictionary();
		// The Strong's entry holds a sound link, another entry's number and a verse link.
		Module.searchDict(host.top(), "H7225");
		shown();
		tapLink("♪");
		// One tap, one source given to a player.
		assertEquals(1, played.size());
		// The player is now on the strongs dictionary.
		assertEquals("strongs", BiblePlayer.getInstance(host.app).currentId());
		tapLink("G746");
		assertTrue(content().getText().toString().startsWith("archē"));
		// A verse link leaves the dictionary for FullReader at that verse.
		tapLink("John 1:1");
		assertTrue(host.top() instanceof FullReader);
		assertEquals("John.1.1", host.top().getIntent().getDataString());
	}

	@Test
	public void setupKeepsOneToTenZoomStaysAndAnIdInCapitalsIsAttachedOnce() throws Exception {
		Activity dict = dictionary();
		// an attached dictionary asked for again by an id in capitals stays attached
		DictInfo strongs = new DictInfo("Strongs");
		strongs.numOfKeys = 1;
		// attach answers true for an id that differs only in case, and the dictionary is still
		// found under its lowercase id.
		assertTrue(DictDatabase.getInstance().attach(strongs));
		assertTrue(DictDatabase.getInstance().hasDictionary("strongs"));

		// nothing checked: the first dictionary stays on
		host.tap(dict.findViewById(R.id.ed_data_key1));
		AlertDialog setup = (AlertDialog) ShadowDialog.getLatestDialog();
		ListView choices = findList(setup.getWindow().getDecorView());
		// Each click toggles one choice. The test expects this to leave none checked.
		for (int i = 0; i < choices.getCount(); i++) {
			choices.performItemClick(null, i, i);
		}
		setup.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		host.settle();
		// The refusal names the first dictionary, which is kept on while the second is off.
		assertEquals("At least one dictionary stays on: " + Sys.d.dictResources.get(0).shortname, ShadowToast.getTextOfLatestToast());
		assertTrue(Sys.d.dictResources.get(0).enable);
		assertFalse(Sys.d.dictResources.get(1).enable);

		// eleven checked: refused until ten or fewer
		for (int i = 0; i < 9; i++) {
			// Nine more on top of the two installed gives eleven.
			DictInfo more = new DictInfo("x" + i);
			more.shortname = more.id;
			Sys.d.dictResources.add(more);
		}
		host.tap(dict.findViewById(R.id.ed_data_key1));
		setup = (AlertDialog) ShadowDialog.getLatestDialog();
		choices = findList(setup.getWindow().getDecorView());
		// Checking row 1 as well makes eleven, one over the limit.
		choices.performItemClick(null, 1, 1);
		setup.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		host.settle();
		assertTrue(host.screen(), host.screen().contains("Choose at most 10 dictionaries."));
		// The refused choice is not saved.
		assertFalse(Sys.d.dictResources.get(1).enable);

		// the font zoom holds on the next dictionary screen
		float size = content().getTextSize();
		host.tap(dict.findViewById(R.id.ed_font_increase));
		float zoomed = content().getTextSize();
		assertTrue(zoomed > size);
		Module.searchDict(host.top(), "伊甸");
		shown();
		// The bigger size holds after the screen loads another entry, within 0.01.
		assertEquals(zoomed, content().getTextSize(), 0.01f);
	}

	/**
	 * Depth-first search for the first ListView under v; null when there is none.
	 */
	private static ListView findList(View v) {
		if (v instanceof ListView) return (ListView) v;
		if (v instanceof android.view.ViewGroup) {
			android.view.ViewGroup g = (android.view.ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) {
				ListView found = findList(g.getChildAt(i));
				if (found != null) return found;
			}
		}
		return null;
	}
}
