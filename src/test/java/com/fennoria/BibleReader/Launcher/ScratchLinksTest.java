package com.fennoria.BibleReader.Launcher;

import android.content.Intent;
import android.net.Uri;

import com.fennoria.BibleReader.Host;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class ScratchLinksTest {
	@Rule public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void explore() throws Exception {
		StandInServer.start(tmp.newFolder("standin"));
		Host host = new Host();
		host.launch(new Intent(Intent.ACTION_MAIN).setClass(host.app, Loader.class));
		System.out.println("SCREEN1 " + host.screen());
		String uri = System.getProperty("uri", "chinesebible://account");
		host.launch(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)).setClass(host.app, SchemeLoader.class));
		System.out.println("SCREEN2 " + host.screen());
	}
}
