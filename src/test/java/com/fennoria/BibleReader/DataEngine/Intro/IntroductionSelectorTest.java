/*
 * Drives the introduction screens end to end through Host. start launches the launcher activity
 * and installs the three introduction packages. Tests then reach the lists through main menu
 * entries, and reach the viewer either through a list row or through a queued Module call. The
 * page helpers read the last HTML handed to the WebView through its Robolectric shadow. follow
 * taps a link by passing a URL straight to the page's WebViewClient, so every check works on what
 * the viewer loaded.
 */
package com.fennoria.BibleReader.DataEngine.Intro;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.webkit.WebView;
import android.widget.ListView;

import com.fennoria.BibleReader.AppRunner;
import com.fennoria.BibleReader.DataEngine.R;
import com.fennoria.BibleReader.Fixture;
import com.fennoria.BibleReader.Host;
import com.fennoria.BibleReader.Launcher.Loader;
import com.fennoria.BibleReader.System.BaseInfo;
import com.fennoria.BibleReader.System.Module;
import com.fennoria.BibleReader.System.Sys;
import com.fennoria.BibleReader.Viewer.IntroductionViewer;
import com.fennoria.BibleReader.eBible.FullReader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowWebView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Introductions, from main menu entries 18-20, over the cuvpeople, cuvintro and cuvmisc packages. */
@RunWith(AppRunner.class)
public class IntroductionSelectorTest {
	private final Host host = new Host();

	private void start() {
		host.launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(host.app, Loader.class));
		Fixture.install(host, "com.fennoria.inapp.peoples.cuvpeople", "com.fennoria.inapp.intro.cuvintro", "com.fennoria.inapp.misc.cuvmisc");
	}

	private WebView page() {
		return host.top().findViewById(com.fennoria.BibleReader.UI.R.id.ui_bookview);
	}

	private String html() {
		// Only loadDataWithBaseURL calls are recorded here. Before the first such load the result
		// is null and reading data throws.
		return shadowOf(page()).getLastLoadDataWithBaseURL().data;
	}

	/** Follows a link of the page as the web view hands it over when tapped: resolved against the page's base. */
	private Activity follow(String href) {
		ShadowWebView.LoadDataWithBaseURL shown = shadowOf(page()).getLastLoadDataWithBaseURL();
		// The link must appear in the current page exactly as href="..."; the whole page is the
		// failure message, so a miss shows what was loaded.
		assertTrue(html(), html().contains("href=\"" + href + "\""));
		// Builds the URL the web view would pass: base URL plus the href percent-encoded except
		// for slashes. For example, cuvmisc/title/四福音書 keeps its two slashes and has the title
		// encoded.
		shadowOf(page()).getWebViewClient().shouldOverrideUrlLoading(page(), shown.baseUrl + Uri.encode(href, "/"));
		return host.settle();
	}

	@Test
	public void listsEachKindAndOpensPagesWhoseLinksMoveAndGoBack() {
		start();
		// Each pair is the English label and the kind's title. The screen must show the label,
		// then the title and the translation name, each on its own line indented by two spaces.
		String[][] kinds = {{"Peoples", "聖經人物"}, {"Book introductions", "書卷簡介"}, {"Miscellaneous", "聖經雜錄"}};
		for (int i = 0; i < 3; i++) {
			// Menu entries 18, 19 and 20 open the three kinds in that order.
			host.menu(18 + i);
			assertTrue(host.screen(), host.screen().contains(kinds[i][0] + "\n  " + kinds[i][1] + "\n  和合本\n"));
			// Backs out of the first two only, so the loop ends on the third list, which the click
			// below uses.
			if (i < 2) host.back();
		}
		ListView list = host.top().findViewById(R.id.list);
		list.performItemClick(null, 0, 0);
		host.settle();
		assertTrue(host.top() instanceof IntroductionViewer);
		assertTrue(host.screen().contains("雜錄"));
		assertTrue(html(), html().contains(">摩西五經</a>") && html().contains(">四福音書</a>"));
		// made anew (a turn of the device) with no page behind it
		host.stack.peek().recreate();
		host.settle();
		// The recreated viewer must load the same index page again rather than come up empty.
		assertTrue(html(), html().contains(">四福音書</a>"));

		follow("cuvmisc/title/四福音書");
		assertTrue(html(), html().contains("馬太、馬可、路加、約翰四卷"));
		follow("cuvmisc/title/摩西五經");
		assertTrue(html(), html().contains("猶太人稱為「妥拉」"));
		// Each back returns one page: from the second title page to the first, then to the index,
		// so the viewer keeps its own history of pages.
		host.back();
		assertTrue(html(), html().contains("馬太、馬可、路加、約翰四卷"));
		host.back();
		assertTrue(html(), html().contains(">四福音書</a>"));

		follow("cuvmisc/title/四福音書");
		// A bible link leaves the viewer: FullReader opens with the verse reference as its intent
		// data.
		follow("cuvmisc/bible/John.1.1");
		assertTrue(host.top() instanceof FullReader);
		assertEquals("John.1.1", host.top().getIntent().getDataString());
	}

	@Test
	public void aRegisteredManagerShowsAChapterAndTheDatabaseKeepsItsPackages() {
		start();
		Activity menu = host.top();
		IntroManager manager = new IntroManager(menu);
		// The first peoples package is added before registering, so the registered manager carries
		// a database with it.
		assertTrue(manager.database.add(Sys.d.peoplesResources.get(0)));
		long id = manager.registerInstance();
		Module.callIntroduction(menu, id, "Gen", 2, BaseInfo.PEOPLES);
		// callIntroduction only queues the call; runQueue on the activity is what starts the
		// viewer.
		Module.runQueue(menu);
		host.settle();
		assertTrue(host.top() instanceof IntroductionViewer);
		assertTrue(html(), html().contains("神照著自己的形像所造的第一個人") && html().contains("神用亞當的肋骨所造的女人"));
		// After the viewer opens, the id no longer resolves, so a registration serves one call.
		assertNull(IntroManager.getRegisteredInstance(id));

		// opened again, the database keeps its packages; a title is found in any of them
		manager.database.open(menu);
		// Opening again keeps the one package added above rather than starting empty.
		assertEquals(1, manager.database.getInfos().size());
		// A null first argument searches every package, and COL_ID of the hit names the package
		// that holds the title.
		Cursor c = manager.database.get(null, "夏娃");
		assertTrue(c.moveToFirst());
		assertEquals("cuvpeople", c.getString(IntroDatabase.COL_ID));
		c.close();
	}
}
