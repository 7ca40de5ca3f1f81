package standin;

// Stands in for the publisher's package builder behind the content server: it makes the packages
// that StandInServer serves, and the bundled res/raw/cuv and res/raw/bible_ntot, from the
// plain-text sources in stubs/data, with the app's own writers (XZipConnector, SecretBox) and
// SQLite through android.database.sqlite, so it runs inside Robolectric.

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import com.fennoria.BibleReader.Common.Tools.SecretBox;
import com.fennoria.BibleReader.Common.Tools.XZipConnector;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

public class Packer {
	private static final String[] BUNDLED = {"cuv", "bible_ntot"};
	private static final Pattern MARKS = Pattern.compile("\\{([^}]*)\\}|\\[([HG]\\d+)\\]");

	/**
	 * One source file: "@name value" lines for the store, "Type: value" lines for the info table,
	 * then, after a blank line, the body. Lines starting with "#" are comments.
	 */
	private static class Source {
		Map<String, String> meta = new LinkedHashMap<>();
		Map<String, String> info = new LinkedHashMap<>();
		List<String> body = new ArrayList<>();
		String id, kind, key;
	}

	/**
	 * Builds every source of data into out: the archive <id>.zip, its list entry <id>.item (with
	 * the key the server hands out), its picture <id>.png, the maps site's KML files under maps/,
	 * and a copy of the mp3 files under mp3/.
	 */
	public static void build(File data, File out) throws IOException {
		out.mkdirs();
		File[] sources = data.listFiles((d, n) -> n.endsWith(".txt"));
		Arrays.sort(sources);
		for (File file : sources) {
			Source s = read(file);
			File zip = pack(s, out);
			Properties item = new Properties();
			item.putAll(s.meta);	// type, price, description
			item.setProperty("name", s.info.get("Full name"));
			item.setProperty("version", s.info.get("Version Code"));
			item.setProperty("package", s.info.get("Package name"));
			item.setProperty("picture", s.id);
			item.setProperty("target", zip.getName());
			item.setProperty("size", (zip.length() + 1023) / 1024 + " KB");
			item.setProperty("key", s.key);
			try (Writer w = new OutputStreamWriter(new FileOutputStream(new File(out, s.id + ".item")), StandardCharsets.UTF_8)) {
				item.store(w, null);
			}
			picture(new File(out, s.id + ".png"), s.kind.hashCode());
		}
		Path mp3 = new File(data, "mp3").toPath();
		try (Stream<Path> files = Files.walk(mp3)) {
			for (Path p : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator) {
				Path target = out.toPath().resolve("mp3").resolve(mp3.relativize(p));
				Files.createDirectories(target.getParent());
				Files.copy(p, target, StandardCopyOption.REPLACE_EXISTING);
			}
		}
	}

