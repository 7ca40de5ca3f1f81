package com.fennoria.BibleReader.DataEngine.Plan;

import android.content.Intent;

import com.fennoria.BibleReader.Host;
import com.fennoria.BibleReader.Launcher.Loader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ScratchPlansTest {
	@Test
	public void explore() throws Exception {
		Host host = new Host();
		host.launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(host.app, Loader.class));
		System.out.println(host.screen());
		host.menu(4);
		System.out.println(host.screen());
		host.back();
		host.menu(3);
		System.out.println(host.screen());
	}
}
