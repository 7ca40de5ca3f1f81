/*
 * Writes one chapter encrypted with the key Sys.d.secret gives for a book package, then loads it
 * into a BookWebView. Loading BLANK_PAGE afterwards must show that chapter's HTML again.
 */
package com.fennoria.BibleReader.WebBook;

import android.app.Activity;

import com.fennoria.BibleReader.AppRunner;
import com.fennoria.BibleReader.Common.Tools.XZipConnector;
import com.fennoria.BibleReader.System.Sys;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** BookWebView: one encrypted chapter page at a time. */
@RunWith(AppRunner.class)
public class BookWebViewTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void theBlankPageShowsTheLastChapterAgain() throws Exception {
		Activity activity = Robolectric.setupActivity(Activity.class);
		// Sys must be set up before Sys.d.secret can supply a key.
		Sys.init(activity);
		File chapter = new File(folder.getRoot(), "c1.xhtml.zip.encrypted");
		// The file is named the chapter plus ".zip.encrypted", which loadChapter("c1.xhtml") must
		// find under the base URL.
		XZipConnector.saveStringWithZippedEncryption(chapter.getPath(), "<p>one</p>", Sys.d.secret("com.fennoria.inapp.epub.test_book"));
		BookWebView view = new BookWebView(activity, null);
		view.setBaseURL(folder.getRoot().getPath());
		view.loadChapter("c1.xhtml");
		// The blank page brings back the last chapter loaded, not an empty page.
		view.loadChapter(view.BLANK_PAGE);
		assertEquals("<p>one</p>", shadowOf(view).getLastLoadDataWithBaseURL().data);
	}
}