	/**
	 * Writes the packages the app installs at first start into the raw resource folder, e.g.
	 * Packer.bundle(new File("stubs/data"), new File("src/main/res/raw")).
	 */
	public static void bundle(File data, File raw) throws IOException {
		File out = Files.createTempDirectory("bundle").toFile();
		for (String id : BUNDLED) {
			Files.copy(pack(read(new File(data, id + ".txt")), out).toPath(), new File(raw, id).toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
		delete(out.toPath());
	}

	// =========================
	// Sources and archives

	private static Source read(File file) throws IOException {
		Source s = new Source();
		boolean head = true;
		for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
			if (line.startsWith("#")) continue;
			if (head && line.isEmpty()) {
				head = false;
			} else if (!head) {
				if (!line.isEmpty()) s.body.add(line);
			} else if (line.startsWith("@")) {
				String[] m = line.substring(1).split(" ", 2);
				s.meta.put(m[0], m.length > 1 ? m[1] : "");
			} else {
				String[] i = line.split(": ", 2);
				s.info.put(i[0], i[1]);
			}
		}
		s.id = s.info.get("id");
		s.kind = s.meta.get("kind");
		if ("free".equals(s.meta.get("type"))) {
			// The key the app derives for free packages: SHA-256 of version and id, 32 characters.
			s.key = SecretBox.encryptStatment(Long.parseLong(s.info.get("Version Code")) + s.id).substring(0, 32);
		} else {
			s.key = String.format("%032x", new BigInteger(128, new SecureRandom()));
		}
		return s;
	}

	/**
	 * Lays out the package's folders as the app keeps them under its files folder, and zips them
	 * into out/<id>.zip.
	 */
	private static File pack(Source s, File out) throws IOException {
		File stage = Files.createTempDirectory("pack").toFile();
		switch (s.kind) {
		case "bible":
			bible(s, new File(stage, "bibles/" + s.id));
			break;
		case "dict":
			dict(s, new File(stage, "dicts/" + s.id));
			break;
		case "snotes":
			studyNotes(s, new File(stage, "study/" + s.id));
			break;
		case "plan":
			plan(s, new File(stage, "plans/" + s.meta.get("plantype")));
			break;
		case "maps":
			maps(s, new File(stage, "maps/" + s.id), new File(out, "maps"));
			break;
		case "audio":
			audio(s, new File(stage, "audio/" + s.id));
			break;
		default:	// peoples, intro, misc: the kind is the folder
			intro(s, new File(stage, s.kind + "/" + s.id));
			break;
		}
		File zip = new File(out, s.id + ".zip");
		try (ZipOutputStream z = new ZipOutputStream(new FileOutputStream(zip)); Stream<Path> files = Files.walk(stage.toPath())) {
			for (Path p : (Iterable<Path>) files.filter(Files::isRegularFile).sorted()::iterator) {
				z.putNextEntry(new ZipEntry(stage.toPath().relativize(p).toString().replace(File.separatorChar, '/')));
				Files.copy(p, z);
				z.closeEntry();
			}
		}
		delete(stage.toPath());
		return zip;
	}

	private static void delete(Path dir) throws IOException {
		try (Stream<Path> files = Files.walk(dir)) {
			files.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
		}
	}

	// =========================
	// Package kinds

	/**
	 * <id>.index (contents, notes, booknames) and one <id>.<book>.book per book, whose text is the
	 * plain verses for search, then the marked verses joined by <v/>, then the notes. Verse offset
	 * and count are bytes of the marked part, start and end characters of the plain part, note
	 * offset and count characters of the notes; the chapter-0 row holds where each part begins.
	 */
	private static void bible(Source s, File dir) throws IOException {
		SQLiteDatabase db = open(new File(dir, s.id + ".index"));
		db.execSQL("create table contents(id integer primary key, book text, chapter integer, paragraph integer, verse integer, "
				+ "verseto integer, title text, offset integer, count integer, start integer, end integer)");
		db.execSQL("create table notes(note_id text, offset integer, count integer)");
		db.execSQL("create table booknames(book_id text, shortname text, fullname text)");
		Map<String, List<String[]>> books = new LinkedHashMap<>();
		for (String line : s.body) {
			String[] p = line.split(" ", 4);
			if (p[0].equals("=")) {
				insert(db, "booknames", "book_id", p[1], "shortname", p[2], "fullname", p[3]);
			} else {
				books.computeIfAbsent(p[0], k -> new ArrayList<>()).add(new String[] {p[1], line.split(" ", 3)[2]});
			}
		}
		String toc = "";
		for (Map.Entry<String, List<String[]>> book : books.entrySet()) {
			StringBuilder plain = new StringBuilder(), marked = new StringBuilder(), notes = new StringBuilder();
			int paragraph = 0, chapter = 0;
			for (String[] v : book.getValue()) {
				chapter = Integer.parseInt(v[0].split(":")[0]);
				int verse = Integer.parseInt(v[0].split(":")[1]);
				String text = v[1];
				if (text.startsWith("¶")) {
					paragraph++;
					text = text.substring(1);
				}
				// {note} becomes a note mark, [H7225] a Strong's mark after its word
				StringBuffer t = new StringBuffer();
				Matcher m = MARKS.matcher(text);
				for (char mark = 'a'; m.find(); ) {
					String cmd;
					if (m.group(1) != null) {
						String noteId = book.getKey() + "." + chapter + "." + verse + mark;
						insert(db, "notes", "note_id", noteId, "offset", notes.length(), "count", m.group(1).length());
						notes.append(m.group(1));
						cmd = "<sup><cmd text=\"" + mark++ + "\" type=\"popup\" index=\"" + noteId + "\" src=\"notes\"/></sup>";
					} else {
						cmd = "<cmd text=\"" + m.group(2) + "\" type=\"strong\" index=\"" + m.group(2) + "\" src=\"" + s.meta.get("strongs") + "\"/>";
					}
					m.appendReplacement(t, Matcher.quoteReplacement(cmd));
				}
				m.appendTail(t);
				String search = text.replaceAll("<ti>.*?</ti>|<[^>]*>|" + MARKS.pattern(), "");
				if (marked.length() > 0) marked.append("<v/>");
				int offset = bytes(marked);
				marked.append(t);
				insert(db, "contents", "book", book.getKey(), "chapter", chapter, "paragraph", paragraph, "verse", verse, "verseto", verse,
						"offset", offset, "count", bytes(marked) - offset, "start", plain.length(), "end", plain.length() + search.length());
				plain.append(search).append('\n');
			}
			insert(db, "contents", "book", book.getKey(), "chapter", 0, "paragraph", 0, "verse", 0, "verseto", 0,
					"offset", bytes(plain), "count", bytes(marked), "start", 0, "end", 0);
			seal(new File(dir, s.id + "." + book.getKey().toLowerCase() + ".book"), plain.toString() + marked + notes, s.key);
			toc += (toc.isEmpty() ? "" : ";") + book.getKey() + ":" + chapter;
		}
		s.info.put("Table of contents", toc);
		finish(db, s);
	}

	/**
	 * <id>.index (keywords: key1, part, offset, count) and <id>.00.dict holding the entries, offset
	 * and count in bytes.
	 */
	private static void dict(Source s, File dir) throws IOException {
		SQLiteDatabase db = open(new File(dir, s.id + ".index"));
		db.execSQL("create table keywords(key1 text, part integer, offset integer, count integer)");
		StringBuilder data = new StringBuilder();
		for (Map.Entry<String, List<String>> entry : sections(s.body).entrySet()) {
			int offset = bytes(data);
			data.append(String.join("<br/>", entry.getValue()));
			insert(db, "keywords", "key1", entry.getKey(), "part", 0, "offset", offset, "count", bytes(data) - offset);
		}
		seal(new File(dir, s.id + ".00.dict"), data.toString(), s.key);
		s.info.put("Number of keys", "1");
		finish(db, s);
	}

	/**
	 * <id>.index (snotes: book, since and until as chapter*256+verse, part, offset and count in
	 * characters, start and end in bytes) and <id>.00.snotes holding the notes.
	 */
	private static void studyNotes(Source s, File dir) throws IOException {
		SQLiteDatabase db = open(new File(dir, s.id + ".index"));
		db.execSQL("create table snotes(book text, since integer, until integer, part integer, offset integer, count integer, start integer, end integer)");
		StringBuilder data = new StringBuilder();
		for (String line : s.body) {
			String[] p = line.split(" ", 3);
			int chapter = Integer.parseInt(p[1].split(":")[0]) * 256;
			String[] verses = p[1].split(":")[1].split("-");
			int start = bytes(data), offset = data.length();
			data.append(p[2]);
			insert(db, "snotes", "book", p[0], "since", chapter + Integer.parseInt(verses[0]), "until", chapter + Integer.parseInt(verses[verses.length - 1]),
					"part", 0, "offset", offset, "count", p[2].length(), "start", start, "end", bytes(data));
		}
		seal(new File(dir, s.id + ".00.snotes"), data.toString(), s.key);
		finish(db, s);
	}

	/**
	 * Peoples, books and misc introductions: <id>.index (contents: title, part, offset, count,
	 * show, and book or start..end by the range type) and <id>.00.intro holding the pages.
	 */
	private static void intro(Source s, File dir) throws IOException {
		SQLiteDatabase db = open(new File(dir, s.id + ".index"));
		db.execSQL("create table contents(title text, part integer, offset integer, count integer, show integer, book text, start integer, end integer)");
		StringBuilder data = new StringBuilder();
		for (Map.Entry<String, List<String>> page : sections(s.body).entrySet()) {
			String[] title = page.getKey().split(" @ ");
			String[] range = title[1].split("-");
			int offset = bytes(data);
			data.append(String.join("\n", page.getValue()));
			insert(db, "contents", "title", title[0], "part", 0, "offset", offset, "count", bytes(data) - offset, "show", 1,
					"book", range.length == 1 ? range[0] : null, "start", range.length == 2 ? range[0] : null, "end", range.length == 2 ? range[1] : null);
		}
		seal(new File(dir, s.id + ".00.intro"), data.toString(), s.key);
		finish(db, s);
	}

	/**
	 * plans/<type>/<id>.plan whose rows 0000-MM-DD take the readings in turn, and the pictures of
	 * "@photo MMDD" in plans/<type>/<id>/.
	 */
	private static void plan(Source s, File dir) throws IOException {
		SQLiteDatabase db = open(new File(dir, s.id + ".plan"));
		db.execSQL("create table plan(_date text primary key, content blob)");
		int i = 0;
		for (LocalDate day = LocalDate.of(2000, 1, 1); day.getYear() == 2000; day = day.plusDays(1)) {
			String text = s.body.get(i++ % s.body.size());
			insert(db, "plan", "_date", "0000" + day.toString().substring(4), "content",
					XZipConnector.getBytesWithZippedEncryption(text.getBytes(StandardCharsets.UTF_8), s.key));
		}
		finish(db, s);
		if (s.meta.containsKey("photo")) {
			new File(dir, s.id).mkdirs();
			picture(new File(dir, s.id + "/" + s.meta.get("photo") + ".png"), s.id.hashCode());
		}
	}

	/**
	 * <id>.maps (mapdata: id Book.chapter, map the KML deflated and encrypted); "site:" sections
	 * become plain KML files of the maps site in site.
	 */
	private static void maps(Source s, File dir, File site) throws IOException {
		SQLiteDatabase db = open(new File(dir, s.id + ".maps"));
		db.execSQL("create table mapdata(id text, map blob)");
		File temp = File.createTempFile("map", ".kml");
		for (Map.Entry<String, List<String>> map : sections(s.body).entrySet()) {
			String kml = kml(map.getValue());
			if (map.getKey().startsWith("site:")) {
				site.mkdirs();
				Files.write(new File(site, map.getKey().substring(5) + ".kml").toPath(), kml.getBytes(StandardCharsets.UTF_8));
			} else {
				XZipConnector.saveStringWithZippedEncryption(temp.getPath(), kml, s.key);
				insert(db, "mapdata", "id", map.getKey(), "map", Files.readAllBytes(temp.toPath()));
			}
		}
		temp.delete();
		finish(db, s);
	}

	/**
	 * <id>.audio (target: key Book.chapter, target "chapter\nfile" encrypted, seq in play order).
	 */
	private static void audio(Source s, File dir) throws IOException {
		SQLiteDatabase db = open(new File(dir, s.id + ".audio"));
		db.execSQL("create table target(key text, target blob, seq integer)");
		for (int i = 0; i < s.body.size(); i++) {
			String[] p = s.body.get(i).split(" ");
			insert(db, "target", "key", p[0], "target",
					XZipConnector.getBytesWithZippedEncryption(p[1].replace('/', '\n').getBytes(StandardCharsets.UTF_8), s.key), "seq", i + 1);
		}
		finish(db, s);
	}

	// =========================
	// Writers

	private static SQLiteDatabase open(File file) {
		file.getParentFile().mkdirs();
		SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null);
		db.setVersion(1);
		return db;
	}

