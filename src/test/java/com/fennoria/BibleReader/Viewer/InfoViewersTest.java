/*
 * Tests the three info screens on menu entries 10 to 12. raw() reads a raw resource so the loaded
 * HTML can be compared to it exactly. assertImagesThere() checks that every img source resolves to
 * a file under the page's file base URL. The contact screen loads a URL instead, and a failed load
 * is checked to blank it until its toolbar key reloads.
 */
package com.fennoria.BibleReader.Viewer;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.webkit.WebView;

import com.fennoria.BibleReader.Host;
import com.fennoria.BibleReader.Launcher.Loader;
import com.fennoria.BibleReader.UI.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import com.fennoria.BibleReader.AppRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.io.InputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The screens "how to be a Christian" (menu entry 10), "our vision" (11) and "contact us" (12). */
@RunWith(AppRunner.class)
public class InfoViewersTest {
	private final Host host = new Host();

	private ShadowWebView page(Activity screen) {
		// All three screens show their content in the web view ui_bookview.
		return shadowOf((WebView) screen.findViewById(R.id.ui_bookview));
	}

	private String raw(int id) throws Exception {
		try (InputStream in = host.app.getResources().openRawResource(id)) {
			// The whole resource is decoded as UTF-8 so it can be compared with the loaded data
			// character for character.
			return new String(in.readAllBytes(), "UTF-8");
		}
	}

	/** Every image the shown HTML names is in the page's base folder. */
	private void assertImagesThere(ShadowWebView page) {
		ShadowWebView.LoadDataWithBaseURL shown = page.getLastLoadDataWithBaseURL();
		// Only double-quoted src attributes written right after "<img " are found.
		Matcher image = Pattern.compile("<img src=\"([^\"]+)\"").matcher(shown.data);
		int n = 0;
		for (; image.find(); n++) {
			assertTrue(image.group(1), new File(shown.baseUrl.substring("file://".length()), image.group(1)).isFile());
		}
		// Each page checked must name exactly four images.
		assertEquals(4, n);
	}

	@Test
	public void infoScreensShowTheirPagesAndContactUsReloadsOnItsKey() throws Exception {
		host.launch(new Intent(Intent.ACTION_MAIN).setClass(host.app, Loader.class));
		Activity faith = host.menu(10);
		assertTrue(faith instanceof BeChristainViewer);
		assertEquals(raw(R.raw.how_to_become_christian), page(faith).getLastLoadDataWithBaseURL().data);
		assertImagesThere(page(faith));
		host.back();

		Activity vision = host.menu(11);
		assertTrue(vision instanceof OurVisionViewer);
		assertEquals(raw(R.raw.our_vision), page(vision).getLastLoadDataWithBaseURL().data);
		host.back();

		Activity contact = host.menu(12);
		assertTrue(contact instanceof ContactUsViewer);
		WebView view = (WebView) contact.findViewById(R.id.ui_bookview);
		assertEquals("http://www.contact-site.example/go/contactus", page(contact).getLastLoadedUrl());
		// a failed load blanks the page; the key loads it again
		page(contact).getWebViewClient().onReceivedError(view, -2, "offline", "http://www.contact-site.example/go/contactus");
		assertEquals("about:blank", page(contact).getLastLoadedUrl());
		host.tap(contact.findViewById(R.id.ui_toolbar_rightkey));
		assertEquals("http://www.contact-site.example/go/contactus", page(contact).getLastLoadedUrl());
	}

	@Test
	public void simplifiedChineseShowsItsOwnPageAndImages() throws Exception {
		host.launch(new Intent(Intent.ACTION_MAIN).setClass(host.app, Loader.class));
		host.menu(17);
		// Item 2 of the language list switches the app to Simplified Chinese.
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(2);
		host.settle();
		Activity faith = host.menu(10);
		// The Simplified page names its own image files.
		assertTrue(page(faith).getLastLoadDataWithBaseURL().data.contains("Simpified_001.png"));
		assertImagesThere(page(faith));
	}
}
