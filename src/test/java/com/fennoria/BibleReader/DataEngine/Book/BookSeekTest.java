/*
 * Drives Bible search end to end through Host. It launches from the launcher, opens menu entry 5,
 * submits a term through SearchBox and reads the result list row by row. The first test checks the
 * hit count and order, the marking of hits, opening a hit in the reader, the search history and a
 * narrowed book range. The second damages the package index on disk and checks that the search
 * skips that book and goes on.
 */
package com.fennoria.BibleReader.DataEngine.Book;

import android.app.Activity;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.fennoria.BibleReader.AppRunner;
import com.fennoria.BibleReader.DataEngine.R;
import com.fennoria.BibleReader.DataEngine.SearchBox;
import com.fennoria.BibleReader.Host;
import com.fennoria.BibleReader.Launcher.Loader;
import com.fennoria.BibleReader.System.PathDefs;
import com.fennoria.BibleReader.eBible.FullReader;

import org.junit.Test;
import org.junit.runner.RunWith;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Bible search over the bundled Bible (Gen 1-2, John 1), from main menu entry 5. */
@RunWith(AppRunner.class)
public class BookSeekTest {
	private final Host host = new Host();

	private Activity searchScreen() {
		host.launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(host.app, Loader.class));
		return host.menu(5);
	}

	/**
	 * Clicks a row with a view the adapter builds, then settles the looper so whatever the click
	 * starts is on top before the next step.
	 */
	private void pick(Activity a, int row) {
		ListView list = a.findViewById(R.id.list);
		list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
		host.settle();
	}

	/** Reference line and text of each result row. */
	private static List<TextView[]> rows(Activity a) {
		// Each row view is built anew by the adapter rather than read from the shown list, so rows
		// scrolled out of sight count too.
		ListView list = a.findViewById(R.id.list);
		ListAdapter adapter = list.getAdapter();
		List<TextView[]> rows = new ArrayList<>();
		for (int i = 0; i < adapter.getCount(); i++) {
			android.view.View v = adapter.getView(i, null, list);
			rows.add(new TextView[] {v.findViewById(android.R.id.text1), v.findViewById(android.R.id.text2)});
		}
		return rows;
	}

	@Test
	public void searchesTheRangeBookByBookAndOpensAHit() throws Exception {
		Activity range = searchScreen();
		assertTrue(host.screen(), host.screen().contains("From\n  創世記\n  To\n  約翰福音\n"));
		host.tap(range.findViewById(R.id.ed_seek_key3));
		Activity found = SearchBox.submit(host, BookSeekController.class, "光");
		List<TextView[]> rows = rows(found);
		// Gen 1:3-5, 14-17 then John 1:4, 5, 7-9, 14; a verse with two hits is listed once, both marked
		assertEquals(13, rows.size());
		// 13 rows = 7 in Genesis + 6 in John, so index 7 is the first John row.
		assertEquals("創世記 chapter 1 verse 3", rows.get(0)[0].getText().toString());
		assertEquals("約翰福音 chapter 1 verse 4", rows.get(7)[0].getText().toString());
		// Row 1 is Gen 1:4, whose text holds the term twice: one row, two ForegroundColorSpans.
		Spanned gen14 = (Spanned) rows.get(1)[1].getText();
		assertEquals("神看光是好的，就把光暗分開了。", gen14.toString());
		ForegroundColorSpan[] marks = gen14.getSpans(0, gen14.length(), ForegroundColorSpan.class);
		assertEquals(2, marks.length);
		assertEquals("光", gen14.subSequence(gen14.getSpanStart(marks[0]), gen14.getSpanEnd(marks[0])).toString());

		pick(found, 1);
		assertTrue(host.top() instanceof FullReader);
		// The hit opens FullReader with the verse as intent data in book.chapter.verse form.
		assertEquals("Gen.1.4", host.top().getIntent().getDataString());
		host.back();
		// An empty prefix lists the whole history, which now holds the submitted term.
		assertTrue(SearchBox.suggest(host.app, BookSeekController.class, "").contains("光"));

		// the range narrowed to Gen..Gen in RangeSelector
		host.tap(found.findViewById(R.id.ed_seek_key1));
		pick(found, 2);
		pick(found, 1);
		host.tap(found.findViewById(R.id.ed_seek_key3));
		// With the range ending at Genesis only its 7 rows are left.
		assertEquals(7, rows(SearchBox.submit(host, BookSeekController.class, "光")).size());

		SearchBox.submit(host, BookSeekController.class, "xyzzy");
		// A term with no hit gives a dialog, not an empty list.
		assertTrue(host.screen(), host.screen().contains("dialog:\n  Search\n  No verse found."));
	}

	@Test
	public void aBookThatCannotBeReadIsPassedOver() throws Exception {
		searchScreen();
		// a damaged package: Genesis lost the row that bounds its text
		SQLiteDatabase index = SQLiteDatabase.openDatabase(new File(PathDefs.getBiblePath("cuv", false), "cuv.index").getPath(), null, SQLiteDatabase.OPEN_READWRITE);
		// Exactly one row must be deleted, which shows the bounding row was there to lose.
		assertEquals(1, index.delete("contents", "book=? and chapter=0", new String[] {"Gen"}));
		index.close();
		Activity found = SearchBox.submit(host, BookSeekController.class, "光");
		// 13 - 7 Genesis rows = 6, all from John, so row 0 is John 1:4.
		assertEquals(6, rows(found).size());
		assertEquals("約翰福音 chapter 1 verse 4", rows(found).get(0)[0].getText().toString());
	}
}
