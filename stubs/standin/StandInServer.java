package standin;

// Stands in, on loopback, for the content server www.reader-service.example/androidBible/request.php
// (package list, free and paid downloads with their keys in headers, pictures, audio, server time
// and password check) and for the maps site www.maps-site.example (KML), serving what Packer built
// into its folder; it mounts the cloud stand-in at /cloud. start() points the app at it.

import com.fennoria.BibleReader.Common.Tools.Cat;
import com.fennoria.BibleReader.Common.Tools.SecretBox;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Executors;

public class StandInServer {
	private static final String[] LIST_TAGS = {"type", "name", "intro", "description", "minapk", "version", "price", "package", "picture", "target", "size"};

	private static StandInServer sRunning;
	private final HttpServer mServer;
	private final File mFolder;
	/** e.g. http://127.0.0.1:41234 */
	public final String baseUrl;

	/**
	 * Starts on a free port; see start(File, int).
	 */
	public static StandInServer start(File folder) throws IOException {
		return start(folder, 0);
	}

	/**
	 * Builds the packages of stubs/data into folder when it holds none yet, serves them on
	 * 127.0.0.1:port (0 for any free port) and points the app's settings at this server:
	 * reader.request.prefix, reader.maps.site and reader.cloud.url. The app reads them once, when
	 * the classes holding them load, so a server still running on the same folder is reused.
	 */
	public static synchronized StandInServer start(File folder, int port) throws IOException {
		if (sRunning != null && sRunning.mFolder.equals(folder)) return sRunning;
		stop();
		File[] items = folder.listFiles((d, n) -> n.endsWith(".item"));
		if (items == null || items.length == 0) {
			Packer.build(new File("stubs/data"), folder);
		}
		StandInServer server = new StandInServer(folder, port);
		System.setProperty("reader.request.prefix", server.baseUrl + "/androidBible/request.php?");
		System.setProperty("reader.maps.site", server.baseUrl + "/maps");
		System.setProperty("reader.cloud.url", server.baseUrl + "/cloud");
		return sRunning = server;
	}

	private StandInServer(File folder, int port) throws IOException {
		mFolder = folder;
		mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		mServer.createContext("/androidBible/request.php", ex -> respond(ex, true));
		mServer.createContext("/maps/", ex -> respond(ex, false));
		mServer.createContext("/cloud", new CloudService(folder));
		mServer.setExecutor(Executors.newCachedThreadPool());
		mServer.start();
		baseUrl = "http://127.0.0.1:" + mServer.getAddress().getPort();
	}

	/** The folder of packages it serves, where a test bumps a version or reads a package. */
	public File folder() {
		return mFolder;
	}

	public static synchronized void stop() {
		if (sRunning != null) sRunning.mServer.stop(0);
		sRunning = null;
	}

	private void respond(HttpExchange ex, boolean request) throws IOException {
		Cat.v("StandInServer", ex.getRequestURI().toString());
		try {
			if (request) {
				request(ex, query(ex.getRequestURI().getRawQuery()));
			} else {
				file(ex, new File(mFolder, ex.getRequestURI().getPath().substring(1)), "application/vnd.google-earth.kml+xml", null);
			}
		} finally {
			ex.close();
		}
	}

	// =========================
	// request.php

