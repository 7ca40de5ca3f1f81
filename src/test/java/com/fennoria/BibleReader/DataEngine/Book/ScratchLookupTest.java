package com.fennoria.BibleReader.DataEngine.Book;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Intent;

import com.fennoria.BibleReader.Host;
import com.fennoria.BibleReader.Launcher.Loader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ScratchLookupTest {
	@Test
	public void explore() throws Exception {
		Host host = new Host();
		host.launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(host.app, Loader.class));
		System.out.println(host.screen());
		Activity a = host.menu(5);
		System.out.println(host.screen());
		host.launch(new Intent(Intent.ACTION_SEARCH).setClass(host.app, BookSeekController.class).putExtra(SearchManager.QUERY, "神"));
		System.out.println(host.screen());
		host.launch(new Intent(Intent.ACTION_SEARCH).setClass(host.app, BookSeekController.class).putExtra(SearchManager.QUERY, "xyzzy"));
		System.out.println(host.screen());
	}
}
