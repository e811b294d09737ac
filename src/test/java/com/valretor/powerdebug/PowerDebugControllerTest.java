/*
 * Acts as a gateway device on the powerdebug endpoint through createtrace, start, FTP upload,
 * status and stop, and checks the JSON answers and the files under traces/. Each serial carries
 * the current time so that tests sharing one server do not collide.
 */
package com.valretor.powerdebug;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.apache.commons.compress.compressors.gzip.GzipCompressorInputStream;
import org.apache.commons.io.IOUtils;
import org.junit.Before;
import org.junit.Test;

import com.fasterxml.jackson.databind.JsonNode;

public class PowerDebugControllerTest {

	@Before
	public void startServer() throws IOException {
		// Starts the server only when no active context exists, so later tests reuse the one
		// already running.
		TestServer.ensureStarted();
	}

	private static String message(String cmd, String serial) throws IOException {
		return TestServer.device(cmd, serial).get("message").asText();
	}

	@Test
	public void createtraceAnswersTheTraceAndMakesItsDirectory() throws IOException {
		String serial = "CT" + System.currentTimeMillis();
		JsonNode pd = TestServer.device("createtrace", serial);
		assertEquals(serial, pd.get("serial").asText());
		assertEquals("127.0.0.1", pd.get("ip").asText());
		assertEquals(String.valueOf(TestServer.ftpPort), pd.get("ftpPort").asText());
		assertEquals("5000", pd.get("tcpdumpPort").asText());
		assertEquals("514", pd.get("sysLogPort").asText());
		assertEquals("UNKNOWN", pd.get("status").asText());
		// Uploads log in with the serial as user and this 15-character password.
		assertEquals(15, pd.get("ftpPass").asText().length());
		// The trace directory is traces/<serial>/<startTime>, relative to the working directory.
		// It must exist right after createtrace, before any upload.
		assertTrue(new File("traces/" + serial + "/" + pd.get("startTime").asText()).isDirectory());
		TestServer.device("stop", serial);
	}

	@Test
	public void createtraceRefusesDuplicateEscapingAndEmptySerials() throws IOException {
		String serial = "DUP" + System.currentTimeMillis();
		TestServer.device("createtrace", serial);
		assertEquals("This device has already a TraceObject.", message("createtrace", serial));
		TestServer.device("stop", serial);
		// A serial such as ../x, which would leave traces/, is refused and nothing is registered
		// for it.
		assertEquals("'serial' is not a valid serial.", message("createtrace", "../x"));
		assertEquals("'serial' is a required parameter.", message("createtrace", ""));
		assertFalse(Application.deviceList.containsKey("../x"));
	}

	@Test
	public void startIsPendingUntilTheDeviceUploadsOverFtp() throws IOException {
		String serial = "UP" + System.currentTimeMillis();
		JsonNode pd = TestServer.device("createtrace", serial);
		// start only makes the trace pending. It turns STARTED on the first upload from the
		// trace's ip.
		assertEquals("Trace for '" + serial + "' has been started sucessfully.", message("start", serial));
		assertEquals("START_PENDING", message("status", serial));

		//Eine Verbindung von einer anderen Adresse darf hochladen, startet die Trace aber nicht
		assertTrue(TestServer.upload("127.0.0.2", serial, pd.get("ftpPass").asText(), "eth1.pcap", "other"));
		assertEquals("START_PENDING", message("status", serial));
		assertTrue(TestServer.upload("127.0.0.1", serial, pd.get("ftpPass").asText(), "eth0.pcap", "packets"));
		assertTrue(new File(pd.get("path").asText(), "eth0.pcap").isFile());
		assertEquals("STARTED", message("status", serial));
		assertEquals("Trace for '" + serial + "' has already started.", message("start", serial));
		TestServer.device("stop", serial);
	}

	@Test
	public void stopPacksTheUploadedFilesAndForgetsTheDevice() throws IOException {
		String serial = "ST" + System.currentTimeMillis();
		JsonNode pd = TestServer.device("createtrace", serial);
		String pass = pd.get("ftpPass").asText();
		TestServer.device("start", serial);
		assertTrue(TestServer.upload("127.0.0.1", serial, pass, "syslog.txt", "line one"));

		// Stop packs the trace into traces/<serial>/<serial>_*.tar.gz, deletes the trace directory
		// and forgets the device.
		assertEquals("Trace for '" + serial + "' was successfully stopped.", message("stop", serial));
		assertEquals("This device has no TraceObject.", message("status", serial));
		assertFalse(new File(pd.get("path").asText()).exists());
		File[] packed = new File("traces/" + serial).listFiles();
		assertEquals(1, packed.length);
		assertTrue(packed[0].getName().matches(serial + "_.*\\.tar\\.gz"));
		try (TarArchiveInputStream tar = new TarArchiveInputStream(new GzipCompressorInputStream(new FileInputStream(packed[0])))) {
			TarArchiveEntry e = tar.getNextTarEntry();
			assertEquals("syslog.txt", e.getName());
			assertEquals("line one", IOUtils.toString(tar, "UTF-8"));
		}
		// After stop the FTP session for this serial and password no longer succeeds.
		assertFalse(TestServer.upload("127.0.0.1", serial, pass, "late.txt", "x"));
	}

	@Test
	public void unknownSerialsHaveNoTraceObject() throws IOException {
		for(String cmd : new String[] {"start", "status", "stop"})
			assertEquals("This device has no TraceObject.", message(cmd, "NONE" + System.currentTimeMillis()));
	}

	@Test
	public void onlyGatewaysWithKnownCommandsAreAnswered() throws IOException {
		// Any User-Agent other than the gateway string gets an empty body and creates no trace.
		assertEquals("", TestServer.get("curl/8.0", "createtrace", "GUARD"));
		assertFalse(Application.deviceList.containsKey("GUARD"));
		assertEquals("'reboot' is not a valid command.", message("reboot", "GUARD"));
	}
}
