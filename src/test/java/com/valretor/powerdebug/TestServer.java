/*
 * Starts the real application with free HTTP and FTP ports, then talks to it as a device does: GET
 * requests with the gateway User-Agent, JSON answers, and FTP uploads from a chosen source
 * address. get, device and upload read the static port fields, so ensureStarted must run first.
 */
package com.valretor.powerdebug;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URL;

import org.apache.commons.io.IOUtils;
import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.springframework.context.ConfigurableApplicationContext;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

//Startet das echte Programm einmal je Testlauf (neu, falls ein Test es beendet hat) und spricht als Gerät mit ihm
class TestServer {
	static final String GATEWAY = "berofix VoIP Gateway";
	static int httpPort;
	static int ftpPort;

	/**
	 * Synchronized so that concurrent callers cannot start two applications. An inactive context
	 * triggers a new start on new ports.
	 */
	static synchronized void ensureStarted() throws IOException {
		if(Application.ctx != null && ((ConfigurableApplicationContext) Application.ctx).isActive())
			return;
		// freePort closes its socket before returning, so the port is only likely free until the
		// application binds it.
		httpPort = freePort();
		ftpPort = freePort();
		Application.start(new String[] {"--server.port=" + httpPort, "--powerdebug.ftpserver.port=" + ftpPort});
	}

	static String get(String userAgent, String cmd, String serial) throws IOException {
		// cmd and serial go into the query string without URL encoding.
		HttpURLConnection con = (HttpURLConnection) new URL("http://127.0.0.1:" + httpPort + "/powerdebug?cmd=" + cmd + "&serial=" + serial).openConnection();
		con.setRequestProperty("User-Agent", userAgent);
		try (InputStream in = con.getInputStream()) {
			return IOUtils.toString(in, "UTF-8");
		}
	}

	static JsonNode device(String cmd, String serial) throws IOException {
		return new ObjectMapper().readTree(get(GATEWAY, cmd, serial));
	}

	//Meldet sich wie das Gerät von der Adresse 'from' per FTP an und lädt eine Datei hoch; false, wenn die Anmeldung scheitert
	static boolean upload(String from, String user, String pass, String name, String content) throws IOException {
		FTPClient ftp = new FTPClient();
		ftp.connect(InetAddress.getByName("127.0.0.1"), ftpPort, InetAddress.getByName(from), 0);
		try {
			if(!ftp.login(user, pass))
				return false;
			ftp.enterLocalPassiveMode();
			ftp.setFileType(FTP.BINARY_FILE_TYPE);
			// Returns true only when both the store and the logout succeed.
			return ftp.storeFile(name, IOUtils.toInputStream(content, "UTF-8")) && ftp.logout();
		} finally {
			ftp.disconnect();
		}
	}

	private static int freePort() throws IOException {
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}
}
