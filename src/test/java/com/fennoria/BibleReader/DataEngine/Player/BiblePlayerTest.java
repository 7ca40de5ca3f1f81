package com.fennoria.BibleReader.DataEngine.Player;

import android.app.Activity;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Layout;
import android.view.MotionEvent;
import android.widget.TextView;

import com.fennoria.BibleReader.Common.Tools.SecretBox;
import com.fennoria.BibleReader.DataEngine.UserRecord.ConfigDatabase;
import com.fennoria.BibleReader.Fixture;
import com.fennoria.BibleReader.Host;
import com.fennoria.BibleReader.Launcher.Loader;
import com.fennoria.BibleReader.Launcher.SchemeLoader;
import com.fennoria.BibleReader.System.PathDefs;
import com.fennoria.BibleReader.System.Sys;
import com.fennoria.BibleReader.eBible.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import com.fennoria.BibleReader.AppRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Audio: the reader's chapter audio and the dictionary's click audio. */
@RunWith(AppRunner.class)
public class BiblePlayerTest {
	private final Host host = new Host();
	private final List<String> streamed = new ArrayList<>();

	/**
	 * The device's media player streams the URL it is given: here it fetches it and plays a minute
	 * of whatever mp3 it serves (Robolectric's DataSource keeps the URL in a private field).
	 */
	@Before
	public void streamFromServer() {
		ShadowMediaPlayer.setMediaInfoProvider(source -> {
			try {
				Field field = DataSource.class.getDeclaredField("dataSource");
				field.setAccessible(true);
				String url = (String) field.get(source);
				streamed.add(url);
				HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
				boolean mp3 = c.getResponseCode() == 200 && "audio/mpeg".equals(c.getContentType()) && c.getInputStream().readAllBytes().length > 0;
				return mp3 ? new ShadowMediaPlayer.MediaInfo(60000, 0) : null;
			} catch (IOException | ReflectiveOperationException e) {
				return null;
			}
		});
	}

	private void start() {
		host.launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(host.app, Loader.class));
	}

	private void install(String... packages) {
		Fixture.install(host, packages);
		Sys.d.refreshResources();	// as the store does on leaving it
	}

	/** Opens the reader's selection bar and tells which audio key it shows: "play", "pause" or "". */
	private String audioKey(Activity reader) {
		host.tap(reader.findViewById(R.id.eb_selection_button));
		return reader.findViewById(R.id.eb_play_audio).isShown() ? "play" : reader.findViewById(R.id.eb_pause_audio).isShown() ? "pause" : "";
	}

	@Test
	public void readerPlaysPausesAndGoesOnToTheNextChapter() {
		start();
		Activity reader = host.menu(0);
		assertEquals("", audioKey(reader));	// no audio package: no keys
		host.tap(reader.findViewById(R.id.eb_selection_button));
		host.back();
		install("com.fennoria.inapp.audio.cuvaudio");
		assertEquals("cuvaudio", ConfigDatabase.getInstance().querySetting("Current audio"));
		reader = host.menu(0);
		BiblePlayer player = BiblePlayer.getInstance(reader);
		assertEquals("play", audioKey(reader));
		host.tap(reader.findViewById(R.id.eb_play_audio));
		assertEquals(BiblePlayer.PLAYING, player.status);
		assertTrue(streamed.get(0).contains("type=mp3") && streamed.get(0).contains("&chapter=Gen&fileName=1.mp3"));
		assertEquals("pause", audioKey(reader));
		host.tap(reader.findViewById(R.id.eb_pause_audio));
		assertEquals(BiblePlayer.PAUSED, player.status);
		assertEquals("play", audioKey(reader));
		host.tap(reader.findViewById(R.id.eb_play_audio));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));	// Genesis 1 ends
		for (int i = 0; i < 20 && Sys.d.reader.chapter != 2; i++) host.settle();
		assertEquals(2, Sys.d.reader.chapter);	// the page follows the chapter read aloud
		assertEquals(BiblePlayer.PLAYING, player.status);
		assertTrue(streamed.get(streamed.size() - 1).contains("&chapter=Gen&fileName=2.mp3"));
	}

	/** Taps a character of a text, as a finger does. */
	private void tapText(TextView view, int offset) {
		Layout layout = view.getLayout();
		int line = layout.getLineForOffset(offset);
		float x = layout.getPrimaryHorizontal(offset) + 2, y = (layout.getLineTop(line) + layout.getLineBottom(line)) / 2f;
		long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
		host.settle();
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)	// text is laid out, so a tap finds its link
	public void playerRulesAndDictionaryClickAudio() {
		start();
		install("com.fennoria.inapp.audio.cuvaudio", "com.fennoria.inapp.dict.strongs");
		BiblePlayer player = BiblePlayer.getInstance(host.top());

		// the stop listener hears which key stopped
		String[] stopped = {null};
		player.play("cuv.Gen.1.1", key -> stopped[0] = key);
		host.settle();
		assertEquals(BiblePlayer.PLAYING, player.status);
		player.stop();
		assertEquals("cuv.Gen.1.1", stopped[0]);

		// the next chapter follows seq, whatever the rows' order
		SQLiteDatabase db = SQLiteDatabase.openDatabase(PathDefs.getAudioPath("cuvaudio", false) + "/cuvaudio.audio", null, SQLiteDatabase.OPEN_READWRITE);
		db.execSQL("update target set seq = 5 - seq where seq > 1");	// Gen.1, Gen.2, John.1 -> Gen.1, John.1, Gen.2
		db.close();
		assertEquals("John.1", AudioDatabase.getInstance().queryNextAudioKey("cuv.Gen.1.1"));
		assertEquals(null, AudioDatabase.getInstance().queryNextAudioKey("cuv.Gen.2.1"));

		// a click source opens only for an installed resource
		player.set("strongs", new AudioClickSource(AudioClickSource.TYPE_DICTIONARY));
		assertEquals(BiblePlayer.STOPPED, player.status);
		player.set("nothing", new AudioClickSource(AudioClickSource.TYPE_DICTIONARY));
		assertEquals(BiblePlayer.DISABLED, player.status);

		// a dictionary entry's audio link plays its clip
		String sig = SecretBox.genInfoSignature(new ArrayList<>(Arrays.asList("dict", "/strongs/H7225")), "chinesebible");
		Activity dictionary = host.launch(new Intent(Intent.ACTION_VIEW, Uri.parse("chinesebible://dict/strongs/H7225?sig=" + sig)).setClass(host.app, SchemeLoader.class));
		for (int i = 0; i < 20 && dictionary.findViewById(com.fennoria.BibleReader.DataEngine.R.id.progress).isShown(); i++) host.settle();
		TextView entry = (TextView) dictionary.findViewById(com.fennoria.BibleReader.DataEngine.R.id.contentField);
		tapText(entry, entry.getText().toString().indexOf('♪'));
		assertEquals(BiblePlayer.PLAYING, player.status);
		assertTrue(streamed.get(streamed.size() - 1).contains("&packageName=com.fennoria.inapp.dict.strongs&chapter=H7225&fileName=1.mp3"));
	}
}
