package com.fennoria.BibleReader;

import android.content.Intent;
import android.net.Uri;

import com.fennoria.BibleReader.Launcher.Loader;
import com.fennoria.BibleReader.Launcher.SchemeLoader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/**
 * The app's start (README): the stand-in servers up on loopback, then Loader from the launcher, or
 * SchemeLoader with -Duri=chinesebible://..., the looper run until the screen settles; prints the
 * screen and saves it as target/screen.png. Run by name only: mvn test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
	@Test
	public void start() throws Exception {
		Host host = new Host();
		String uri = System.getProperty("uri", "");
		Intent intent = uri.isEmpty() ? new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(host.app, Loader.class)
			: new Intent(Intent.ACTION_VIEW, Uri.parse(uri)).setClass(host.app, SchemeLoader.class);
		host.launch(intent);
		System.out.println(host.screen());
		host.savePng(new File("target/screen.png"));
	}
}
