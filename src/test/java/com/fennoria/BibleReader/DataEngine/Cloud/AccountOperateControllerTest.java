/*
 * Runs the account screen against the cloud service by driving its EZTableView rows, dialogs and
 * switches through Host, then polling the status row until the server's answer shows. Each test
 * registers a name built from System.nanoTime, so it works on a new account. The row layout
 * changes when a user signs in, so helpers reach rows by list position, and loggedIn tells which
 * layout is up. Between them the tests cover sign-up, failed and kept-credential logins, password
 * change and reset, device registration, sync, data upload and download, and fallbacks when the
 * service or the stored signature fails.
 */
package com.fennoria.BibleReader.DataEngine.Cloud;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.fennoria.BibleReader.Common.Tools.KeychainUserPass;
import com.fennoria.BibleReader.DataEngine.NotePad.NPadDatabase;
import com.fennoria.BibleReader.DataEngine.R;
import com.fennoria.BibleReader.DataEngine.UserRecord.ConfigDatabase;
import com.fennoria.BibleReader.DataEngine.UserRecord.UserDatabase;
import com.fennoria.BibleReader.Host;
import com.fennoria.BibleReader.Launcher.Loader;
import com.fennoria.BibleReader.Launcher.MainMenu;
import com.fennoria.BibleReader.System.Sys;
import com.fennoria.BibleReader.eazi.EZTableView;
import com.fennoria.BibleReader.eazi.EZTableViewCell;

import org.junit.Test;
import org.junit.runner.RunWith;
import com.fennoria.BibleReader.AppRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The account screen (menu entry 7) with the cloud service. List positions count the section
 * headers: logged out 1 name, 2 password, 3 status, 4 login switch, 5 forgot, 6 create; logged in
 * 1 name, 2 status, 3 switch, 4 change password, then (section 2) 6 register or sync, 7 upload,
 * 8 download.
 */
@RunWith(AppRunner.class)
public class AccountOperateControllerTest {
	private final Host host = new Host();
	/** A new account on the lasting stand-in. */
	private final String user = "reader" + System.nanoTime() + "@example.org";

	private EZTableView list() {
		return (EZTableView) host.top().findViewById(R.id.ed_ac_list);
	}

	private EZTableViewCell cell(int position) {
		// getChildAt takes an index among the visible children, so the list position is offset by
		// the first visible one. A row out of sight gives null.
		return (EZTableViewCell) list().getChildAt(position - list().getFirstVisiblePosition());
	}

	private void tapRow(int position) {
		list().performItemClick(cell(position), position, position);
		host.settle();
	}

	/** The text of a plain row (those below the status and switch rows). */
	private String label(int position) {
		return cell(position).label.getText().toString();
	}

	/** The status row's text. */
	private String status() {
		// The status row moves between layouts, so it is found by its tag. Null if it is not among
		// the visible rows.
		for (int i = 0; i < list().getChildCount(); i++) {
			View row = list().getChildAt(i);
			if (AccountCellFactory.ACCOUNT_INFO.equals(row.getTag()))
				return ((TextView) ((EZTableViewCell) row).getView(AccountCellFactory.itemInfo)).getText().toString();
		}
		return null;
	}

	/** Waits, as a user does, until the server's answer shows in the status row. */
	private void assertStatus(String expected) {
		// Up to 50 rounds of 200 ms, about 10 s, settling the looper each time so the answer's
		// callback reaches the view. The final assert reports the last text seen if it never
		// arrives.
		for (int i = 0; i < 50 && !expected.equals(status()); i++) {
			try { Thread.sleep(200); } catch (InterruptedException e) { }
			host.settle();
		}
		assertEquals(expected, status());
	}

	/** Logged in, the password row is gone. */
	private boolean loggedIn() {
		// Position 2 holds the password row only in the logged-out layout.
		return !AccountCellFactory.ACCOUNT_PASSWORD.equals(cell(2).getTag());
	}

	/**
	 * Rows 1, 2 and 4 are the name, password and switch of the logged-out layout, so call this
	 * only while logged out.
	 */
	private void login(String name, String pass) {
		((EditText) cell(1).getView(AccountCellFactory.itemEntry)).setText(name);
		((EditText) cell(2).getView(AccountCellFactory.itemEntry)).setText(pass);
		host.tap(cell(4).getView(AccountCellFactory.itemSwitch));
	}

	private void logout() {
		// Position 3 is the switch only in the logged-in layout.
		host.tap(cell(3).getView(AccountCellFactory.itemSwitch));
	}

	private AlertDialog dialog() {
		// Null when no dialog was shown or the latest one is closed, so callers can tell that a
		// tap opened nothing.
		Dialog d = ShadowDialog.getLatestDialog();
		return d != null && d.isShowing() ? (AlertDialog) d : null;
	}

	/** Fills the open dialog's entries and presses OK. */
	private void answer(String... values) {
		// Entries are filled in view-tree order. With fewer values than entries, the rest keep
		// their text, which is how answer() with no values sends the kept name.
		List<EditText> entries = new ArrayList<EditText>();
		entries(dialog().getWindow().getDecorView(), entries);
		for (int i = 0; i < values.length; i++) entries.get(i).setText(values[i]);
		dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		host.settle();
	}