	private void request(HttpExchange ex, Map<String, String> q) throws IOException {
		String type = q.get("type");
		String pkg = q.getOrDefault("packageName", "androidBible");
		if (type == null || type.isEmpty()) {
			text(ex, "101 Wrong request");
		} else if (!passwordValid(type, pkg, q.get("pwd"))) {
			text(ex, "104 Wrong password");
		} else if (type.equals("list")) {
			StringBuilder list = new StringBuilder("<List>\n");
			for (Properties item : items()) {
				list.append("<Item>");
				for (String tag : LIST_TAGS) {
					list.append(Packer.element(tag, item.getProperty(tag, "")));
				}
				list.append("</Item>\n");
			}
			text(ex, list.append("</List>").toString());
		} else if (type.equals("mp3")) {
			file(ex, new File(mFolder, "mp3/" + pkg + "/" + q.get("chapter") + "/" + q.get("fileName")), "audio/mpeg", null);
		} else {
			Properties item = null;
			for (Properties i : items()) {
				if (pkg.equals(i.getProperty("package"))) item = i;
			}
			if (item == null) {
				text(ex, "102 Wrong package");
			} else if (type.equals("picture")) {
				file(ex, new File(mFolder, item.getProperty("picture") + ".png"), "image/png", null);
			} else if (!type.equals(item.getProperty("type")) || !type.equals("free") && !purchased(pkg, q.get("order"))) {
				// a paid package goes only to a request carrying an order this server has on record
				text(ex, "103 Not purchased");
			} else {
				file(ex, new File(mFolder, item.getProperty("target")), "application/zip", item);
			}
		}
	}

	/**
	 * The password is the first 8 digits of the MD5 of package, date*9981, time*9981 and type, with
	 * the date yyyyMMdd and time HHmm of the server's clock at GMT+8; five minutes either way pass.
	 */
	private static boolean passwordValid(String type, String pkg, String pwd) {
		ZonedDateTime now = Instant.ofEpochMilli(System.currentTimeMillis()).atZone(ZoneOffset.ofHours(8));
		for (int m = -5; m <= 5; m++) {
			ZonedDateTime t = now.plusMinutes(m);
			long date = t.getYear() * 10000L + t.getMonthValue() * 100 + t.getDayOfMonth();
			String md5 = SecretBox.genMD5(pkg + date * 9981 + (t.getHour() * 100 + t.getMinute()) * 9981 + type);
			if ((md5.replaceAll("[a-f]", "") + "00000000").substring(0, 8).equals(pwd)) return true;
		}
		return false;
	}

	private boolean purchased(String pkg, String order) throws IOException {
		File orders = new File(mFolder, "orders.txt");
		return order != null && orders.isFile() && Files.readAllLines(orders.toPath()).contains(pkg + " " + order);
	}

	private Properties[] items() throws IOException {
		File[] files = mFolder.listFiles((d, n) -> n.endsWith(".item"));
		Arrays.sort(files);
		Properties[] items = new Properties[files.length];
		for (int i = 0; i < files.length; i++) {
			items[i] = new Properties();
			try (Reader r = new InputStreamReader(new FileInputStream(files[i]), StandardCharsets.UTF_8)) {
				items[i].load(r);
			}
		}
		return items;
	}

	private static Map<String, String> query(String raw) {
		Map<String, String> q = new HashMap<>();
		for (String pair : (raw == null ? "" : raw).split("&")) {
			String[] p = pair.split("=", 2);
			if (p.length == 2) q.put(p[0], URLDecoder.decode(p[1], StandardCharsets.UTF_8));
		}
		return q;
	}

	// =========================
	// Replies

	/**
	 * A text reply after the head carrying the server time, sent without a length so that a
	 * download request reads it as a reply and not as the file.
	 */
	private static void text(HttpExchange ex, String body) throws IOException {
		byte[] bytes = ("<head><meta http-equiv=\"Date\" content=\"" + System.currentTimeMillis() / 1000 + "\" /></head>\n" + body)
				.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
		ex.sendResponseHeaders(200, 0);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(bytes);
		}
	}

	/**
	 * A file with its length; a package also carries its name and key in the Package and Resource
	 * headers.
	 */
	private static void file(HttpExchange ex, File file, String type, Properties item) throws IOException {
		if (!file.isFile()) {
			ex.sendResponseHeaders(404, -1);
			return;
		}
		ex.getResponseHeaders().set("Content-Type", type);
		if (item != null) {
			ex.getResponseHeaders().set("Package", item.getProperty("package"));
			ex.getResponseHeaders().set("Resource", item.getProperty("key"));
		}
		ex.sendResponseHeaders(200, file.length());
		try (OutputStream out = ex.getResponseBody()) {
			Files.copy(file.toPath(), out);
		}
	}
}
