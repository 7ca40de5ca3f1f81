/*
 * Sends a multipart/form-data POST on a background thread and hands the HTTP status, header fields
 * and response body to a PostResponse callback. connect builds a Poster thread with an anonymous
 * PosterRobot that sets the content type, writes the form fields and an optional file part, and
 * reads the whole reply into a byte array. Each Poster waits in 100 ms steps until it can claim
 * the shared isBusy flag through tryAcquire, so at most one request per instance is in flight, and
 * it clears the flag when it finishes. A successful reply reaches the callback through a Handler
 * made on the constructing thread, while failure codes -2 (no connection) and -1 (I/O error) are
 * passed directly from the worker thread.
 */
package com.fennoria.BibleReader.Net.Https;

import android.os.Handler;

import com.fennoria.BibleReader.Common.Tools.Cat;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

public class EZURLPost {
	/**
	 * The millisecond timestamp makes the boundary differ between instances; the header and the
	 * body both use this one string, so they always match.
	 */
	private final String BOUNDARY = "------********" + System.currentTimeMillis();
	private final String TWO_HYPHENS = "--";
	private final String LINE_END = "\r\n";
	/**
	 * Closes one part and opens the next: with boundary B it writes CRLF, "--B", CRLF.
	 */
	private final String END_BOUNDARY = LINE_END + TWO_HYPHENS + BOUNDARY + LINE_END;
	private final String DEFAULT_FILENAME = "upload.file";
	private final int BUF_SIZE = 16384;
	private final Handler mHandler;
	/**
	 * Only tryAcquire sets this to true; volatile so a release written by one Poster thread is
	 * seen by another that is polling.
	 */
	private volatile boolean isBusy;
	/**
	 * Holds the most recently started Poster, so disconnect only reaches that request.
	 */
	private Poster poster;

	public interface PostResponse {
		public void onResponse(int httpCode, Map<String, List<String>> map, byte[] returnData);
	}

	/**
	 * One-shot thread: connect stores its arguments and calls start, and Thread.start throws
	 * IllegalThreadStateException if called twice, so each Poster serves one request.
	 */
	class Poster extends Thread {
		private String mTarget = null;
		private PosterRobot mRobot = null;
		private PostResponse mCallback = null;
		private boolean mSetOutput = false;
		/**
		 * Shared with the thread started by kill and with the Runnable posted to the Handler.
		 */
		HttpURLConnection conn = null;

		public void connect(String target, boolean doOutput, PosterRobot robot, PostResponse response) {
			mRobot = robot;
			mCallback = response;
			mTarget = target;
			mSetOutput = doOutput;
			start();
		}

		/**
		 * The disconnect runs on a new thread, so the caller does not wait for it; if no
		 * connection exists yet, it does nothing.
		 */
		public void kill() {
			new Thread(new Runnable() {
				@Override
				public void run() {
					if (conn != null) {
						conn.disconnect();
					}
				}
			}).start();

		}

		/**
		 * Returns null when the URL is malformed, opening fails, or any step of setup or connect
		 * throws. The https test reads mTarget rather than target; run passes mTarget, so the two
		 * agree.
		 */
		private HttpURLConnection startConnection(String target, boolean trustAll) {
			HttpURLConnection conn = null;

			try {
				URL url = new URL(target);
				if (mTarget.startsWith("https://")) {
					conn = EZHttpsUtils.openConnection(url, trustAll);
				} else {
					conn = (HttpURLConnection) url.openConnection();
				}
			} catch (MalformedURLException e) {
				e.printStackTrace();
				Cat.d("HttpsPost", "stop at 1:" + e.getMessage());
			} catch (IOException e) {
				e.printStackTrace();
			}

			if (conn == null) {
				return null;
			}

			conn.setDoInput(true); // allows input to the url connection
			conn.setDoOutput(mSetOutput);
			conn.setInstanceFollowRedirects(true);
			conn.setUseCaches(false);
			// 10000 ms read timeout; no connect timeout is set here.
			conn.setReadTimeout(10000);

			try {
				conn.setRequestMethod("POST");

				// The robot hooks run before connect(), because request properties cannot be
				// changed once the connection is open.
				if (conn instanceof HttpsURLConnection) {
					mRobot.onPrepareHttps((HttpsURLConnection) conn);
				}

				mRobot.onPrepare(conn);

				conn.connect();

			} catch (Exception e) {
				conn = null;
			}

			return conn;
		}

		@Override
		public void run() {
			// Polls every 100 ms; an interrupt while waiting ends the thread with no callback and
			// without touching isBusy.
			while (!tryAcquire()) {
				try {
					sleep(100);
				} catch (InterruptedException e1) {
					e1.printStackTrace();
					return;
				}
			}

			// The flag must be released on every early return, or later requests would poll
			// forever.
			if (mRobot == null) {
				isBusy = false;
				return;
			}

			try {
				conn = startConnection(mTarget, false);

				if (conn == null) {
					isBusy = false;
					if (mCallback != null) {
						// -2 means no connection could be set up; this call runs on the worker
						// thread, not through mHandler.
						mCallback.onResponse(-2, null, null);
					}
					return;
				}

				Cat.d("HttpsPost", "ready");
				mRobot.onOutput(conn.getOutputStream()); // send request

				final int response = conn.getResponseCode();
				Cat.d("HttpsPost", "The response code: " + response);

				// For a status of 400 or more the body is read from the error stream; if that is
				// null, getInputStream is used instead.
				InputStream in = response >= 400 ? conn.getErrorStream() : null;
				final byte[] returnData = mRobot.onInput(in != null ? in : conn.getInputStream()); // get respond

				if (mCallback != null) {
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							mCallback.onResponse(response, conn.getHeaderFields(), returnData);
						}
					});
				}

