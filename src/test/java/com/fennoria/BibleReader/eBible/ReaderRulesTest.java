/*
 * Unit-level checks under the reader. Html.praseCommand turns cmd tags into their text and records
 * an ActionObject with the text's position. Html.fromHtml's entity handling, FunctionSwitches
 * parsing, SNDatabase and StudyNotes on bad or missing files, and SimpleBookSector's touch
 * listener on empty and full verses are also checked.
 */
package com.fennoria.BibleReader.eBible;

import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Typeface;

import com.fennoria.BibleReader.Common.DataType.ActionObject;
import com.fennoria.BibleReader.Common.DataType.VerseBundle;
import com.fennoria.BibleReader.Common.Tools.Html;
import com.fennoria.BibleReader.Fixture;
import com.fennoria.BibleReader.Host;
import com.fennoria.BibleReader.Launcher.Loader;
import com.fennoria.BibleReader.StudyNotes.SNDatabase;
import com.fennoria.BibleReader.StudyNotes.StudyNotes;
import com.fennoria.BibleReader.System.FunctionSwitches;
import com.fennoria.BibleReader.System.PathDefs;
import com.fennoria.BibleReader.System.Sys;
import com.fennoria.BibleReader.eBible.Display.SimpleBookSector;

import org.junit.Test;
import org.junit.runner.RunWith;
import com.fennoria.BibleReader.AppRunner;

import java.io.File;
import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The rules the reader's jobs rest on: popup command marks, switches, study notes files, empty verses. */
@RunWith(AppRunner.class)
public class ReaderRulesTest {

	@Test
	public void popupCommandsKnowWhereTheirTextIsAndAmpersandsNearTheEndAreKept() {
		ArrayList<ActionObject> marks = new ArrayList<>();
		// Each cmd tag is replaced by its text attribute and gets one ActionObject in marks, in
		// tag order.
		String shown = Html.praseCommand(new StringBuilder("<b>ab</b> <cmd text=\"Gen 1:1\" type=\"reader\" index=\"Gen.1.1\" src=\"bible\"/> · "
			+ "<cmd text=\"G746\" type=\"dict\" index=\"G746\" src=\"strongs\"/>"), marks);
		String plain = Html.fromHtml(shown).toString();
		// The recorded offset matches where the text sits after the HTML is rendered to plain
		// text.
		assertEquals(plain.indexOf("Gen 1:1"), marks.get(0).getFullOffset());
		// "Gen 1:1" is seven characters long.
		assertEquals(7, marks.get(0).getFullCount());
		assertEquals(plain.indexOf("G746"), marks.get(1).getFullOffset());
		// With first argument 2, a position two characters into G746 falls in the second mark,
		// while the position of Gen does not.
		assertTrue(marks.get(1).range(2, plain.indexOf("G746") + 2));
		assertFalse(marks.get(1).range(2, plain.indexOf("Gen")));

		// A bare ampersand is kept as written, and an unfinished entity at the end ("&l") is kept
		// rather than dropped.
		assertEquals("AT&T &", Html.fromHtml("AT&T &").toString());
		assertEquals("<a> &l", Html.fromHtml("&lt;a&gt; &l").toString());
	}

	@Test
	public void switchesListedAloneAreTheOnlyOnesOn() {
		// Only the switch named in the string is on.
		FunctionSwitches strongsOnly = new FunctionSwitches("strongs");
		assertFalse(strongsOnly.hasNotesPopup);
		assertTrue(strongsOnly.hasStrongPopup);
		assertEquals(1, strongsOnly.numberOfSwitchesAvailable());
		// Two names separated by a semicolon give two available switches.
		assertEquals(2, new FunctionSwitches("notes;ruby").numberOfSwitchesAvailable());
	}

	@Test
	public void studyNotesThatCannotBeReadAreNeitherKeptOpenNorCut() throws Exception {
		Host host = new Host();
		host.launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(host.app, Loader.class));
		SNDatabase db = SNDatabase.getInstance();
		// no folder, then an index without its names: each open fails, again and again
		assertFalse(db.open(host.app, "nosuch"));
		assertFalse(db.open(host.app, "nosuch"));
		File bad = new File(PathDefs.getStudyNotesPath("bad", true), "bad.index");
		// An index with an info table but none of the others the open needs.
		SQLiteDatabase.openOrCreateDatabase(bad, null).execSQL("create table info(type text, value text)");
		assertFalse(db.open(host.app, "bad"));
		// A failed open leaves no current study notes behind.
		assertNull(db.currentSNotes);
		assertFalse(db.open(host.app, "bad"));

		Fixture.install(host, "com.fennoria.inapp.snotes.cuvsn");
		assertTrue(db.open(host.app, "cuvsn"));
		StudyNotes notes = new StudyNotes(db);
		assertTrue(notes.read("Gen", 1));
		assertNotNull(notes.gets(1, 1));
		// Removes the notes data file after chapter 1 has been read.
		assertTrue(new File(PathDefs.getStudyNotesPath("cuvsn", false), "cuvsn.00.snotes").delete());
		assertFalse(notes.read("Gen", 2));
		// A failed read also clears what was read before, so Gen 1's note is no longer returned.
		assertNull(notes.gets(1, 1));
	}

	@Test
	public void emptyVersesTakeNoTouchesOnTheirSector() {
		Host host = new Host();
		// Sys must be set up before a sector can be built.
		Sys.init(host.app);
		SimpleBookSector empty = new SimpleBookSector(host.app, Typeface.DEFAULT, null, false);
		// A bundle holding no verse text.
		empty.setContent(new VerseBundle("cuv.Gen.1", 3));
		assertNull(shadowOf(empty.getView()).getOnTouchListener());
		SimpleBookSector full = new SimpleBookSector(host.app, Typeface.DEFAULT, null, false);
		// A bundle with verse text, whose sector does take touches.
		full.setContent(new VerseBundle("cuv.Gen.1", 3, 3, "text", null, false));
		assertNotNull(shadowOf(full.getView()).getOnTouchListener());
	}
}
