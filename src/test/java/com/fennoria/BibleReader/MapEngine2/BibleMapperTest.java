/*
 * Opens BibleMapper from signed map links and from the reader's selection bar, then reads its
 * GoogleMap. It checks the markers, river polylines and camera, the place list with its dictionary
 * button, and KML from the maps site. It also covers a chapter with no map, a missing file, a maps
 * package with the tail remover enabled, and no package at all. `follow` signs and launches a
 * link, and `focused` gives the top screen window focus and returns it. `map` fetches the map
 * through getMapAsync, and `titles` collects marker titles in order.
 */
package com.fennoria.BibleReader.MapEngine2;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.widget.ListView;

import com.fennoria.BibleReader.Common.Tools.SecretBox;
import com.fennoria.BibleReader.DataEngine.Dictionary.DictController;
import com.fennoria.BibleReader.Fixture;
import com.fennoria.BibleReader.Host;
import com.fennoria.BibleReader.Launcher.Loader;
import com.fennoria.BibleReader.Launcher.SchemeLoader;
import com.fennoria.BibleReader.MapEngine.R;
import com.fennoria.BibleReader.System.PathDefs;
import com.fennoria.BibleReader.System.Sys;
import com.google.android.libraries.maps.GoogleMap;
import com.google.android.libraries.maps.SupportMapFragment;
import com.google.android.libraries.maps.model.CameraPosition;
import com.google.android.libraries.maps.model.Marker;
import com.google.android.libraries.maps.model.PolylineOptions;

import org.junit.Test;
import org.junit.runner.RunWith;
import com.fennoria.BibleReader.AppRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** The map screen: a chapter's bundled map, KML from the maps site, the place list. */
@RunWith(AppRunner.class)
public class BibleMapperTest {
	private final Host host = new Host();

