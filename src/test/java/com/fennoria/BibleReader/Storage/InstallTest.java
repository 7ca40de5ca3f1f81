/*
 * Robolectric tests of package install and delete, driven through the store screens or by calling
 * EZURLGet and Installer directly. download() points Robolectric's log stream at Hold before
 * tapping Download. Hold blocks the server's log call for the free KJV request until a test counts
 * down its latch, so the test can inspect the install notification while the transfer is held.
 * Results are checked through the notification manager, ConfigDatabase key status, files under
 * external storage and the Sys.d package lists. release() runs after every test: it opens the
 * latch so no server thread stays blocked, then restores the saved log stream.
 */
package com.fennoria.BibleReader.Storage;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import com.fennoria.BibleReader.AppRunner;
import com.fennoria.BibleReader.DataEngine.R;
import com.fennoria.BibleReader.DataEngine.UserRecord.ConfigDatabase;
import com.fennoria.BibleReader.Host;
import com.fennoria.BibleReader.Launcher.MainMenu;
import com.fennoria.BibleReader.Net.Https.EZURLGet;
import com.fennoria.BibleReader.Purchase.FreeUser;
import com.fennoria.BibleReader.System.BaseInfo;
import com.fennoria.BibleReader.System.PathDefs;
import com.fennoria.BibleReader.System.Sys;
import com.fennoria.BibleReader.UI.DialogCreator;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static com.fennoria.BibleReader.Purchase.StoreSteps.pick;
import static com.fennoria.BibleReader.Purchase.StoreSteps.store;
import static com.fennoria.BibleReader.Purchase.StoreSteps.tab;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Installing a free package from the store, cancelling it from the notification, refused for space, deleting an owned package. */
@RunWith(AppRunner.class)
public class InstallTest {
	/**
	 * Package name used for the store download, the key status and pending trial queries, the
	 * version map and the installed lists.
	 */
	private static final String KJV = "com.fennoria.inapp.bible.kjv";
	private final Host host = new Host();
	private final PrintStream log = ShadowLog.stream;
	/**
	 * The trailing ampersand keeps a package name that merely begins with KJV's name from matching
	 * the held request.
	 */
	private final Hold hold = new Hold("packageName=" + KJV + "&");

	/**
	 * Holds the content server's reply to the download of one package until released, as a slow
	 * network does: the stand-in logs each request before it answers.
	 */
	private static final class Hold extends PrintStream {
		/**
		 * A count of one means a single countDown opens the gate for the waiting call and for any
		 * later matching line, since an opened latch stays open.
		 */
		final CountDownLatch release = new CountDownLatch(1);
		private final String request;

		Hold(String request) {
			// Output is discarded; the stream exists only so println can see each logged line.
			super(OutputStream.nullOutputStream());
			this.request = request;
		}

		@Override
		public void println(String line) {
			// A line is held only if it has the server's log tag, a free-type query and this
			// package's marker. Every other line returns at once.
			if (line.startsWith("V/StandInServer") && line.contains("type=free&") && line.contains(request)) {
				try {
					// The 30 second limit stops a test that never releases from hanging the server
					// forever. An interrupt simply ends the wait.
					release.await(30, TimeUnit.SECONDS);
				} catch (InterruptedException e) {
				}
			}
		}
	}

	/**
	 * Also runs for tests that never called download. Counting down an already open latch does
	 * nothing.
	 */
	@After
	public void release() {
		hold.release.countDown();
		ShadowLog.stream = log;
	}

	/** The install service's notification on show, or null. */
	private Notification shown() {
		NotificationManager nm = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
		// Takes the first posted notification, so the check relies on the install service showing
		// at most one.
		return shadowOf(nm).getAllNotifications().isEmpty() ? null : shadowOf(nm).getAllNotifications().get(0);
	}

	private File kjvIndex() {
		return new File(host.app.getExternalFilesDir(null), "bibles/kjv/kjv.index");
	}

	/**
	 * Linear scan of the global resource list by package name. It returns on the first match.
	 */
	private static boolean listed(String pkg) {
		for (BaseInfo info : Sys.d.getGlobalResources()) {
			if (info.pkgname.equals(pkg)) return true;
		}
		return false;
	}

	/** Taps Download of the free King James Version, whose download the server then holds. */
	private void download() {
		// Must be in place before the tap, because the server logs the download request as soon as
		// the store starts it.
		ShadowLog.stream = hold;
		store(host);
		tab(host, R.string.ed_purchase_free_tab);
		pick(host, "King James Version", R.id.ed_buyer_download);
	}

