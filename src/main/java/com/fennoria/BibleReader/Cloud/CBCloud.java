package com.fennoria.BibleReader.Cloud;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.text.method.PasswordTransformationMethod;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.norvonia.core.storage.EZUserDefaults;

import com.fennoria.BibleReader.Common.Tools.Cat;
import com.fennoria.BibleReader.Common.Tools.KeychainUserPass;
import com.fennoria.BibleReader.DataEngine.NotePad.NPadDatabase;
import com.fennoria.BibleReader.DataEngine.R;
import com.fennoria.BibleReader.DataEngine.UserRecord.ConfigDatabase;
import com.fennoria.BibleReader.DataEngine.UserRecord.DownloadStamp;
import com.fennoria.BibleReader.DataEngine.UserRecord.UserDatabase;
import com.fennoria.BibleReader.Net.Https.EZURLPost;
import com.fennoria.BibleReader.Purchase.PurchaseManager;
import com.fennoria.BibleReader.System.Alert;
import com.fennoria.BibleReader.System.PathDefs;
import com.fennoria.BibleReader.System.Sys;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * The app's side of the cloud service: sign-in with the credentials kept in the keychain, the
 * device signature kept in ConfigDatabase, purchase records and the user's own files. Each call
 * is a multipart POST to <base>/<action>; the reply is a line "<code> <message>" followed by the
 * action's data. The message becomes the status text and every CBResponse runs on the UI thread.
 */
public class CBCloud {
	//---------------------------------------------------------------------------------------------
	// Values
	//---------------------------------------------------------------------------------------------
	private static final String CLOUD_URL = "https://www.reader-service.example/androidBible/cloud";
	private static final String RECORDS_KEY = "Purchase records";
	private static final Charset UTF8 = Charset.forName("UTF-8");
	private static final Charset ISO = Charset.forName("ISO-8859-1");
	private static CBCloud sInstance;

	//---------------------------------------------------------------------------------------------
	// Variables
	//---------------------------------------------------------------------------------------------
	private Context mContext;
	private KeychainUserPass mKeychain;
	private EZUserDefaults mDefaults;
	private final EZURLPost mPoster = new EZURLPost();
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private TextView mMessageView;
	private String mMessage = "";
	private boolean mLoggedIn = false;
	private boolean mRegistered = false;
	private boolean mReplyFailed = false;

	/** Local work done with a successful reply before the caller's response runs. */
	private interface Reply {
		void onReply(byte[] data);
	}

	//---------------------------------------------------------------------------------------------
	// Main
	//---------------------------------------------------------------------------------------------
	/**
	 * The session lives as long as the process; dialogs open on the latest context given.
	 */
	public static CBCloud init(Context ctx) {
		if (sInstance == null)
			sInstance = new CBCloud();
		sInstance.mContext = ctx;
		sInstance.mKeychain = new KeychainUserPass(ctx, "Cloud");
		sInstance.mDefaults = new EZUserDefaults(ctx, "_user.account");
		return sInstance;
	}

	static String address(String action) {
		return System.getProperty("reader.cloud.url", CLOUD_URL) + "/" + action;
	}

	//---------------------------------------------------------------------------------------------
	// Account
	//---------------------------------------------------------------------------------------------
	public boolean isLoggedIn() { return mLoggedIn; }

	public String username() { return mKeychain.username(); }

	public String password() { return mKeychain.password(); }

	public void autologin(String user, String pass, CBResponse r) {
		// Nothing kept: no request, the caller sees a failed login.
		if (user == null || pass == null)
			r.onResponseCode(-1);
		else
			login(user, pass, r);
	}

	public void login(final String user, final String pass, CBResponse r) {
		post("login", account(user, pass), null, r, new Reply() {
			public void onReply(byte[] data) {
				mKeychain.setUsername(user);
				mKeychain.setPassword(pass);
				mLoggedIn = true;
				mRegistered = new String(data, UTF8).trim().equals("registered");
			}
		});
	}

	/**
	 * The name stays for the next login; the password and the account's purchase records go.
	 * Logged out already (a refused or failed login turns the switch off), it does nothing.
	 */
	public void logout() {
		if (!mLoggedIn)
			return;
		post("logout", account(username(), password()), null, null, null);
		mLoggedIn = false;
		mRegistered = false;
		mKeychain.setPassword(null);
		mDefaults.remove(RECORDS_KEY);
		mDefaults.synchronize();
	}

	public void closeConnection() {
		mPoster.disconnect();
	}

	public void changePassword() {
		final Map<String, String> fields = account(username(), password());
		ask(R.string.ed_cloud_change_pass, "change", new String[] { "newpass" }, null, fields, new Reply() {
			public void onReply(byte[] data) {
				mKeychain.setPassword(fields.get("newpass"));
			}
		});
	}

