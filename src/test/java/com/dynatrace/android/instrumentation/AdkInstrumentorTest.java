/*
 * Checks that malformed command lines end in the usage error, and that loading a properties file
 * applies its switches to the shared config and log level.
 */
package com.dynatrace.android.instrumentation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.logging.Level;

import org.junit.Test;

import unnamed.LogConfig;

/** The usage error and reading the properties file. */
public class AdkInstrumentorTest {
	@Test
	public void badArgumentsEndInTheUsageError() {
		// Covers no arguments, an APK without a properties file, and an input that is not an .apk.
		for (String[] args : new String[][] {{}, {"app.apk"}, {"app.zip", "-prop", "agent.properties"}}) {
			try {
				AdkInstrumentor.main(args);
				fail();
			}
			catch (IllegalArgumentException e) {
				assertEquals("Usage error!", e.getMessage());
			}
		}
	}

	@Test
	public void loadsPropertiesAfterAByteOrderMark() throws Exception {
		File file = new File("target/bom.properties");
		// The leading byte order mark must not become part of the first key, or DTXLogLevel would
		// not be found.
		Files.write(file.toPath(), ("\uFEFFDTXLogLevel=FINEST\nDTXInstrumentWebRequestTagging=false\n"
			+ "DTXInstrumentAutoUserAction=false\nDTXInstrumentGPSLocation=true\n").getBytes(StandardCharsets.UTF_8));
		AdkInstrumentor.resetConfig();
		try {
			assertEquals("FINEST", AdkInstrumentor.loadProperties(file.getPath()).getProperty("DTXLogLevel"));
			assertTrue(AdkInstrumentor.getLogger().isLoggable(Level.FINEST));
			assertTrue("tagging stays on while timing is on", AdkInstrumentor.config.isWebRequestTaggingEnabled());
			assertFalse(AdkInstrumentor.config.isAutoUserActionEnabled());
			assertTrue(AdkInstrumentor.config.isGpsLocationEnabled());
			// Loading false after true checks that this switch cannot be turned back off.
			Files.write(file.toPath(), "DTXInstrumentGPSLocation=false".getBytes(StandardCharsets.UTF_8));
			AdkInstrumentor.loadProperties(file.getPath());
			assertTrue("GPS only turns on", AdkInstrumentor.config.isGpsLocationEnabled());
			// A missing file must throw an IllegalArgumentException whose message names the path,
			// so fail is never reached.
			AdkInstrumentor.loadProperties("target/missing.properties");
			fail();
		}
		catch (IllegalArgumentException e) {
			assertTrue(e.getMessage().contains("missing.properties"));
		}
		finally {
			// Restoring the log level and config keeps this test from changing the state other
			// tests see.
			LogConfig.setLogLevel("INFO");
			AdkInstrumentor.resetConfig();
		}
	}
}