				// Only replies shorter than 50 bytes are logged, decoded as UTF-8.
				if (returnData.length < 50) {
					Cat.d("HttpsPost", "reply=" + new String(returnData, "UTF-8"));
				}

			} catch (IOException e) {
				e.printStackTrace();
				Cat.d("HttpsPost", "stop at 3:" + e.getMessage());
				if (mCallback != null) {
					// -1 means an I/O error after connecting; it is also delivered on the worker
					// thread.
					mCallback.onResponse(-1, null, null);
				}
			} finally {
				if (conn != null) {
					conn.disconnect();
				}
			}

			isBusy = false;
		}
	}

	/**
	 * Poster calls these in order: onPrepareHttps (HTTPS only), onPrepare, onOutput, then onInput.
	 */
	private interface PosterRobot {
		public void onPrepare(HttpURLConnection conn);

		public void onPrepareHttps(HttpsURLConnection conn);

		public void onOutput(OutputStream os) throws IOException;

		public byte[] onInput(InputStream is) throws IOException;
	}

	/**
	 * Handler() binds to the Looper of the constructing thread and throws if that thread has none,
	 * so build this on a Looper thread such as the main thread.
	 */
	public EZURLPost() {
		mHandler = new Handler();
		isBusy = false;
	}

	/**
	 * Check and set happen under one lock, so two Posters cannot both claim the flag.
	 */
	private synchronized boolean tryAcquire() {
		if (isBusy) {
			return false;
		}
		isBusy = true;
		return true;
	}

	public void disconnect() {
		if (poster != null) {
			poster.kill();
		}
	}

	/**
	 * Sends form fields only, with no file part.
	 */
	public void connect(String target, Map<String, String> postData, PostResponse response) {
		connect(target, postData, null, null, response);
	}

	/**
	 * Each call makes a new Poster and replaces the poster field; an earlier Poster still runs,
	 * and the new one waits on isBusy until it finishes.
	 */
	public void connect(String target, final Map<String, String> postData, final byte[] outData, final String filename, PostResponse response) {

		poster = new Poster();

		poster.connect(target, true, new PosterRobot() {
			@Override
			public void onPrepare(HttpURLConnection conn) {
				try {
					// startConnection has already set POST; this sets it again before the content
					// type.
					conn.setRequestMethod("POST");
				} catch (ProtocolException e) {
					e.printStackTrace();
				}

				conn.setRequestProperty("Content-Type", "multipart/form-data; charset=utf-8; boundary=" + BOUNDARY);
			}

			@Override
			public void onPrepareHttps(HttpsURLConnection conn) {}

			@Override
			public void onOutput(OutputStream os) throws IOException {
				Cat.d("HttpsPost", "sent out");

				DataOutputStream dos = new DataOutputStream(os);

				// With postData {a=1} the body becomes "--B", CRLF, the name="a" header, two
				// CRLFs, "1", then END_BOUNDARY. writeBytes keeps only the low eight bits of each
				// char in keys and values.
				String text = TWO_HYPHENS + BOUNDARY + LINE_END;
				if (postData != null) {
					for (String k : postData.keySet()) {
						text += "Content-Disposition: form-data; name=\"" + k + "\"" + LINE_END + LINE_END + postData.get(k);
						text += END_BOUNDARY;
					}
				}
				dos.writeBytes(text);


				if (outData != null) {
					// The file part always uses the field name uploaded_file, and the filename
					// falls back to upload.file when null.
					dos.writeBytes("Content-Disposition: form-data; name=\"uploaded_file\";" + "filename=\"" + (filename == null ? DEFAULT_FILENAME : filename) + "\"" + LINE_END);
					dos.writeBytes("Content-Type: application/octet-stream" + LINE_END + LINE_END);
					dos.write(outData, 0, outData.length);
					dos.writeBytes(END_BOUNDARY);
				}

				dos.flush();
				// Closing the stream ends the request body before run asks for the response code.
				dos.close();
			}

			@Override
			public byte[] onInput(InputStream is) throws IOException {
				Cat.d("HttpsPost", "read in");

				ByteArrayOutputStream baos = new ByteArrayOutputStream();

				int readCount = 0;
				byte[] buf = new byte[BUF_SIZE];

				// Reads in 16384-byte chunks until read returns -1, so the whole reply is held in
				// memory.
				while ((readCount = is.read(buf, 0, BUF_SIZE)) >= 0) {
					baos.write(buf, 0, readCount);
				}

				is.close();

				baos.flush();
				baos.close();

				return baos.toByteArray();
			}
		}, response);
	}
}