	private void start() {
		host.launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(host.app, Loader.class));
	}

	/** Follows a signed chinesebible:// link. */
	private void follow(String link, String path) {
		// Signed over the raw host and path; the path is put into the URI without encoding, which
		// holds for the ASCII paths these tests pass.
		String sig = SecretBox.genInfoSignature(new ArrayList<>(Arrays.asList(link, path)), "chinesebible");
		host.launch(new Intent(Intent.ACTION_VIEW, Uri.parse("chinesebible://" + link + path + "?sig=" + sig)).setClass(host.app, SchemeLoader.class));
	}

	/** The map screen on top gets window focus, as on a device. */
	private BibleMapper focused() {
		// Focus is delivered to the top activity's controller and then settled, so whatever the
		// focus change starts has run before the screen is returned.
		host.stack.peek().windowFocusChanged(true);
		host.settle();
		return (BibleMapper) host.top();
	}

	private BibleMapper open(String path) {
		follow("map", path);
		return focused();
	}

	private GoogleMap map(BibleMapper mapper) {
		// A one-element array lets the callback store the map, since a lambda may only capture
		// effectively final locals.
		GoogleMap[] map = new GoogleMap[1];
		((SupportMapFragment) mapper.getSupportFragmentManager().findFragmentById(R.id.map)).getMapAsync(m -> map[0] = m);
		// Settling runs the callback; if the map is never delivered, null is returned.
		host.settle();
		return map[0];
	}

	private static Set<String> titles(GoogleMap map) {
		// A LinkedHashSet keeps the markers' order and counts a repeated title once.
		Set<String> titles = new LinkedHashSet<>();
		for (Marker m : map.getMarkers()) titles.add(m.getTitle());
		return titles;
	}

	@Test
	public void chapterMapFromReaderSelectionAndLink() {
		start();
		Fixture.install(host, "com.fennoria.inapp.dict.bdict");
		Sys.d.refreshResources();	// as the store does on leaving it
		follow("bible", "/cuv/Gen.2.1");
		Activity reader = host.top();
		// Opens the selection bar, then its map button, for the reader at Genesis 2.
		host.tap(reader.findViewById(com.fennoria.BibleReader.eBible.R.id.eb_selection_button));
		host.tap(reader.findViewById(com.fennoria.BibleReader.eBible.R.id.eb_map));
		BibleMapper mapper = focused();
		GoogleMap map = map(mapper);
		assertEquals(Arrays.asList("伊甸", "亞述", "希底結", "伯拉河"), new ArrayList<>(titles(map)));
		assertEquals(5, map.getPolylines().size());	// two rivers: 2 + 3 segments, each with its arrow
		for (PolylineOptions line : map.getPolylines()) assertNotNull(line.getStartCap());
		CameraPosition camera = map.getCameraPosition();
		// The zoom lies within (3, 8], the range allowed for a chapter's map.
		assertTrue(camera.zoom > 3 && camera.zoom <= 8);
		assertEquals(34.05, camera.target.latitude, 0.01);	// the middle of the places
		assertEquals(42.715, camera.target.longitude, 0.01);

		// Opens the list of places shown on the map.
		host.tap(mapper.findViewById(R.id.em_popup_button));
		ListView list = (ListView) mapper.findViewById(R.id.ui_popup_list);
		assertEquals(4, list.getCount());
		// Picking row 1 (亞述) moves the camera onto that place.
		list.performItemClick(list.getChildAt(1), 1, 1);
		host.settle();
		assertEquals(36.36, map.getCameraPosition().target.latitude, 1e-6);	// 亞述
		// The button on row 0 opens the dictionary at the word 伊甸.
		host.tap(list.getChildAt(0).findViewById(R.id.ui_map_button));
		assertTrue(host.top() instanceof DictController);
		assertEquals("伊甸", host.top().getIntent().getDataString());

		// A link opens another mapper; John 1 of the bundled package includes 伯賽大.
		assertTrue(titles(map(open("/bible_ntot/John/1"))).contains("伯賽大"));
	}

	@Test
	public void siteKmlChapterWithoutMapAndMissingFile() {
		start();
		// The site's jerusalem.kml gives two towns and a route between them.
		GoogleMap site = map(open("/site/jerusalem.kml"));
		assertEquals(Arrays.asList("耶路撒冷", "伯利恆", "從伯利恆到耶路撒冷"), new ArrayList<>(titles(site)));
		assertEquals(8f, site.getCameraPosition().zoom, 0);	// two towns close together: capped at 8
		// a chapter with no map shows the default place
		assertEquals(Arrays.asList("耶路撒冷", "Jerusalem"), new ArrayList<>(titles(map(open("/bible_ntot/Gen/1")))));

		// A site file that does not exist shows the no-data message.
		BibleMapper missing = open("/site/none.kml");
		assertTrue(host.screen().contains(missing.getString(R.string.em_no_data_from_network)));
		host.stack.peek().saveInstanceState(new Bundle());	// e.g. the screen turns off before any map came
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		host.settle();
		// Confirming the dialog closes the screen, even after its state was saved.
		assertTrue(missing.isDestroyed());
	}

	@Test
	public void tailRemoverHoldsOnlyForItsPackageAndNoPackageLeavesKeysSafe() throws Exception {
		start();
		// a second maps package: the bundled one with the tail remover turned on
		File tail = new File(PathDefs.getMapsPath("tailmaps", true), "tailmaps.maps");
		// Copies the bundled package under a new name, so the only difference is the info row
		// added next.
		Files.copy(new File(PathDefs.getMapsPath("bible_ntot", false), "bible_ntot.maps").toPath(), tail.toPath());
		SQLiteDatabase db = SQLiteDatabase.openDatabase(tail.getPath(), null, SQLiteDatabase.OPEN_READWRITE);
		ContentValues row = new ContentValues();
		// An info row of type "Tail Symbol Remover" set to "enable" turns the remover on for this
		// package.
		row.put("type", "Tail Symbol Remover");
		row.put("value", "enable");
		db.insert("info", null, row);
		db.close();
		// The current package is kept so it can be restored whatever happens below.
		String bundled = Sys.d.mapper.current;
		try {
			Sys.d.mapper.current = "tailmaps";
			assertEquals(Collections.singleton(""), titles(map(open("/bible_ntot/Gen/2"))));	// no name ends in a letter or digit
			Sys.d.mapper.current = bundled;
			// Back on the bundled package the same chapter keeps its full names, so the remover
			// applies only to the package that enables it.
			assertEquals("伊甸", titles(map(open("/bible_ntot/Gen/2"))).iterator().next());

			Sys.d.mapper.current = "nomaps";	// no package: no map, and the keys and a save still work
			BibleMapper none = open("/bible_ntot/Gen/2");
			assertTrue(titles(map(none)).isEmpty());
			// The menu key must not fail on a screen that has no map.
			none.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
			host.stack.peek().saveInstanceState(new Bundle());
		} finally {
			// Restores the package even when an assertion above fails.
			Sys.d.mapper.current = bundled;
		}
	}
}
