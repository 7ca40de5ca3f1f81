/*
 * Adapts the Apache HttpClient SSLSocketFactory so its sockets come from a TLS SSLContext built
 * with the given trust managers. The truststore only goes to the parent constructor. Both
 * createSocket overrides, the plain one and the one layered over an existing socket, delegate to
 * that context's socket factory.
 */
package com.fennoria.BibleReader.Net.Https;

import java.io.IOException;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

import org.apache.http.conn.ssl.SSLSocketFactory;

public class HttpSSLSocketFactory extends SSLSocketFactory {

	SSLContext sslContext = SSLContext.getInstance("TLS");

	public HttpSSLSocketFactory(KeyStore truststore, TrustManager[] tm) throws NoSuchAlgorithmException, KeyManagementException, KeyStoreException, UnrecoverableKeyException {
		super(truststore);
		// A null key manager array means no client certificate is offered, and a null SecureRandom
		// selects the default source.
		sslContext.init(null, tm, null);
	}

	@Override
	public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException, UnknownHostException {
		return sslContext.getSocketFactory().createSocket(socket, host, port, autoClose);
	}

	@Override
	public Socket createSocket() throws IOException {
		return sslContext.getSocketFactory().createSocket();
	}
}
