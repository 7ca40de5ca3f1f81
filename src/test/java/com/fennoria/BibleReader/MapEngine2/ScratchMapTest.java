package com.fennoria.BibleReader.MapEngine2;

import android.content.Intent;
import android.net.Uri;

import com.fennoria.BibleReader.Common.Tools.SecretBox;
import com.fennoria.BibleReader.Host;
import com.fennoria.BibleReader.Launcher.Loader;
import com.fennoria.BibleReader.Launcher.SchemeLoader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class ScratchMapTest {
	@Test
	public void scratch() throws Exception {
		StandInServer.start(new File("/tmp/mapaudio-standin"));
		Host host = new Host();
		host.launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(host.app, Loader.class));
		System.out.println(host.screen());
		String path = "/bible_ntot/Gen/2";
		String sig = SecretBox.genInfoSignature(new ArrayList<>(Arrays.asList("map", path)), "chinesebible");
		host.launch(new Intent(Intent.ACTION_VIEW, Uri.parse("chinesebible://map" + path + "?sig=" + sig)).setClass(host.app, SchemeLoader.class));
		System.out.println(host.screen());
	}
}
