package com.fennoria.BibleReader.Guard;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.fennoria.BibleReader.Common.Tools.SecretBox;
import com.fennoria.BibleReader.DataEngine.R;
import com.fennoria.BibleReader.DataEngine.UserRecord.ConfigDatabase;
import com.fennoria.BibleReader.AppRunner;
import com.fennoria.BibleReader.Host;
import com.fennoria.BibleReader.Launcher.Loader;
import com.fennoria.BibleReader.Launcher.MainMenu;
import com.fennoria.BibleReader.System.BaseInfo;
import com.fennoria.BibleReader.System.Sys;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** At start the bundled Bible and maps are installed and packages are checked. */
@RunWith(AppRunner.class)
public class VerifyManagerTest {
	private final Host host = new Host();
	/**
	 * Both the unpacking in installedBefore and the file assertions use this folder, so their
	 * relative paths must match where the installer puts packages.
	 */
	private final File files = host.app.getExternalFilesDir(null);

	/**
	 * Goes in through Loader as the launcher does, and returns whatever is on top once the screen
	 * settles, so a test can check that the start ended on MainMenu.
	 */
	private Activity start() {
		return host.launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(host.app, Loader.class));
	}

	/** A package of the content server as an earlier run left it: unpacked where the installer puts it, its key kept. */
	private void installedBefore(String id) throws IOException {
		File server = host.server.folder();
		Properties item = new Properties();
		try (Reader r = new InputStreamReader(new FileInputStream(new File(server, id + ".item")), StandardCharsets.UTF_8)) {
			item.load(r);
		}
		try (ZipInputStream zip = new ZipInputStream(new FileInputStream(new File(server, id + ".zip")))) {
			// Each entry is copied to the same relative path under the files folder. Files.copy
			// without options refuses an existing target, so each id can be set up only once per
			// test.
			for (ZipEntry e; (e = zip.getNextEntry()) != null; ) {
				File out = new File(files, e.getName());
				out.getParentFile().mkdirs();
				Files.copy(zip, out.toPath());
			}
		}
		// The app has not started yet, so the config database is opened here before the key is
		// stored.
		ConfigDatabase.getInstance().open(host.app);
		ConfigDatabase.getInstance().insertSecretKey(host.app, item.getProperty("package"), item.getProperty("key"));
	}

	/**
	 * Returns null when no resource has the id; the removal test relies on that null.
	 */
	private static BaseInfo listed(String id) {
		for (BaseInfo info : Sys.d.getGlobalResources()) {
			if (info.id.equals(id)) return info;
		}
		return null;
	}

	@Test
	public void firstStartInstallsTheBundledBibleAndMaps() {
		assertTrue(start() instanceof MainMenu);
		assertTrue(new File(files, "bibles/cuv/cuv.index").isFile());
		assertTrue(new File(files, "maps/bible_ntot/bible_ntot.maps").isFile());
		assertEquals("和合本", listed("cuv").fullname);
		assertEquals("聖經地圖", listed("bible_ntot").fullname);
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void unpaidKeysAreResetInvalidPackagesOfferedForRemovalMissingBundledReinstalled() throws IOException {
		installedBefore("kjv");			// free
		installedBefore("cuvpeople");	// free
		installedBefore("names");		// paid for once, not paid now
		start();
		AlertDialog offer = (AlertDialog) ShadowDialog.getLatestDialog();
		// The offer names only the paid package, by its full name appended to the invalid-package
		// text, so the free packages are not offered for removal; its positive button removes the
		// package.
		assertEquals(host.app.getString(R.string.ed_status_invalid_pkg) + "人名", shadowOf(offer).getMessage().toString());
		host.tap(offer.getButton(DialogInterface.BUTTON_POSITIVE));

		assertTrue(host.top() instanceof MainMenu);
		assertFalse(new File(files, "dicts/names").exists());
		assertEquals(null, listed("names"));
		ConfigDatabase keys = ConfigDatabase.getInstance();
		// A removed package has no kept key left at all, unlike the free ones below.
		assertEquals(ConfigDatabase.KeyStatus.NULL, keys.querySecretKeyStatus("com.fennoria.inapp.dict.names"));
		// Free packages lose their kept key and read on with the free key.
		assertEquals(ConfigDatabase.KeyStatus.RESET, keys.querySecretKeyStatus("com.fennoria.inapp.bible.kjv"));
		assertEquals(ConfigDatabase.KeyStatus.RESET, keys.querySecretKeyStatus("com.fennoria.inapp.peoples.cuvpeople"));
		assertTrue(listed("kjv").isValid());
		assertTrue(listed("cuvpeople").isValid());
		assertTrue(listed("cuv").isValid());
		assertTrue(listed("bible_ntot").isValid());
	}

	@Test
	public void exitInsteadOfRemovalLeavesThePackage() throws IOException {
		installedBefore("names");
		Activity menu = start();
		// The negative button quits instead: the menu finishes and the package's index stays on
		// disk.
		host.tap(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE));
		assertTrue(menu.isFinishing());
		assertTrue(new File(files, "dicts/names/names.index").isFile());
	}

	@Test
	public void anExpiredBundledBibleIsReplacedNotOffered() throws IOException {
		installedBefore("cuv");
		// Version 2000, signed as the publisher signs a free package of that version.
		SQLiteDatabase db = SQLiteDatabase.openDatabase(new File(files, "bibles/cuv/cuv.index").getPath(), null, SQLiteDatabase.OPEN_READWRITE);
		ContentValues old = new ContentValues();
		old.put("value", "200001010000");
		db.update("info", old, "type = ?", new String[] {"Version Code"});
		ArrayList<String> values = new ArrayList<>();
		try (Cursor c = db.rawQuery("select value from info where type != 'Signature'", null)) {
			while (c.moveToNext()) values.add(c.getString(0));
		}
		ContentValues signature = new ContentValues();
		signature.put("value", SecretBox.genInfoSignature(values, SecretBox.encryptStatment("200001010000cuv").substring(0, 32)));
		db.update("info", signature, "type = ?", new String[] {"Signature"});
		db.close();

		// Start replaces the outdated package with the bundled copy without showing any dialog;
		// the listed version is then the bundled one's.
		assertTrue(start() instanceof MainMenu);
		assertFalse(ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
		assertEquals(240101120000L, listed("cuv").version);
	}
}
