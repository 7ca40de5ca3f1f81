package com.fennoria.BibleReader.DataEngine.Book;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.fennoria.BibleReader.DataEngine.R;
import com.fennoria.BibleReader.Fixture;
import com.fennoria.BibleReader.Host;
import com.fennoria.BibleReader.Launcher.Loader;
import com.fennoria.BibleReader.DataEngine.Dictionary.DictController;
import com.fennoria.BibleReader.System.Module;
import com.fennoria.BibleReader.System.Sys;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ScratchLookupTest {
	@Test
	public void explore() throws Exception {
		org.robolectric.shadows.ShadowLog.stream = System.out;
		Host host = new Host();
		host.launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(host.app, Loader.class));
		Fixture.install(host, "com.fennoria.dict.bdict", "com.fennoria.dict.strongs", "com.fennoria.peoples.cuvpeople", "com.fennoria.intro.cuvintro", "com.fennoria.misc.cuvmisc");
		System.out.println(host.screen());
		Activity a = host.menu(2);
		System.out.println(host.screen());
		for (int i = 0; i < 30; i++) { Thread.sleep(100); host.settle(); }
		System.out.println(host.screen());
		host.launch(new Intent(Intent.ACTION_SEARCH).setClass(host.app, DictController.class).putExtra(SearchManager.QUERY, "H"));
		System.out.println(host.screen());
		Module.searchDict(host.top(), "伊甸"); host.settle();
		System.out.println(host.screen());
		Module.searchDict(host.top(), "xyzzy"); host.settle();
		System.out.println(host.screen());
		host.back(); host.back();
		System.out.println(host.screen());
		Activity p = host.menu(18);
		System.out.println(host.screen());
		ListView list = p.findViewById(R.id.list);
		list.performItemClick(list.getChildAt(0), 0, 0); host.settle();
		System.out.println(host.screen());
	}
}