	public void forgetPassword() {
		ask(R.string.ed_cloud_forget_pass, "forget", new String[] { "user" }, username(), new HashMap<String, String>(), null);
	}

	public void createAccount() {
		ask(R.string.ed_cloud_create_new, "create", new String[] { "user", "pass" }, null, new HashMap<String, String>(), null);
	}

	//---------------------------------------------------------------------------------------------
	// Status
	//---------------------------------------------------------------------------------------------
	/** The last status is shown again in a newly bound view. */
	public void setMessageView(TextView view) {
		mMessageView = view;
		if (view != null)
			view.setText(mMessage);
	}

	public void setMessage(int resId) {
		setMessage(mContext.getString(resId));
	}

	private void setMessage(String message) {
		mMessage = message;
		if (mMessageView != null)
			mMessageView.setText(message);
	}

	//---------------------------------------------------------------------------------------------
	// Device signature
	//---------------------------------------------------------------------------------------------
	/** True when the server confirmed at login or registration that the kept signature is this device's. */
	public boolean isRegistred() { return mLoggedIn && mRegistered; }

	public String loadSignature() {
		return ConfigDatabase.getInstance().querySetting(ConfigDatabase.SETTING_TYPE_DEVICE_SIGNATURE);
	}

	public void clearSignature() {
		ConfigDatabase.getInstance().insertSetting(ConfigDatabase.SETTING_TYPE_DEVICE_SIGNATURE, null);
		mRegistered = false;
	}

	public void registerDeviceSignatureToResponse(CBResponse r) {
		post("register", account(username(), password()), null, r, mSignatureReply);
	}

	/** Moves the kept signature to this device; -2000 when the server doesn't know it. */
	public void updateSignatureWitCurrenDeviceToResponse(CBResponse r) {
		post("renew", account(username(), password()), null, r, mSignatureReply);
	}

	private final Reply mSignatureReply = new Reply() {
		public void onReply(byte[] data) {
			ConfigDatabase.getInstance().insertSetting(ConfigDatabase.SETTING_TYPE_DEVICE_SIGNATURE, new String(data, UTF8).trim());
			mRegistered = true;
		}
	};

	//---------------------------------------------------------------------------------------------
	// Purchase records
	//---------------------------------------------------------------------------------------------
	/**
	 * Sends the packages the purchase manager counts as purchased, one "package TAB order" a line.
	 */
	public void savePurchaseRecordsToServerWithResponse(CBResponse r) {
		Map<String, String> fields = account(username(), password());
		String records = "";
		PurchaseManager pm = Sys.d.purchaser;
		for (String pkg : ConfigDatabase.getInstance().queryAvailablePackages()) {
			if (pm != null && pm.status(pkg).equals("Purchased Valid")) {
				ArrayList<String> orders = pm.orderNumbers(pkg);
				records += pkg + "\t" + (orders == null || orders.isEmpty() ? "n/a" : orders.get(0)) + "\n";
			}
		}
		fields.put("records", records);
		post("save_records", fields, null, r, null);
	}

	/** Keeps the account's records and hands them to the purchase manager. */
	public void restorePurchaseRecordsFromServerWithResponse(CBResponse r) {
		post("restore_records", account(username(), password()), null, r, new Reply() {
			public void onReply(byte[] data) {
				mDefaults.setObject(new String(data, UTF8), RECORDS_KEY);
				mDefaults.synchronize();
				restorePurchaseRecordsLocally();
			}
		});
	}

	public void restorePurchaseRecordsLocally() {
		String records = mDefaults.stringForKey(RECORDS_KEY);
		if (records == null || Sys.d.purchaser == null)
			return;
		for (String line : records.split("\n")) {
			String[] record = line.split("\t");
			if (record.length == 2)
				Sys.d.purchaser.addRecord(record[0], record[1]);
		}
	}

	//---------------------------------------------------------------------------------------------
	// User data: the files of the user folder as they are, zipped
	//---------------------------------------------------------------------------------------------
	public void uploadDataToServerWithResponse(CBResponse r) {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try {
			ZipOutputStream zip = new ZipOutputStream(bytes);
			File[] files = new File(PathDefs.getUserPath(true)).listFiles();
			for (File file : files) {
				// Dot files are this device's own stamps.
				if (file.isFile() && !file.getName().startsWith(".")) {
					zip.putNextEntry(new ZipEntry(file.getName()));
					copy(new FileInputStream(file), zip);
					zip.closeEntry();
				}
			}
			zip.close();
		} catch (IOException e) {
			Cat.e("CBCloud", "zip user data", e);
			r.onResponseCode(-1);
			return;
		}
		post("upload", account(username(), password()), bytes.toByteArray(), r, null);
	}

