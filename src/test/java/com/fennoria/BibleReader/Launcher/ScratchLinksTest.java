package com.fennoria.BibleReader.Launcher;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import com.fennoria.BibleReader.Host;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import standin.StandInServer;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ScratchLinksTest {
	@Rule public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void explore() throws Exception {
		StandInServer.start(tmp.newFolder("standin"));
		Host host = new Host();
		host.launch(new Intent(Intent.ACTION_MAIN).setClass(host.app, Loader.class));
		ImageView ad = host.top().findViewById(com.fennoria.BibleReader.UI.R.id.ui_promote_view);
		System.out.println("AD " + ad + " " + (ad == null ? "" : ad.getVisibility() + " " + ad.getDrawable()));
		Thread.sleep(1000);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
		Thread.sleep(1000);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
		System.out.println("AD " + ad + " " + (ad == null ? "" : ad.getVisibility() + " " + ad.getDrawable()));
		try {
			host.menu(17);
			System.out.println("ENTRY 17 " + host.screen());
			AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
			System.out.println("items " + d.getListView().getCount());
			shadowOf(d).clickOnItem(1);
			host.settle();
			System.out.println("AFTER LOCALE " + host.screen() + " " + host.app.getSharedPreferences("locale", 0).getAll());
		} catch (Throwable t) { t.printStackTrace(System.out); }
	}
}