	@Test
	public void freeInstallShowsProgressStoresKeyUnzipsAndRegisters() {
		download();
		Notification progress = shown();
		assertEquals("Downloading King James Version", progress.extras.getString(Notification.EXTRA_TEXT));
		// A maximum of 100 means the bar counts in percent.
		assertEquals(100, progress.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
		hold.release.countDown();
		// Polls at most 40 times and stops as soon as the install is reported in
		// freshInstalledPackages.
		for (int i = 0; i < 40 && !Sys.d.freshInstalledPackages.contains(KJV); i++) host.settle();
		host.settle();	// the store's lists, rebuilt once the install is reported

		assertNull(shown());
		assertEquals(ConfigDatabase.KeyStatus.EXIST, ConfigDatabase.getInstance().querySecretKeyStatus(KJV));
		assertTrue(kjvIndex().isFile());
		assertEquals(240101120000L, (long) Sys.d.pkgsVersion.get(KJV));
		host.back();
		tab(host, R.string.ed_purchase_bought_tab);
		assertTrue(host.screen().contains("King James Version\n  Status: Installed"));
		host.back();
		assertTrue(host.back() instanceof MainMenu);
		assertTrue(listed(KJV));
	}

	@Test
	public void cancelFromTheNotificationPromptStopsTheDownload() {
		download();
		// The notification's content intent opens DialogCreator's download-interrupted prompt.
		Intent prompt = shadowOf(shown().contentIntent).getSavedIntent();
		assertTrue(host.launch(prompt) instanceof DialogCreator);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(host.app.getString(R.string.ui_download_msg), shadowOf(dialog).getMessage().toString());
		host.tap(dialog.getButton(DialogInterface.BUTTON_POSITIVE));
		// If the cancel had not stopped the job, the held reply would now arrive and the index
		// file checked below would appear.
		hold.release.countDown();	// a download still running would now finish and unzip
		for (int i = 0; i < 3; i++) host.settle();

		assertTrue(host.top() instanceof FreeUser);
		assertNull(shown());
		assertTrue(shadowOf(host.services.get(InstallService.class.getName())).isStoppedBySelf());
		assertEquals(-1, ConfigDatabase.getInstance().queryPendingTrial(KJV));
		assertFalse(kjvIndex().exists());
	}

	@Test
	public void tooLittleFreeSpaceIsRefused() {
		// Registers 16,777,216 blocks with one free and one available block, far below what the
		// package needs.
		ShadowStatFs.registerStats(host.app.getExternalFilesDir(null), 1 << 24, 1, 1);	// 4 KB free
		store(host);
		tab(host, R.string.ed_purchase_free_tab);
		pick(host, "King James Version", R.id.ed_buyer_download);
		// Waits while a notification is still shown, up to 20 settles.
		for (int i = 0; i < 20 && shown() != null; i++) host.settle();

		assertEquals(host.app.getString(R.string.ed_install_package_not_enough_memory), ShadowToast.getTextOfLatestToast());
		assertFalse(kjvIndex().exists());
		assertFalse(Sys.d.freshInstalledPackages.contains(KJV));
	}

	@Test
	public void deletingAnOwnedPackageRemovesItFromDiskAndLists() {
		store(host);
		tab(host, R.string.ed_purchase_bought_tab);
		pick(host, "聖經地圖", R.id.ed_buyer_delete);
		host.tap(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE));
		// Polls until the latest dialog, the confirmation or whatever followed it, is no longer
		// showing.
		for (int i = 0; i < 20 && ShadowDialog.getLatestDialog().isShowing(); i++) host.settle();

		assertFalse(new File(host.app.getExternalFilesDir(null), "maps/bible_ntot").exists());
		assertTrue(Sys.d.mapsResources.isEmpty());
		assertFalse(host.screen().contains("聖經地圖"));
		// The other owned package stays listed after the deletion.
		assertTrue(host.screen().contains("和合本"));
	}

	@Test
	public void aTextReplyToADownloadLeavesTheFileAtItsTarget() throws Exception {
		PathDefs.setContext(host.app);
		// A file with known content already at the target, so the test can see whether the
		// download replaces it.
		File target = new File(PathDefs.getArchPath(), "kept.zip");
		Files.write(target.toPath(), "kept".getBytes());
		List<String> replies = new ArrayList<>();
		new EZURLGet(new EZURLGet.OnHttpsResponseListener() {
			public void onReceivedData(int code, Map<String, List<String>> headers, String file, long size, long total, boolean done) { }
			public void onReceivedString(int code, Map<String, List<String>> headers, String text) { replies.add(text); }
		}).download(host.server.baseUrl + "/androidBible/request.php", target.getPath());
		for (int i = 0; i < 20 && replies.isEmpty(); i++) host.settle();
		assertTrue(replies.get(0).endsWith("101 Wrong request"));
		assertEquals("kept", new String(Files.readAllBytes(target.toPath())));
		// No partial file is left beside the target either.
		assertFalse(new File(target.getPath() + ".part").exists());
	}

	@Test
	public void aBrokenArchiveEndsAsFailedNotFinished() throws Exception {
		PathDefs.setContext(host.app);
		File archive = new File(PathDefs.getArchPath(), "broken.zip");
		Files.write(archive.toPath(), "no zip".getBytes());
		List<Installer.InstallStatus> reports = new ArrayList<>();
		Installer installer = new Installer(host.app, (job, status, progress) -> reports.add(status));
		// Reports a finished transfer of the whole file (done true, size equal to total), which
		// starts unpacking a file that is not a zip.
		installer.onReceivedData(200, null, archive.getPath(), archive.length(), archive.length(), true);
		// Waits until two statuses are reported, at most 10 settles.
		for (int i = 0; i < 10 && reports.size() < 2; i++) host.settle();
		assertEquals(Arrays.asList(Installer.InstallStatus.INSTALLING, Installer.InstallStatus.FAILED), reports);
	}
}