	private static void insert(SQLiteDatabase db, String table, Object... pairs) {
		ContentValues values = new ContentValues();
		for (int i = 0; i < pairs.length; i += 2) {
			Object v = pairs[i + 1];
			if (v instanceof byte[]) {
				values.put((String) pairs[i], (byte[]) v);
			} else if (v instanceof Integer) {
				values.put((String) pairs[i], (Integer) v);
			} else {
				values.put((String) pairs[i], (String) v);
			}
		}
		db.insertOrThrow(table, null, values);
	}

	/**
	 * The info table, signed with the package key the way InfoDatabase.verifySignature checks it.
	 */
	private static void finish(SQLiteDatabase db, Source s) {
		db.execSQL("create table info(type text, value text, extra text)");
		String signature = SecretBox.genInfoSignature(new ArrayList<>(s.info.values()), s.key);
		for (Map.Entry<String, String> row : s.info.entrySet()) {
			insert(db, "info", "type", row.getKey(), "value", row.getValue());
		}
		insert(db, "info", "type", "Signature", "value", signature);
		db.close();
	}

	private static void seal(File file, String text, String key) throws IOException {
		Files.write(file.toPath(), XZipConnector.getBytesWithZippedEncryption(text.getBytes(StandardCharsets.UTF_8), key));
	}

