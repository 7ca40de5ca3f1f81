package com.fennoria.BibleReader.Launcher;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.fennoria.BibleReader.Common.Tools.SecretBox;
import com.fennoria.BibleReader.DataEngine.Cloud.AccountOperateController;
import com.fennoria.BibleReader.DataEngine.Dictionary.DictController;
import com.fennoria.BibleReader.DataEngine.Plan.PlanController;
import com.fennoria.BibleReader.Fixture;
import com.fennoria.BibleReader.Host;
import com.fennoria.BibleReader.MapEngine2.BibleMapper;
import com.fennoria.BibleReader.Purchase.BuyerHome;
import com.fennoria.BibleReader.System.BaseInfo;
import com.fennoria.BibleReader.System.Module;
import com.fennoria.BibleReader.Viewer.IntroductionViewer;
import com.fennoria.BibleReader.eBible.FullReader;

import org.junit.Test;
import org.junit.runner.RunWith;
import com.fennoria.BibleReader.AppRunner;

import java.util.ArrayList;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Links of the chinesebible:// scheme through SchemeLoader to the menu, signed as the widgets sign them. */
@RunWith(AppRunner.class)
public class MainSchemeTest {
	/**
	 * The Host holds the activity stack that every helper below launches into, backs out of and
	 * inspects.
	 */
	private final Host host = new Host();

	/** A link to host and path with the signature the widgets give it (TodayBible, TodayPlan). */
	private static String signed(String host, String path) {
		// The signature covers the raw host and path, while the URI carries the path
		// percent-encoded except for "/", ":" and ".". So "/cuv:kjv/Gen.1.1" keeps its shape, and
		// the characters of "/bdict/伯利恆" are escaped in the link but signed as written.
		return "chinesebible://" + host + Uri.encode(path, "/:.") + "?sig="
				+ SecretBox.genInfoSignature(new ArrayList<String>(Arrays.asList(host, path)), "chinesebible");
	}

	private Activity open(String link) {
		// The explicit class sends the VIEW intent straight to SchemeLoader instead of resolving
		// it through intent filters.
		return host.launch(new Intent(Intent.ACTION_VIEW, Uri.parse(link)).setClass(host.app, SchemeLoader.class));
	}

	/** Opens link and returns the screen it led to, then goes back to the menu. */
	private Activity follow(String link) {
		// The screen is kept before backing out, so its intent can still be checked after it has
		// been left.
		Activity screen = open(link);
		while (!(host.top() instanceof MainMenu)) host.back();
		return screen;
	}

	@Test
	public void storeAndAccountOpenAtOnceAndOtherLinksOnlyWithTheirSignature() {
		// A MAIN intent with no data goes from SchemeLoader straight to the menu.
		assertTrue(host.launch(new Intent(Intent.ACTION_MAIN).setClass(host.app, SchemeLoader.class)) instanceof MainMenu);
		assertTrue(follow("chinesebible://account") instanceof AccountOperateController);
		assertTrue(follow("chinesebible://store") instanceof BuyerHome);
		assertTrue(follow("chinesebible:") instanceof MainMenu);	// a link without a host

		// Signed over host "bible" and path "/cuv/John.1.1"; the two lines that follow alter this
		// link so that it no longer matches its signature.
		String bible = signed("bible", "/cuv/John.1.1");
		// Changing the path to Gen while keeping John's signature makes the check fail, so the
		// menu stays.
		assertTrue(follow(bible.replace("John", "Gen")) instanceof MainMenu);
		// Cutting at '?' drops the sig parameter, so the link is unsigned.
		assertTrue(follow(bible.substring(0, bible.indexOf('?'))) instanceof MainMenu);
		Activity reader = follow(bible);
		assertTrue(reader instanceof FullReader);
		// The translation before the reference goes to TRANS1, and the intent's data holds only
		// "John.1.1".
		assertEquals("cuv", reader.getIntent().getStringExtra(Module.TRANS1));
		assertEquals("John.1.1", reader.getIntent().getDataString());
	}

	@Test
	public void everySignedKindOpensItsScreen() {
		// The app is started through Loader before the packages are installed.
		host.launch(new Intent(Intent.ACTION_MAIN).setClass(host.app, Loader.class));
		// Installs a package for each kind linked below: a second translation, a plan, a
		// dictionary and the three introduction kinds.
		Fixture.install(host, "com.fennoria.inapp.bible.kjv", "com.fennoria.inapp.plan.bibleyear", "com.fennoria.inapp.dict.bdict",
				"com.fennoria.inapp.intro.cuvintro", "com.fennoria.inapp.misc.cuvmisc", "com.fennoria.inapp.peoples.cuvpeople");

		// In "cuv:kjv" the translation after the colon goes to TRANS2.
		Activity reader = follow(signed("bible", "/cuv:kjv/Gen.1.1"));
		assertEquals("kjv", reader.getIntent().getStringExtra(Module.TRANS2));
		Activity plan = follow(signed("plan", "/bibleyear/0102"));
		assertTrue(plan instanceof PlanController);
		assertEquals("0102", plan.getIntent().getStringExtra(PlanController.PLAN_KEY));
		Activity dict = follow(signed("dict", "/bdict/伯利恆"));
		assertTrue(dict instanceof DictController);
		assertEquals("伯利恆", dict.getIntent().getDataString());
		assertEquals("bdict", dict.getIntent().getStringExtra(Module.DICT));
		// A dictionary link that carries only the word still opens the dictionary with that word
		// as data.
		assertEquals("伯利恆", follow(signed("dict", "/伯利恆")).getIntent().getDataString());
		Activity map = follow(signed("map", "/bible_ntot/Gen/12"));
		assertTrue(map instanceof BibleMapper);
		// The path segments are joined with dots: "/bible_ntot/Gen/12" becomes
		// "bible_ntot.Gen.12".
		assertEquals("bible_ntot.Gen.12", map.getIntent().getDataString());
		// A "site" path becomes the reader.maps.site property followed by the rest of the path.
		assertEquals(System.getProperty("reader.maps.site") + "/jerusalem.kml", follow(signed("map", "/site/jerusalem.kml")).getIntent().getDataString());
		// Each row holds the link's host, the installed introduction package and the intro type
		// the viewer must receive.
		String[][] intros = { { "intro", "cuvintro", BaseInfo.BOOKS_INTRO }, { "misc", "cuvmisc", BaseInfo.MISC }, { "peoples", "cuvpeople", BaseInfo.PEOPLES } };
		for (String[] kind : intros) {
			Activity intro = follow(signed(kind[0], "/" + kind[1] + "/Gen/1"));
			assertTrue(kind[0], intro instanceof IntroductionViewer);
			assertEquals(kind[2], intro.getIntent().getStringExtra(Module.INTRO_TYPE));
			assertEquals(kind[1], intro.getIntent().getStringExtra(Module.INTRO));
		}
		// malformed paths do nothing: a reference without its translation, an introduction without its number
		assertTrue(follow(signed("bible", "/Gen.1.1")) instanceof MainMenu);
		assertTrue(follow(signed("intro", "/cuvintro/Gen")) instanceof MainMenu);
	}
}
