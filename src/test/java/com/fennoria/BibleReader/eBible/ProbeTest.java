package com.fennoria.BibleReader.eBible;

import android.app.Activity;
import android.content.Intent;

import com.fennoria.BibleReader.Host;
import com.fennoria.BibleReader.Launcher.Loader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ProbeTest {
	@Test
	public void probe() throws Exception {
		Host host = new Host();
		host.launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(host.app, Loader.class));
		System.out.println(host.screen());
		host.menu(0);
		System.out.println(host.screen());
		host.savePng(new File("/tmp/reader-probe.png"));
	}
}
