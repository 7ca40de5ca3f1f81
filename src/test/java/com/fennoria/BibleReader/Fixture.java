package com.fennoria.BibleReader;

import com.fennoria.BibleReader.DataEngine.UserRecord.ConfigDatabase;
import com.fennoria.BibleReader.Storage.ActiveList;
import com.fennoria.BibleReader.Storage.ListBundle;
import com.fennoria.BibleReader.System.Module;
import com.fennoria.BibleReader.System.Sys;

import java.io.File;
import java.io.IOException;

import standin.StandInServer;

import static org.junit.Assert.assertTrue;

/** What the tests share: the stand-in servers on loopback, and packages installed from them. */
public final class Fixture {
	/** Starts the stand-ins once for the JVM (one folder, so the app's settings keep pointing at it). */
	public static StandInServer server() {
		try {
			return StandInServer.start(new File(System.getProperty("build.dir", "target"), "standin-" + ProcessHandle.current().pid()));
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Installs free packages (e.g. "com.fennoria.inapp.bible.kjv") of the server's list (fetched at the
	 * menu's start) through the app's own install service, as the store's download key does
	 * (FreeUser.installPackage), and waits until each is registered.
	 */
	public static void install(Host host, String... packageNames) {
		for (int round = 0; round < 20 && ActiveList.getInstance().getFreeListBundles().isEmpty(); round++) {
			host.settle();	// the server's list, asked for at the menu's start
		}
		for (String name : packageNames) {
			for (ListBundle bundle : ActiveList.getInstance().getFreeListBundles()) {
				if (bundle.pkg.equals(name)) {
					bundle.type = "free";
					ConfigDatabase.getInstance().addPending(bundle.pkg, bundle);
					Module.install(host.top(), name);
				}
			}
		}
		for (int round = 0; round < 60 && !installed(packageNames); round++) {
			host.settle();
		}
		assertTrue("installed", installed(packageNames));
		Sys.d.refreshResources();	// as leaving the store does
	}

	private static boolean installed(String... packageNames) {
		synchronized (Sys.d.freshInstalledPackages) {
			for (String name : packageNames) {
				if (!Sys.d.freshInstalledPackages.contains(name)) return false;
			}
		}
		return true;
	}
}
