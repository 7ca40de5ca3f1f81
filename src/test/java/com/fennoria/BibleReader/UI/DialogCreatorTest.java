/*
 * Tests DialogCreator when it is reached from main menu entries and when it is launched directly
 * with no data. label() reads the menu text view tagged 1000 plus the entry number. locale() reads
 * the saved language, and handed() returns the newest intent that Host recorded as given to
 * another app.
 */
package com.fennoria.BibleReader.UI;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.widget.TextView;

import com.fennoria.BibleReader.Host;
import com.fennoria.BibleReader.Launcher.Loader;
import com.fennoria.BibleReader.Launcher.MainMenu;
import com.fennoria.BibleReader.Storage.InstallService;

import org.junit.Test;
import org.junit.runner.RunWith;
import com.fennoria.BibleReader.AppRunner;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** DialogCreator from the menu's language, donation, feedback, video, Facebook and bookstore entries, and as the download-interrupted prompt. */
@RunWith(AppRunner.class)
public class DialogCreatorTest {
	private final Host host = new Host();

	private Activity start() {
		return host.launch(new Intent(Intent.ACTION_MAIN).setClass(host.app, Loader.class));
	}

	private AlertDialog dialog() {
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	private String label(int entry) {
		// Menu entries carry the tag 1000 plus their entry number, so entry 0 is tag 1000.
		return ((TextView) host.top().getWindow().getDecorView().findViewWithTag(1000 + entry)).getText().toString();
	}

	private String locale() {
		// Null when no language has ever been chosen.
		return host.app.getSharedPreferences("locale", Context.MODE_PRIVATE).getString("Locale", null);
	}

	/** The intent the last tapped entry handed to another app. */
	private Intent handed() {
		// Newest recorded intent; fails if none was handed yet.
		return host.external.get(host.external.size() - 1);
	}

	@Test
	public void languageEntryOffersThreeLanguagesAndRestartsTheMenuInTheChosenOne() {
		start();
		assertTrue(host.menu(17) instanceof DialogCreator);
		AlertDialog languages = dialog();
		// Three languages are offered; item 2 is Simplified Chinese.
		assertEquals(3, languages.getListView().getCount());
		assertEquals("简体中文", languages.getListView().getAdapter().getItem(2).toString());
		shadowOf(languages).clickOnItem(2);
		// Choosing a language restarts the main menu; settle returns the new top screen.
		assertTrue(host.settle() instanceof MainMenu);
		assertEquals("圣经", label(0));
		assertEquals("zh_CN", locale());
	}

	@Test
	public void outsideEntriesHandTheirIntentToTheSystem() {
		start();
		host.menu(14);
		assertEquals("http://www.publisher.example/hk/donation/index.php?item=18", handed().getDataString());
		host.menu(21);
		assertEquals("https://www.publisher.example/hk/bookstore.php", handed().getDataString());
		host.menu(23);
		assertTrue(handed().getDataString().startsWith("http://www.facebook.com/"));
		host.menu(9);
		assertEquals("http://www.youtube.com/user/ExampleChannel", handed().getDataString());
		host.menu(15);
		Intent mail = handed();
		assertEquals(Intent.ACTION_SENDTO, mail.getAction());
		assertEquals("mailto:" + host.app.getString(R.string.ui_feedback_contact), mail.getDataString());
		String text = mail.getStringExtra(Intent.EXTRA_TEXT);
		// The mail body must name the device model and hold a "<n>MB(free)/<n>MB(total)" figure.
		// (?s) lets the pattern cross newlines.
		assertTrue(text, text.contains("Model: " + android.os.Build.MODEL) && text.matches("(?s).*\\d+MB\\(free\\)/\\d+MB\\(total\\).*"));
		// One intent for each of the five entries tapped: donation, bookstore, Facebook, video and
		// feedback mail.
		assertEquals(5, host.external.size());
		assertTrue(host.top() instanceof MainMenu);
	}

	@Test
	public void withoutDataItIsTheDownloadInterruptedPromptWhoseOkCancelsTheInstall() {
		// An intent with no data makes DialogCreator show the download-interrupted prompt; each
		// launch below uses a copy.
		Intent prompt = new Intent().setClass(host.app, DialogCreator.class);
		host.launch(new Intent(prompt));
		assertEquals(host.app.getString(R.string.ui_download_msg), shadowOf(dialog()).getMessage().toString());
		dialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		// Null means no activity is left on the stack after the prompt closes.
		assertNull(host.settle());
		// The negative button closes without starting InstallService; the positive button starts
		// it.
		assertFalse(host.services.containsKey(InstallService.class.getName()));

		host.launch(new Intent(prompt));
		dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertNull(host.settle());
		assertTrue(host.services.containsKey(InstallService.class.getName()));
	}

	@Test
	public void offlineWarnsFirstAndKeepingTheLanguageChangesNothing() {
		start();
		// A null active network makes the app treat itself as offline.
		shadowOf((ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		host.menu(14);
		assertEquals(host.app.getString(R.string.ui_no_nework_warning), shadowOf(dialog()).getMessage().toString());
		assertTrue(host.external.isEmpty());
		// Confirming the warning goes ahead and hands the intent over anyway.
		dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		host.settle();
		assertEquals(1, host.external.size());

		host.menu(17);
		dialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		host.settle();
		host.menu(17);
		// Picking the current language keeps the English labels and saves no locale.
		shadowOf(dialog()).clickOnItem(0);	// the language in use
		assertTrue(host.settle() instanceof MainMenu);
		assertEquals("Bible", label(0));
		assertNull(locale());
	}
}
