package com.fennoria.BibleReader.Purchase;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ScaleDrawable;
import android.net.Uri;
import android.widget.TextView;

import com.fennoria.BibleReader.AppRunner;
import com.fennoria.BibleReader.DataEngine.R;
import com.fennoria.BibleReader.DataEngine.UserRecord.ConfigDatabase;
import com.fennoria.BibleReader.Host;
import com.fennoria.BibleReader.Launcher.MainMenu;
import com.fennoria.BibleReader.Launcher.SchemeLoader;
import com.fennoria.BibleReader.System.Module;
import com.fennoria.BibleReader.System.Sys;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import static com.fennoria.BibleReader.Purchase.StoreSteps.pick;
import static com.fennoria.BibleReader.Purchase.StoreSteps.store;
import static com.fennoria.BibleReader.Purchase.StoreSteps.tab;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The store's tabs from the menu and the link, a paid package that stays unpaid, the update badge. */
@RunWith(AppRunner.class)
public class StoreTest {
	/**
	 * The paid dictionary listed as 聖經人名辭典.
	 */
	private static final String NAMES = "com.fennoria.inapp.dict.names";
	private final Host host = new Host();

	@Test
	public void storeOpensFromMenuAndLinkWithPaidFreeOwnedAndFaqTabs() {
		assertTrue(store(host) instanceof BuyerHome);
		// The four tab labels, in order.
		assertTrue(host.screen().contains("Paid\n  Free\n  Owned\n  FAQ"));
		// Each tab is launched as its own activity, so every tab visit below is closed with one
		// back.
		assertTrue(tab(host, R.string.ed_purchase_paid_tab) instanceof Buyer);
		assertTrue(host.screen().contains("Dictionaries\n  聖經人名辭典\n  US$1.99"));
		host.back();
		tab(host, R.string.ed_purchase_free_tab);
		assertTrue(host.screen().contains("Bibles\n  King James Version"));
		assertTrue(host.screen().contains("Audio Bibles\n  和合本朗讀"));	// a header at each change of kind
		// No entry named just 和合本 is offered on Free; it appears under Owned as installed.
		assertFalse(host.screen().contains("和合本\n"));
		host.back();
		tab(host, R.string.ed_purchase_bought_tab);
		assertTrue(host.screen().contains("和合本\n  Status: Installed"));
		assertTrue(host.screen().contains("聖經地圖\n  Status: Installed"));
		host.back();
		tab(host, R.string.ed_purchase_faq_tab);
		assertTrue(host.screen().contains("Where are my packages kept?\n  In the app's folder on the device storage."));
		host.back();
		// The first back leaves the FAQ tab, the second leaves the store for the menu.
		assertTrue(host.back() instanceof MainMenu);

		// The store link needs no signature.
		assertTrue(host.launch(new Intent(Intent.ACTION_VIEW, Uri.parse("chinesebible://store")).setClass(host.app, SchemeLoader.class)) instanceof BuyerHome);
	}

	@Test
	public void buyingAPaidPackageEndsUnpaidAndItStaysLocked() {
		store(host);
		tab(host, R.string.ed_purchase_paid_tab);
		pick(host, "聖經人名辭典", R.id.ed_buyer_confirm);
		AlertDialog warning = (AlertDialog) ShadowDialog.getLatestDialog();
		// The billing warning comes before any purchase.
		assertEquals(host.app.getString(R.string.ed_status_billing_warning), shadowOf(warning).getMessage().toString());
		host.tap(warning.getButton(DialogInterface.BUTTON_POSITIVE));
		// Without payment the status stays "Not Yet Purchase".
		assertEquals("Not Yet Purchase", Sys.d.purchaser.status(NAMES));

		// Even the installer, asked for it, gets no content: the server wants an order on record.
		Module.install(host.top(), NAMES);
		// Three settles, so that work queued by the earlier steps also runs.
		for (int i = 0; i < 3; i++) host.settle();
		// The resources are refreshed, so an installed dictionary would now show up.
		Sys.d.refreshResources();
		assertTrue(Sys.d.dictResources.isEmpty());
		assertFalse(new File(host.app.getExternalFilesDir(null), "dicts/names").exists());
		// No key was recorded for the package.
		assertEquals(ConfigDatabase.KeyStatus.NULL, ConfigDatabase.getInstance().querySecretKeyStatus(NAMES));
		host.back();
		tab(host, R.string.ed_purchase_bought_tab);
		assertFalse(host.screen().contains("聖經人名辭典"));
	}

	@Test
	public void anUpdateOnTheServerShowsTheBadge() throws Exception {
		// The package's item file in the test server's folder.
		File item = new File(host.server.folder(), "cuv.item");
		String listed = new String(Files.readAllBytes(item.toPath()), StandardCharsets.UTF_8);
		// Raising the version from 240101120000 to 240201120000 makes the installed package look
		// outdated.
		Files.write(item.toPath(), listed.replace("version=240101120000", "version=240201120000").getBytes(StandardCharsets.UTF_8));
		try {
			store(host);
			host.back();
			// Tag 1008 is menu entry 8, the store.
			TextView icon = (TextView) host.top().getWindow().getDecorView().findViewWithTag(1008);
			// Index 1 of the compound drawables is the top drawable, which carries the badge.
			ScaleDrawable badge = (ScaleDrawable) icon.getCompoundDrawables()[1];
			assertEquals(R.drawable.ebi_buy_update_button, shadowOf(badge.getDrawable()).getCreatedFromResId());
			host.menu(8);
			tab(host, R.string.ed_purchase_bought_tab);
			assertTrue(host.screen().contains("Updates\n  和合本\n  Status: Update available"));
		} finally {
			// Puts the original item file back even if a check failed.
			Files.write(item.toPath(), listed.getBytes(StandardCharsets.UTF_8));
		}
	}
}
