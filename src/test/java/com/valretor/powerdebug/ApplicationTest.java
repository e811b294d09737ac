/*
 * Checks that the shared server answers a device request and that stop deactivates the Spring
 * context and shuts down the HTTP listener.
 */
package com.valretor.powerdebug;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.net.ConnectException;

import org.junit.Test;
import org.springframework.context.ConfigurableApplicationContext;

public class ApplicationTest {

	@Test
	public void startServesTheDevicesAndStopClosesTheContext() throws IOException {
		TestServer.ensureStarted();
		assertEquals("This device has no TraceObject.", TestServer.device("status", "NONE").get("message").asText());

		// The context is captured before stop so its state can be checked afterwards.
		// TestServer.ensureStarted starts a fresh application for later tests once this one is
		// inactive.
		ConfigurableApplicationContext ctx = (ConfigurableApplicationContext) Application.ctx;
		new Application().stop(new String[0]);
		assertFalse(ctx.isActive());
		try {
			TestServer.get(TestServer.GATEWAY, "status", "NONE");
			fail("web server still answers");
		} catch (ConnectException e) {
		}
	}
}