	private static int bytes(CharSequence text) {
		return text.toString().getBytes(StandardCharsets.UTF_8).length;
	}

	/**
	 * "== name" lines open sections; the lines up to the next one belong to it.
	 */
	private static Map<String, List<String>> sections(List<String> body) {
		Map<String, List<String>> sections = new LinkedHashMap<>();
		List<String> lines = null;
		for (String line : body) {
			if (line.startsWith("== ")) {
				sections.put(line.substring(3), lines = new ArrayList<>());
			} else {
				lines.add(line);
			}
		}
		return sections;
	}

	/**
	 * "name | description | lng,lat ; lng,lat" lines: one point is a place, more are a line.
	 */
	private static String kml(List<String> places) {
		StringBuilder kml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<kml xmlns=\"http://www.opengis.net/kml/2.2\"><Document>\n");
		for (String place : places) {
			String[] f = place.split("\\|");
			String[] points = f[2].trim().split(" ; ");
			String shape = points.length > 1 ? "LineString" : "Point";
			kml.append("<Placemark>").append(element("name", f[0].trim())).append(element("description", f[1].trim()))
					.append("<").append(shape).append("><coordinates>\n");
			for (String point : points) {
				kml.append(point).append(",0\n");
			}
			kml.append("</coordinates></").append(shape).append("></Placemark>\n");
		}
		return kml.append("</Document></kml>\n").toString();
	}

	/**
	 * An XML element; an empty value gives the empty-element form.
	 */
	static String element(String name, String value) {
		if (value.isEmpty()) return "<" + name + "/>";
		return "<" + name + ">" + value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;") + "</" + name + ">";
	}

	/**
	 * A small solid PNG in a light colour that comes from the seed.
	 */
	private static void picture(File file, int seed) throws IOException {
		BufferedImage image = new BufferedImage(48, 48, BufferedImage.TYPE_INT_RGB);
		for (int i = 0; i < 48 * 48; i++) {
			image.setRGB(i % 48, i / 48, 0x808080 | seed & 0x7f7f7f);
		}
		ImageIO.write(image, "png", file);
	}
}
