/*
 * Runs the launcher from Loader to MainMenu. It checks the menu's 24 labelled entries and three
 * flip pages, and the quit confirmation in both answers. It checks that old data under CBI on
 * external storage is copied into the app's own files and stamped, and that a failed copy shows a
 * reset dialog. It also checks that ExitService stops when storage is unmounted or the menu is
 * quit. `start` launches Loader as the home screen would, and `dialog` returns the most recent
 * dialog Robolectric recorded.
 */
package com.fennoria.BibleReader.Launcher;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.fennoria.BibleReader.Guard.ExitService;
import com.fennoria.BibleReader.Host;
import com.fennoria.BibleReader.UI.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import com.fennoria.BibleReader.AppRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Start and menu, migration of old /CBI data, storage watch at the menu's start. */
@RunWith(AppRunner.class)
public class StartTest {
	private final Host host = new Host();

	private Activity start() {
		// The LAUNCHER category with an explicit Loader class mirrors a tap on the app icon.
		return host.launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(host.app, Loader.class));
	}

	private AlertDialog dialog() {
		// Only the newest dialog is returned, so each check must follow the step that opened it.
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	@Test
	public void startsToMenuWithItsPagesAndAsksBeforeQuitting() {
		Activity menu = start();
		assertTrue(menu instanceof MainMenu);
		String[] labels = menu.getResources().getStringArray(R.array.ui_menu_labels);
		assertEquals(24, labels.length);
		for (int i = 0; i < 24; i++) {
			// Entry i is found by tag 1000 + i, so the store entry at index 8 has tag 1008.
			TextView entry = (TextView) menu.getWindow().getDecorView().findViewWithTag(1000 + i);
			assertEquals(labels[i], entry.getText().toString());
		}
		ViewFlipper flipper = (ViewFlipper) menu.findViewById(R.id.ui_flipper);
		// The menu's entries are spread over three pages.
		assertEquals(3, flipper.getChildCount());
		long t = SystemClock.uptimeMillis();
		// Down at x 300, move to 150, up at 20, all at y 200 within 100 ms: a leftward swipe that
		// should advance the flipper from page 0 to page 1.
		menu.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 300, 200, 0));
		menu.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 150, 200, 0));
		menu.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 20, 200, 0));
		// Lets the flip finish before the displayed child is read.
		host.settle();
		assertEquals(1, flipper.getDisplayedChild());

		host.back();
		AlertDialog quit = dialog();
		assertTrue(quit.isShowing());
		// Declining the quit dialog leaves the menu running, not finishing, and still on top.
		quit.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		host.settle();
		assertFalse(menu.isFinishing());
		assertTrue(host.top() instanceof MainMenu);
	}

	@Test
	public void oldDataIsCopiedAndStampedAfterPermission() throws Exception {
		// The old user folder with one file stands for data an earlier install left behind.
		File old = new File(Environment.getExternalStorageDirectory(), "CBI/user");
		old.mkdirs();
		Files.write(new File(old, "note.txt").toPath(), "kept".getBytes());
		Activity menu = start();
		assertTrue(menu instanceof MainMenu);
		File own = host.app.getExternalFilesDir(null);
		// The file arrives under user/ in the app's external files folder with its content
		// unchanged.
		assertEquals("kept", new String(Files.readAllBytes(new File(own, "user/note.txt").toPath())));
		// Two stamps are expected: .migrated in the old folder and .checked in the new user
		// folder.
		assertTrue(new File(old, ".migrated").exists());
		assertTrue(new File(own, "user/.checked").exists());
	}

	@Test
	public void oldDataWithoutAUserFolderIsStampedToo() throws Exception {
		File old = new File(Environment.getExternalStorageDirectory(), "CBI/bible");
		old.mkdirs();
		Files.write(new File(old, "cuv.index").toPath(), "kept".getBytes());
		assertTrue(start() instanceof MainMenu);
		// With no old user folder, the .migrated stamp still appears at CBI/user/.migrated.
		assertTrue(new File(old.getParentFile(), "user/.migrated").exists());
	}

	@Test
	public void failedCopyResetsAndStillReachesMenu() throws Exception {
		File old = new File(Environment.getExternalStorageDirectory(), "CBI");
		new File(old, "user").mkdirs();
		Files.write(new File(old, "user/note.txt").toPath(), "x".getBytes());
		File own = host.app.getExternalFilesDir(null);
		new File(own, "user/note.txt").mkdirs();	// a folder where the copy must put a file
		Activity loader = start();
		// Loader stays on top while the reset dialog waits for an answer.
		assertTrue(loader instanceof Loader);
		AlertDialog reset = dialog();
		assertEquals(host.app.getString(R.string.ui_migration_failed_and_reset), shadowOf(reset).getMessage().toString());
		// The reset removed the folder that blocked the copy.
		assertFalse(new File(own, "user/note.txt").exists());
		reset.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Accepting the reset carries the start on to the menu.
		assertTrue(host.settle() instanceof MainMenu);
	}

	@Test
	public void unmountedStorageStopsAtTheMenuWithExitServiceToast() {
		// Storage reported as unmounted before the start.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		Activity menu = start();
		assertTrue(menu instanceof MainMenu);
		assertEquals(host.app.getString(R.string.ed_status_sdcard_abnormal), shadowOf(dialog()).getMessage().toString());
		assertEquals(host.app.getString(R.string.ed_status_abnormal_exit), ShadowToast.getTextOfLatestToast());
		// The service stopped itself after the abnormal exit message.
		assertTrue(shadowOf(host.services.get(ExitService.class.getName())).isStoppedBySelf());
	}

	@Test
	public void quittingTheMenuTellsExitServiceToStop() {
		Activity menu = start();
		assertNotNull(host.services.get(ExitService.class.getName()));
		host.back();
		dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		host.settle();
		assertTrue(menu.isFinishing());
		// Six seconds pass on the main looper before the check, so a stop ExitService posts for
		// later is also seen.
		shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(6));
		assertTrue(shadowOf(host.services.get(ExitService.class.getName())).isStoppedBySelf());
	}
}
