package com.fennoria.BibleReader.Purchase;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.fennoria.BibleReader.AppRunner;
import com.fennoria.BibleReader.DataEngine.R;
import com.fennoria.BibleReader.DataEngine.UserRecord.ConfigDatabase;
import com.fennoria.BibleReader.Host;
import com.fennoria.BibleReader.System.Module;
import com.fennoria.BibleReader.System.Sys;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import app.norvonia.core.inapp.util.PaidForTest;

import static com.fennoria.BibleReader.Purchase.StoreSteps.pick;
import static com.fennoria.BibleReader.Purchase.StoreSteps.store;
import static com.fennoria.BibleReader.Purchase.StoreSteps.tab;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * PurchaseService carries out the store's status update and resume install commands (install
 * done and the purchased list are carried out in the install and store tests).
 */
@RunWith(AppRunner.class)
public class PurchaseServiceTest {
	private static final String NAMES = "com.fennoria.inapp.dict.names";
	private final Host host = new Host();

	@After
	public void unpaid() {
		PaidForTest.refund(NAMES);
	}

	/** How often the install service was asked for the package. */
	private static int installRequests() {
		int n = 0;
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("InstallService")) {
			if (item.msg.equals("got install request =" + NAMES)) n++;
		}
		return n;
	}

	@Test
	public void statusUpdateAndResumeInstallAreCarriedOut() {
		store(host);
		tab(host, R.string.ed_purchase_paid_tab);
		PaidForTest.pay(NAMES);
		pick(host, "聖經人名辭典", R.id.ed_buyer_confirm);
		host.tap(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE));
		// Status update: the lists are rebuilt and the pending package goes to the installer (the
		// server then wants an order on record, which the app never sends).
		assertEquals("Purchased Valid", Sys.d.purchaser.status(NAMES));
		assertEquals(1, installRequests());
		host.back();
		tab(host, R.string.ed_purchase_bought_tab);
		assertTrue(host.screen().contains("聖經人名辭典\n  Status: Waiting\n  Order: \nTEST-" + NAMES));

		// Resume install of a paid package: installed again.
		pick(host, "聖經人名辭典", R.id.ed_buyer_download);
		assertEquals(2, installRequests());
		// Once the billing service no longer reports it, a resume request drops its pending record.
		PaidForTest.refund(NAMES);
		host.tap(host.top().findViewById(R.id.ed_buyer_imgkey4));
		assertFalse(host.screen().contains("聖經人名辭典"));
		Module.callPurchase(host.top(), PurchaseService.REINSTALL_REQUEST, new String[] {NAMES});
		host.settle();
		assertEquals(2, installRequests());
		assertEquals(-1, ConfigDatabase.getInstance().queryPendingTrial(NAMES));
	}
}
