/*
 * Requests are handled one at a time, because handle is synchronized and every action reads or
 * writes the shared Properties, which save writes back to cloud.properties after each change. A
 * path under ads/ is answered before any fields are read. Promotions and create need no password.
 * Forget needs only a known account, and every other action goes to signedIn after the password
 * matches. Login, logout, change, register and renew work from any device, while the record and
 * data actions also need the signature to map to this user and device. Except for a missing ads
 * image, which gets 404, the HTTP status is 200 and the outcome is carried in the reply's code
 * line.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

/**
 * Stand-in for the cloud sign-in, sync and promotion service of Cloud.CBCloud and
 * Cloud.CBPromotion. Requests are multipart POSTs to /cloud/<action> with the fields user, pass,
 * device, signature and the action's own; the reply is "<code> <message>\n" and the action's data.
 * Accounts, device signatures and purchase records are kept in cloud.properties, uploaded user
 * data in data/, "mailed" passwords in mail/, promotion rows in ads/promotions.txt (image TAB
 * title TAB URL) with their images in ads/, served at GET /cloud/ads/<image>.
 */
public class CloudService implements HttpHandler {
	private final File mFolder;
	private final File mAds;
	private final File mStateFile;
	private final Properties mState = new Properties();

	public CloudService(File folder) {
		mFolder = folder;
		mAds = new File(folder, "ads");
		mStateFile = new File(folder, "cloud.properties");
		mAds.mkdirs();
		File rows = new File(mAds, "promotions.txt");
		try {
			if (mStateFile.exists()) {
				try (FileInputStream in = new FileInputStream(mStateFile)) { mState.load(in); }
			}
			if (!rows.exists()) {
				// Two solid placeholder banners that tell themselves apart by colour.
				banner("promo1.png", new Color(0x2E6DB4));
				banner("promo2.png", new Color(0x3C9A4B));
				Files.writeString(rows.toPath(), "promo1.png\tBookstore\thttps://www.publisher.example/hk/bookstore.php\n"
						+ "promo2.png\tDonation\thttp://www.publisher.example/hk/donation/index.php?item=18\n");
			}
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	private void banner(String name, Color color) throws IOException {
		BufferedImage image = new BufferedImage(320, 50, BufferedImage.TYPE_INT_RGB);
		for (int x = 0; x < 320; x++)
			for (int y = 0; y < 50; y++)
				image.setRGB(x, y, color.getRGB());
		ImageIO.write(image, "png", new File(mAds, name));
	}

	@Override
	public synchronized void handle(HttpExchange ex) throws IOException {
		String action = ex.getRequestURI().getPath().substring(ex.getHttpContext().getPath().length()).replaceFirst("^/+", "");
		if (action.startsWith("ads/")) {
			File image = new File(mAds, new File(action).getName());
			byte[] bytes = image.isFile() ? Files.readAllBytes(image.toPath()) : new byte[0];
			ex.sendResponseHeaders(bytes.length > 0 ? 200 : 404, bytes.length > 0 ? bytes.length : -1);
			ex.getResponseBody().write(bytes);
			ex.close();
			return;
		}
		Map<String, String> f = fields(ex);
		String user = text(f, "user");
		String pass = mState.getProperty("pass." + user);

		if (action.equals("promotions")) {
			File rows = new File(mAds, "promotions.txt");
			String version = String.valueOf(rows.lastModified());
			if (version.equals(text(f, "version")))
				reply(ex, 1001, "Up to date", "");
			else
				reply(ex, 1000, "Promotions", version + "\n" + Files.readString(rows.toPath()));
		}
		else if (action.equals("create")) {
			if (user.isEmpty() || text(f, "pass").isEmpty())
				reply(ex, -1000, "A name and a password are needed", "");
			else if (pass != null)
				reply(ex, -1000, "The account " + user + " exists already", "");
			else {
				save("pass." + user, text(f, "pass"));
				reply(ex, 1000, "Account " + user + " created", "");
			}
		}
		else if (pass == null)
			reply(ex, -1000, "Unknown account " + user, "");
		else if (action.equals("forget")) {
			// The mail the real service sends: a new password, kept under mail/.
			String temporary = UUID.randomUUID().toString().substring(0, 8);
			save("pass." + user, temporary);
			new File(mFolder, "mail").mkdirs();
			Files.writeString(new File(mFolder, "mail/" + name(user) + ".txt").toPath(), "Your new password: " + temporary + "\n");
			reply(ex, 1000, "A new password was mailed to " + user, "");
		}
		else if (!pass.equals(text(f, "pass")))
			reply(ex, -1001, "Wrong password", "");
		else
			signedIn(ex, action, user, f);
	}

	private void signedIn(HttpExchange ex, String action, String user, Map<String, String> f) throws IOException {
		String device = text(f, "device");
		String signature = text(f, "signature");
		boolean registered = (user + "\t" + device).equals(mState.getProperty("sig." + signature));
		File data = new File(mFolder, "data/" + name(user) + ".zip");

		switch (action) {
		case "login":
			reply(ex, 1000, "Signed in as " + user, registered ? "registered" : "");
			return;
		case "logout":
			reply(ex, 1000, "Signed out", "");
			return;
		case "change":
			if (text(f, "newpass").isEmpty()) {
				reply(ex, -1000, "A new password is needed", "");
				return;
			}
			save("pass." + user, text(f, "newpass"));
			reply(ex, 1000, "Password changed", "");
			return;
		case "register":
			// One signature a device and account: registering again hands back the same one.
			String mine = UUID.randomUUID().toString().replace("-", "");
			for (String key : mState.stringPropertyNames())
				if (key.startsWith("sig.") && mState.getProperty(key).equals(user + "\t" + device))
					mine = key.substring(4);
			save("sig." + mine, user + "\t" + device);
			reply(ex, 1000, "Device registered", mine);
			return;
		case "renew":
			if (!mState.getProperty("sig." + signature, "").startsWith(user + "\t")) {
				reply(ex, -2000, "Unknown device signature", "");
				return;
			}
			save("sig." + signature, user + "\t" + device);
			reply(ex, 1000, "Registration moved to this device", signature);
			return;
		}
		if (!registered) {
			reply(ex, -2000, "This device is not registered", "");
			return;
		}
		switch (action) {
		case "save_records":
			// Only records of orders on record (orders.txt, "package order" a line, as the content
			// server checks them) are kept, so a restore never makes an unpaid package paid.
			File orders = new File(mFolder, "orders.txt");
			List<String> known = orders.isFile() ? Files.readAllLines(orders.toPath()) : new ArrayList<String>();
			Map<String, String> records = new LinkedHashMap<String, String>();
			for (String line : (mState.getProperty("records." + user, "") + text(f, "records")).split("\n"))
				if (line.contains("\t") && known.contains(line.replace('\t', ' ')))
					records.put(line.substring(0, line.indexOf('\t')), line.substring(line.indexOf('\t') + 1));
			StringBuilder all = new StringBuilder();
			for (Map.Entry<String, String> e : records.entrySet())
				all.append(e.getKey()).append('\t').append(e.getValue()).append('\n');
			save("records." + user, all.toString());
			reply(ex, 3000, "Purchase records saved", "");
			return;
		case "restore_records":
			reply(ex, 3000, "Purchase records restored", mState.getProperty("records." + user, ""));
			return;
		case "upload":
			data.getParentFile().mkdirs();
			Files.write(data.toPath(), f.getOrDefault("uploaded_file", "").getBytes(StandardCharsets.ISO_8859_1));
			reply(ex, 1000, "Data uploaded", "");
			return;
		case "download":
			if (data.isFile())
				reply(ex, 1000, "Data downloaded", Files.readAllBytes(data.toPath()));
			else
				reply(ex, -1000, "No data on the server", "");
			return;
		default:
			reply(ex, -1000, "Unknown request " + action, "");
		}
	}

	//---------------------------------------------------------------------------------------------
	// Helpers
	//---------------------------------------------------------------------------------------------
	private void save(String key, String value) throws IOException {
		mState.setProperty(key, value);
		try (FileOutputStream out = new FileOutputStream(mStateFile)) { mState.store(out, "cloud stand-in"); }
	}

	private static String name(String user) throws IOException {
		return URLEncoder.encode(user, "UTF-8");
	}

	/** A text field: the poster sends each value's UTF-8 bytes. */
	private static String text(Map<String, String> f, String key) {
		return new String(f.getOrDefault(key, "").getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8).trim();
	}

	/**
	 * Multipart fields, each value read byte for byte (ISO-8859-1). The poster closes every part
	 * with CRLF and the delimiter and writes no closing "--" delimiter.
	 */
	private static Map<String, String> fields(HttpExchange ex) throws IOException {
		Map<String, String> map = new LinkedHashMap<String, String>();
		String type = ex.getRequestHeaders().getFirst("Content-Type");
		String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
		if (type == null || !type.contains("boundary="))
			return map;
		String delimiter = "--" + type.substring(type.indexOf("boundary=") + 9).trim();
		for (String part : body.split(Pattern.quote(delimiter))) {
			int head = part.indexOf("\r\n\r\n");
			int name = part.indexOf("name=\"");
			if (head < 0 || name < 0 || name > head)
				continue;
			int end = part.endsWith("\r\n") ? part.length() - 2 : part.length();
			map.put(part.substring(name + 6, part.indexOf('"', name + 6)), part.substring(head + 4, end));
		}
		return map;
	}

	private static void reply(HttpExchange ex, int code, String message, String data) throws IOException {
		reply(ex, code, message, data.getBytes(StandardCharsets.UTF_8));
	}

	private static void reply(HttpExchange ex, int code, String message, byte[] data) throws IOException {
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		body.write((code + " " + message + "\n").getBytes(StandardCharsets.UTF_8));
		body.write(data);
		ex.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
		ex.sendResponseHeaders(200, body.size());
		try (OutputStream out = ex.getResponseBody()) { out.write(body.toByteArray()); }
	}
}