	public void downloadDataFromServerWithResponse(CBResponse r) {
		post("download", account(username(), password()), null, r, new Reply() {
			public void onReply(byte[] data) {
				// Open databases let go of the old files and reopen the new ones on their next use.
				UserDatabase.getInstance().release();
				NPadDatabase.getInstance().release();
				String path = PathDefs.getUserPath(true);
				try {
					ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(data));
					for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
						File file = new File(path, new File(entry.getName()).getName());
						File part = new File(file.getPath() + ".part");
						OutputStream out = new FileOutputStream(part);
						try {
							copy(zip, out);
						} finally {
							out.close();
						}
						part.renameTo(file);
					}
					zip.close();
				} catch (IOException e) {
					Cat.e("CBCloud", "unzip user data", e);
					mReplyFailed = true;
				}
			}
		});
	}

	/** Copies all of in to out, closing in unless it is a zip being read entry by entry. */
	private static void copy(InputStream in, OutputStream out) throws IOException {
		byte[] buf = new byte[16384];
		for (int n; (n = in.read(buf)) > 0; )
			out.write(buf, 0, n);
		if (!(in instanceof ZipInputStream))
			in.close();
	}

	//---------------------------------------------------------------------------------------------
	// Requests
	//---------------------------------------------------------------------------------------------
	private Map<String, String> account(String user, String pass) {
		Map<String, String> fields = new HashMap<String, String>();
		String device = DownloadStamp.getSignature(mContext);
		String signature = loadSignature();
		fields.put("user", user == null ? "" : user);
		fields.put("pass", pass == null ? "" : pass);
		fields.put("device", device == null ? "" : device);
		fields.put("signature", signature == null ? "" : signature);
		return fields;
	}

	/**
	 * Asks for the named fields in a box (a name ending in "pass" is masked) and posts them with
	 * fields to action. Empty input is refused.
	 */
	private void ask(int title, final String action, final String[] names, String first, final Map<String, String> fields, final Reply reply) {
		LinearLayout box = new LinearLayout(mContext);
		box.setOrientation(LinearLayout.VERTICAL);
		final EditText[] inputs = new EditText[names.length];
		for (int i = 0; i < names.length; i++) {
			inputs[i] = new EditText(mContext);
			inputs[i].setSingleLine(true);
			if (names[i].endsWith("pass")) {
				inputs[i].setHint(R.string.ed_cloud_passowrd_hint);
				inputs[i].setTransformationMethod(PasswordTransformationMethod.getInstance());
			}
			else
				inputs[i].setHint(R.string.ed_cloud_account_hint);
			box.addView(inputs[i]);
		}
		inputs[0].setText(first);

		Alert.box(mContext, title, box, R.string.ed_dialog_ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				for (int i = 0; i < names.length; i++) {
					String text = inputs[i].getText().toString().trim();
					if (text.length() == 0) {
						Alert.box(mContext, R.string.ed_alert, R.string.ed_cloud_input_account_info, null);
						return;
					}
					fields.put(names[i], text);
				}
				post(action, fields, null, null, reply);
			}
		});
	}

	/**
	 * Posts fields (and file, as the upload part) to action. The reply's message becomes the
	 * status; reply runs for a code of 0 or more, then r. Both run on the UI thread.
	 */
	private void post(final String action, Map<String, String> fields, byte[] file, final CBResponse r, final Reply reply) {
		// EZURLPost writes one byte a character, so each value goes as its UTF-8 bytes.
		Map<String, String> sent = new HashMap<String, String>();
		for (Map.Entry<String, String> e : fields.entrySet())
			sent.put(e.getKey(), new String(e.getValue().getBytes(UTF8), ISO));

		mPoster.connect(address(action), sent, file, null, new EZURLPost.PostResponse() {
			public void onResponse(final int httpCode, Map<String, List<String>> map, final byte[] data) {
				// Failures arrive on the poster's own thread.
				mHandler.post(new Runnable() {
					public void run() {
						int code = httpCode < 0 ? httpCode : -1;
						byte[] body = new byte[0];
						String message = mContext.getString(R.string.ed_status_no_network);
						int end = -1;
						if (httpCode == 200 && data != null) {
							while (++end < data.length && data[end] != '\n');
							String[] head = new String(data, 0, end, UTF8).split(" ", 2);
							try {
								code = Integer.parseInt(head[0]);
								message = head.length > 1 ? head[1] : "";
								body = end < data.length ? Arrays.copyOfRange(data, end + 1, data.length) : body;
							} catch (NumberFormatException e) {
								code = -1;
							}
						}
						Cat.d("CBCloud", action + ": " + code + " " + message);
						setMessage(message);
						if (code >= 0 && reply != null) {
							mReplyFailed = false;
							reply.onReply(body);
							if (mReplyFailed)
								code = -1;
						}
						if (r != null)
							r.onResponseCode(code);
					}
				});
			}
		});
	}
}