	private static void entries(View v, List<EditText> out) {
		// Depth-first, so an entry inside a group comes before that group's later siblings.
		if (v instanceof EditText) out.add((EditText) v);
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) entries(((ViewGroup) v).getChildAt(i), out);
	}

	private void openAccount() {
		// The launcher category is left out. menu(7) must land on the account controller or the
		// test stops here.
		host.launch(new Intent(Intent.ACTION_MAIN).setClass(host.app, Loader.class));
		assertTrue(host.menu(7) instanceof AccountOperateController);
	}

	@Test
	public void accountIsCreatedSignedInChangedSignedOutAndItsPasswordMailed() {
		openAccount();
		// Empty name and password are refused on the device, with the input-info message.
		login("", "");
		assertEquals(host.app.getString(R.string.ed_cloud_input_account_info), shadowOf(dialog()).getMessage().toString());
		dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertFalse(loggedIn());

		// Row 6 is create in the logged-out layout; answer fills name and password.
		tapRow(6);
		answer(user, "first");
		assertStatus("Account " + user + " created");
		login(user, "wrong");
		assertStatus("Wrong password");
		assertFalse(loggedIn());
		login(user, "first");
		assertStatus("Signed in as " + user);
		assertTrue(loggedIn());

		// Row 4 is change password once logged in.
		tapRow(4);
		answer("second");
		assertStatus("Password changed");
		logout();
		assertStatus("Signed out");
		assertFalse(loggedIn());
		login(user, "second");
		assertStatus("Signed in as " + user);
		logout();

		// Row 5 is forgot password once logged out.
		tapRow(5);
		answer();	// the kept name is filled in
		assertStatus("A new password was mailed to " + user);
		// The reset replaced "second", so it no longer works.
		login(user, "second");
		assertStatus("Wrong password");
	}

	@Test
	public void keptCredentialsSignInAutomatically() {
		openAccount();
		tapRow(6);
		answer(user, "kept");
		// Back to the main menu, so opening entry 7 again builds the screen anew and reads the
		// keychain written below.
		host.back();
		KeychainUserPass keychain = new KeychainUserPass(host.app, "Cloud");
		keychain.setUsername(user);
		keychain.setPassword("kept");
		host.menu(7);
		assertStatus("Signed in as " + user);
		assertTrue(loggedIn());
		logout();
	}

	@Test
	public void signedInDeviceRegistersSyncsAndCarriesItsDataToAFreshStart() throws Exception {
		openAccount();
		tapRow(6);
		answer(user, "pass");
		login(user, "pass");
		assertStatus("Signed in as " + user);
		// Before registration, row 6 offers a new registration. After it, the same row turns into
		// sync.
		assertEquals(host.app.getString(R.string.ed_cloud_new_registration), label(6));
		tapRow(6);
		assertStatus("Device registered");
		assertEquals(host.app.getString(R.string.ed_cloud_sync_purchase_records), label(6));

		tapRow(6);
		assertStatus(host.app.getString(R.string.ed_cloud_sync_records_completed));
		// The sync finishes, yet nothing bought is counted.
		assertEquals(0, Sys.d.purchaser.count());	// the billing service still counts nothing bought

		NPadDatabase notes = NPadDatabase.getInstance();
		notes.open(host.app);
		notes.insert("John.3.16", "cuv", "kept in the cloud");
		// Row 7 uploads after its confirm dialog is accepted.
		tapRow(7);
		dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		host.settle();
		assertStatus("Data uploaded");

		// a fresh start: no notes on this device
		notes.release();
		UserDatabase.getInstance().release();
		for (File file : new File(host.app.getExternalFilesDir(null), "user").listFiles()) {
			if (!file.getName().startsWith(".")) file.delete();
		}
		// Confirms the note is gone before the download brings it back.
		assertFalse(notes.hasNotetext("John.3.16"));
		tapRow(8);
		dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		host.settle();
		assertStatus("Data downloaded");
		assertTrue(notes.hasNotetext("John.3.16"));
		logout();
	}

	@Test
	public void rowsFollowTheStateAndAnUnknownSignatureFallsBackToRegistration() {
		openAccount();
		// the service out of reach: the login fails with the network message
		String service = System.getProperty("reader.cloud.url");
		// The service address is read from this property, so pointing it at a loopback port with
		// nothing listening makes the login fail.
		System.setProperty("reader.cloud.url", "http://127.0.0.1:1/cloud");
		try {
			login(user, "pass");
			assertStatus(host.app.getString(R.string.ed_status_no_network));
			assertFalse(loggedIn());
		} finally {
			// Put back in finally so the later steps use the service even when an assert above
			// fails.
			System.setProperty("reader.cloud.url", service);
		}
		// logged out, the switch row opens no password change
		tapRow(4);
		// Logged out, row 4 is the login switch row, and tapping it opens no dialog.
		assertEquals(null, dialog());
		// a box left empty is refused without a request
		tapRow(5);
		// An empty name is refused with the same input-info message, before any request.
		answer("");
		assertEquals(host.app.getString(R.string.ed_cloud_input_account_info), shadowOf(dialog()).getMessage().toString());
		dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();

		tapRow(6);
		answer(user, "pass");
		// A signature the service does not know is stored, so after login row 6 offers renewal,
		// the renewal is refused and the row falls back to a new registration.
		ConfigDatabase.getInstance().insertSetting(ConfigDatabase.SETTING_TYPE_DEVICE_SIGNATURE, "0123456789abcdef");
		login(user, "pass");
		assertStatus("Signed in as " + user);
		assertEquals(host.app.getString(R.string.ed_cloud_renew_registration), label(6));
		tapRow(6);
		assertStatus("Unknown device signature");
		assertEquals(host.app.getString(R.string.ed_cloud_new_registration), label(6));

		tapRow(4);
		// Logged in, row 4 opens the change-password dialog.
		assertEquals(host.app.getString(R.string.ed_cloud_change_pass), shadowOf(dialog()).getTitle().toString());
		dialog().dismiss();
		logout();
		// the back key leaves the screen
		host.tap(host.top().findViewById(R.id.ed_ac_img_button));
		assertTrue(host.top() instanceof MainMenu);
	}
}
