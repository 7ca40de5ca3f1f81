/*
 * Builds trust from a single X.509 certificate and opens HTTPS connections that can be bound to
 * it. initTrustManagers must run before openConnection is asked for custom SSL, because each such
 * connection reads the shared static trustManagers array. setupDefaultCookieManager installs a
 * process-wide cookie store that URL connections opened afterward use.
 */
package com.fennoria.BibleReader.Net.Https;

import java.io.IOException;
import java.io.InputStream;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.URL;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

public class EZHttpsUtils {
	
	/**
	 * Shared by every openConnection call. When null, an SSLContext initialised with it falls back
	 * to the platform's default trust managers.
	 */
	private static TrustManager[] trustManagers = null;
	/**
	 * Reads one certificate and replaces trustManagers with managers that trust only it, and a
	 * null stream clears them. On any caught failure the previous array is kept and the error is
	 * only printed.
	 */
	public static void initTrustManagers(final InputStream certificate) {
		if (certificate == null) {
			trustManagers = null;
			return;
		}
		try {
			final CertificateFactory cf = CertificateFactory.getInstance("X.509");
			final Certificate ca = cf.generateCertificate(certificate);
	
			// Create a KeyStore containing our trusted CAs
			final String keyStoreType = KeyStore.getDefaultType();
			final KeyStore keyStore = KeyStore.getInstance(keyStoreType);
			// Loading with a null stream creates an empty store, which must happen before an entry
			// can be set.
			keyStore.load(null, null);
			keyStore.setCertificateEntry("ca", ca);
	
			// Create a TrustManager that trusts the CAs in our
			// KeyStore
			final String tmfAlgorithm = TrustManagerFactory
					.getDefaultAlgorithm();
			final TrustManagerFactory tmf = TrustManagerFactory
					.getInstance(tmfAlgorithm);
			tmf.init(keyStore);
	
			// Everything is initialized properly.
			trustManagers = tmf.getTrustManagers();
		} catch (final CertificateException e) {
			e.printStackTrace();
		} catch (final NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (final IOException e) {
			e.printStackTrace();
		} catch (final KeyStoreException e) {
			e.printStackTrace();
		}
	}
	
	public static TrustManager[] getTrustManagers() {return trustManagers;}
	
	/**
	 * Replaces the JVM-wide cookie handler, so cookies held by an earlier manager stop being used.
	 */
	public static void setupDefaultCookieManager() {
		CookieManager cookieManager = new CookieManager();
		CookieHandler.setDefault(cookieManager);
	}
	
	/**
	 * Returns null if opening or the cast fails. If the TLS setup fails, the error is printed and
	 * the connection is returned without the custom factory or the timeout.
	 */
	public static HttpsURLConnection openConnection(final URL url, boolean isCustomSSL) throws IOException {
		HttpsURLConnection connection = null;
		try {
			connection = (HttpsURLConnection)url.openConnection();
			if(isCustomSSL){
				// The custom context changes only which certificates are trusted; host names are
				// still checked by the default verifier.
				connection.setHostnameVerifier(HttpsURLConnection.getDefaultHostnameVerifier());
				SSLContext sslContext = SSLContext.getInstance( "TLS" );
				// A fresh context is built for each connection, so a later initTrustManagers
				// affects only connections opened after it.
				sslContext.init(null, trustManagers, new SecureRandom());
				connection.setSSLSocketFactory(sslContext.getSocketFactory());
			}
			// 150000 ms, that is 150 seconds to establish the connection.
			connection.setConnectTimeout(150000);
		} catch (final Exception e) {
			e.printStackTrace();
		}
		return connection;
	}
}
