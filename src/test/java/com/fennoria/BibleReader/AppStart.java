package com.fennoria.BibleReader;

import android.app.Activity;
import android.app.LocalActivityManager;
import android.content.Intent;
import android.net.Uri;
import android.view.Window;
import android.widget.TabHost;

import com.fennoria.BibleReader.Launcher.Loader;
import com.fennoria.BibleReader.Launcher.SchemeLoader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

import java.io.File;

/**
 * The app's start (README): the stand-in servers up on loopback, then Loader from the launcher, or
 * SchemeLoader with -Duri=chinesebible://..., the looper run until the screen settles; prints the
 * screen and saves it as target/screen.png. Run by name only: mvn test -Dtest=AppStart
 * Tab screens (the store) run as on a device: the real TabHost, whose tab activities the host starts.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = {AppStart.RealTabHost.class, AppStart.RealTabSpec.class, AppStart.TabActivities.class})
public class AppStart {
	@Implements(TabHost.class)
	public static class RealTabHost extends ShadowViewGroup {
	}

	@Implements(TabHost.TabSpec.class)
	public static class RealTabSpec {
	}

	@Implements(LocalActivityManager.class)
	public static class TabActivities {
		@Implementation
		protected Window startActivity(String id, Intent intent) throws ClassNotFoundException {
			Class<? extends Activity> tab = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
			return Robolectric.buildActivity(tab, intent).create().start().postCreate(null).resume().get().getWindow();
		}
	}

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
