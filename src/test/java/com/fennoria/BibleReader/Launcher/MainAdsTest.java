package com.fennoria.BibleReader.Launcher;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import com.fennoria.BibleReader.Host;
import com.fennoria.BibleReader.UI.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The main menu's promotion banner with the rows and images of the promotion service. */
@RunWith(RobolectricTestRunner.class)
public class MainAdsTest {
	private final Host host = new Host();

	/** Lets 10 s pass on the menu, time for the banner's next turn. */
	private void tenSeconds() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		host.settle();
	}

	/** The image file the banner shows. */
	private String image(ImageView banner) {
		String shown = shadowOf(((BitmapDrawable) banner.getDrawable()).getBitmap()).getDescription();
		return shown.substring(shown.lastIndexOf('/') + 1);
	}

	@Test
	public void bannerShowsThePromotionsInTurnHidesInLandscapeAndOpensItsUrl() {
		Activity menu = host.launch(new Intent(Intent.ACTION_MAIN).setClass(host.app, Loader.class));
		ImageView banner = (ImageView) menu.findViewById(R.id.ui_promote_view);
		// the rows come with the menu, their images a moment later
		for (int i = 0; i < 6 && banner.getVisibility() != View.VISIBLE; i++) tenSeconds();
		assertEquals(View.VISIBLE, banner.getVisibility());

		Map<String, String> opened = new HashMap<String, String>();
		for (int turn = 0; turn < 2; turn++) {
			host.tap(banner);
			opened.put(image(banner), host.external.get(host.external.size() - 1).getDataString());
			tenSeconds();
		}
		assertEquals("https://www.publisher.example/hk/bookstore.php", opened.get("promo1.png"));
		assertEquals("http://www.publisher.example/hk/donation/index.php?item=18", opened.get("promo2.png"));

		// back on the menu twice (from the history list): still one turn every 10 s
		for (int i = 0; i < 2; i++) {
			host.menu(22);
			host.back();
		}
		int turns = 0;
		for (int i = 0; i < 400; i++) {
			Object shown = banner.getDrawable();
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			if (banner.getDrawable() != shown) turns++;
		}
		assertEquals(4, turns);

		RuntimeEnvironment.setQualifiers("+land");
		host.stack.peek().configurationChange();	// the screen turns, as the system reports it
		host.settle();
		banner = (ImageView) host.top().findViewById(R.id.ui_promote_view);
		assertEquals(View.GONE, banner.getVisibility());
		tenSeconds();
		assertEquals(View.GONE, banner.getVisibility());
		host.tap(banner);
		assertEquals(2, host.external.size());
	}
}
