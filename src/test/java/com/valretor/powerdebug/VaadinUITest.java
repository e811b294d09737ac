/*
 * Builds a VaadinUI directly and checks what the Action buttons of its two tables do to traces
 * created over HTTP.
 */
package com.valretor.powerdebug;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;

import org.junit.Before;
import org.junit.Test;

import com.vaadin.server.Extension;
import com.vaadin.server.FileDownloader;
import com.vaadin.server.FileResource;
import com.vaadin.ui.Button;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Table;
import com.vaadin.ui.VerticalLayout;

public class VaadinUITest {

	@Before
	public void startServer() throws IOException {
		TestServer.ensureStarted();
	}

	/**
	 * Tables sit in the layout at index 2 of the content. Table 0 is keyed by serial and table 1
	 * by packed file name.
	 */
	private static Button action(int table, Object itemId) {
		VaadinUI ui = new VaadinUI();
		ui.init(null);
		HorizontalLayout tables = (HorizontalLayout) ((VerticalLayout) ui.getContent()).getComponent(2);
		return (Button) ((Table) tables.getComponent(table)).getItem(itemId).getItemProperty("Action").getValue();
	}

	@Test
	public void terminateStopsAndPacksTheRunningTrace() throws IOException {
		String serial = "UI" + System.currentTimeMillis();
		TestServer.device("createtrace", serial);

		Button terminate = action(0, serial);
		terminate.click();
		// The trace is expected to be gone and packed only after this second click.
		terminate.click();
		assertFalse(Application.deviceList.containsKey(serial));
		String[] packed = new File("traces/" + serial).list();
		assertEquals(1, packed.length);
		assertTrue(packed[0].matches(serial + "_.*\\.tar\\.gz"));
	}

	@Test
	public void downloadServesEachPackedFile() throws IOException {
		String serial = "DL" + System.currentTimeMillis();
		TestServer.device("createtrace", serial);
		TestServer.device("stop", serial);
		File packed = new File("traces/" + serial).listFiles()[0];

		Button download = action(1, packed.getName());
		FileDownloader fd = null;
		// Keeps the last extension, so the button must carry only a FileDownloader.
		for(Extension e : download.getExtensions())
			fd = (FileDownloader) e;
		// Canonical files are compared so that relative traces/ paths match absolute ones.
		assertEquals(packed.getCanonicalFile(), ((FileResource) fd.getFileDownloadResource()).getSourceFile().getCanonicalFile());
	}
}
