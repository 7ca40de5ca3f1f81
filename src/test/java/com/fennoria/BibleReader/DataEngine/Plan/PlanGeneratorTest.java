/*
 * Tests PlanGenerator's chapter table and the user plan it writes, plus DisplayText's plan text.
 * generate mounts external storage, sets up Sys, and creates user plan 1. It then generates on the
 * calling thread, closes, and reads each date and content row back from user01.plan with SQLite,
 * in date order. The progress callback keeps the percentage of its final call in last, so a
 * written plan leaves 100 and a refused range leaves 0. The month field is shared by every
 * generate call.
 */
package com.fennoria.BibleReader.DataEngine.Plan;

import android.app.Application;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.text.format.Time;

import com.fennoria.BibleReader.System.DisplayText;
import com.fennoria.BibleReader.System.PathDefs;
import com.fennoria.BibleReader.System.Sys;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The rules a user plan rests on: the chapter table, spreading chapters over days, refusals, the plan text. */
@RunWith(RobolectricTestRunner.class)
public class PlanGeneratorTest {
	/**
	 * Stays -1 until a callback reports done.
	 */
	private float last = -1;
	/**
	 * Time.set counts months from 0, so 0 is January; the clock-change test sets 2.
	 */
	private int month = 0;

	private List<String> generate(String from, int fromCh, String to, int toCh, int startDay, int stopDay) {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Application app = RuntimeEnvironment.getApplication();
		Sys.initIfNullContext(app);
		PlanGenerator g = new PlanGenerator(app, (percentage, done) -> { if (done) last = percentage; });
		// Plan number 1 is the one read back below as user01.plan.
		assertTrue(g.create(1, true));
		Time start = new Time(), stop = new Time();
		start.set(startDay, month, 2026);
		stop.set(stopDay, month, 2026);
		// MORE_FIRST_THEN_LESS gives earlier days the larger share: Gen 48 to Exod 2 is five
		// chapters over two days, so 3 then 2.
		g.generateInThread("cuv", from, to, fromCh, toCh, start, stop, PlanGenerator.MORE_FIRST_THEN_LESS);
		g.close();
		List<String> rows = new ArrayList<>();
		SQLiteDatabase db = SQLiteDatabase.openDatabase(PathDefs.getPlansPath("user", false) + "/user01.plan", null, SQLiteDatabase.OPEN_READONLY);
		try (Cursor c = db.rawQuery("select _date, content from plan order by _date", null)) {
			while (c.moveToNext()) rows.add(c.getString(0) + " " + c.getString(1));
		}
		db.close();
		return rows;
	}

	@Test
	public void chaptersSpreadOverTheDaysAcrossBooksAndBadRangesAreRefused() {
		int sum = 0;
		for (int n : PlanGenerator.chapters) sum += n;
		assertEquals(66, PlanGenerator.chapters.length);
		// 66 books and 1189 chapters in all, matching the Protestant canon.
		assertEquals(1189, sum);

		// Four chapters over two days split evenly, two a day, written as
		// <plan>Book.first-last;</plan>.
		assertEquals(List.of("2026-01-01 <plan>Jonah.1-2;</plan>", "2026-01-02 <plan>Jonah.3-4;</plan>"), generate("Jonah", 1, "Jonah", 4, 1, 2));
		assertEquals(100f, last, 0);
		assertEquals(List.of("2026-01-05 <plan>Gen.48-50;</plan>", "2026-01-06 <plan>Exod.1-2;</plan>"), generate("Gen", 48, "Exod", 2, 5, 6));

		assertEquals(List.of(), generate("Gen", 1, "Gen", 3, 3, 2));	// ends before it starts
		// A refused range writes no rows and reports 0 as its final percentage.
		assertEquals(0f, last, 0);
		assertEquals(List.of(), generate("Gen", 1, "Gen", 51, 1, 2));	// past the last chapter
		assertEquals(0f, last, 0);
		assertEquals(List.of(), generate("Exod", 1, "Gen", 3, 1, 2));	// books the wrong way round
		assertEquals(0f, last, 0);
	}

	@Test
	public void aRangeOverTheSpringClockChangeKeepsItsLastDay() {
		TimeZone zone = TimeZone.getDefault();
		TimeZone.setDefault(TimeZone.getTimeZone("Europe/London"));	// clocks go forward on 29 March 2026
		try {
			month = 2;
			// Three days must give three rows, one chapter each, with none lost on the shorter
			// day.
			assertEquals(List.of("2026-03-28 <plan>Jonah.1;</plan>", "2026-03-29 <plan>Jonah.2;</plan>", "2026-03-30 <plan>Jonah.3;</plan>"),
					generate("Jonah", 1, "Jonah", 3, 28, 30));
		} finally {
			TimeZone.setDefault(zone);
		}
	}

	@Test
	public void planTextListsEveryReadingOfADayAndEachBlockOnItsOwn() {
		Sys.initIfNullContext(RuntimeEnvironment.getApplication());
		String day = DisplayText.schedulePlan("cuv", "<plan>Gen.50;John.1-2;</plan>");
		// Each reading gets its own line, shown by its first chapter (John.1-2 shows as John 1);
		// the text from '~' on is not compared.
		assertEquals(DisplayText.bible("cuv.Gen.50", false) + "\n" + DisplayText.bible("cuv.John.1", false), day.substring(0, day.lastIndexOf('~')));

		String text = DisplayText.plan("cuv", "<plan>Gen.1;</plan>first<plan>John.1;</plan>second");
		// One <cmd element per plan block, so splitting on it gives one piece more than the number
		// of blocks.
		assertEquals(2, text.split("<cmd ").length - 1);
		// Each block's link comes before the text that follows it: Gen 1 before first, John 1
		// after it.
		assertTrue(text.indexOf("index=\"Gen.1.1\"") < text.indexOf("first"));
		assertTrue(text.indexOf("index=\"John.1.1\"") > text.indexOf("first"));
	}
}
