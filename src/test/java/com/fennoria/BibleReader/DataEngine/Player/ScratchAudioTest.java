package com.fennoria.BibleReader.DataEngine.Player;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.fennoria.BibleReader.Fixture;
import com.fennoria.BibleReader.Host;
import com.fennoria.BibleReader.Launcher.Loader;
import com.fennoria.BibleReader.DataEngine.UserRecord.ConfigDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScratchAudioTest {
	@Test
	public void scratch() throws Exception {
		ShadowMediaPlayer.setMediaInfoProvider(ds -> {
			try {
				String url = ds.toString();
				System.out.println("MEDIA " + url);
				HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
				System.out.println("MEDIA rc=" + c.getResponseCode() + " type=" + c.getContentType());
				if (c.getResponseCode() != 200) return null;
				byte[] b = c.getInputStream().readAllBytes();
				System.out.println("MEDIA bytes=" + b.length);
				return new ShadowMediaPlayer.MediaInfo(60000, 100);
			} catch (Exception e) { throw new RuntimeException(e); }
		});
		Host host = new Host();
		host.launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(host.app, Loader.class));
		Fixture.install(host, "com.fennoria.audio.cuvaudio");
		BiblePlayer p = BiblePlayer.getInstance(host.app);
		System.out.println("PLAYER " + p.currentId() + " status=" + p.status + " setting=" + ConfigDatabase.getInstance().querySetting("Current audio"));
		host.menu(0);
		System.out.println(host.screen());
		host.savePng(new File("/tmp/mapaudio-reader.png"));
		Activity a = host.top();
		View play = a.findViewById(com.fennoria.BibleReader.eBible.R.id.eb_play_audio);
		System.out.println("PLAYKEY " + play + " vis=" + (play == null ? -1 : play.getVisibility()));
	}
}
