/*
 * Runs the instrumentor end to end on the shared sample APK with the project's agent.properties
 * and checks the output's dex, assets, manifest and classes. It then feeds in inputs that must be
 * refused: an instrumented APK, an older agent, a class in the agent's package, Instant Run, no
 * features, and a dex limit on an APK that is not multidex. A refusal means exit status 1, the
 * expected message and no output APK. A FINEST run must leave disassembled classes in the work
 * dir.
 */
package com.dynatrace.android.instrumentation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Properties;
import java.util.zip.ZipFile;

import org.junit.Test;

/** An APK instrumented end to end, the refusals, and the disassembly at FINEST. */
public class PipelineTest {
	@Test
	public void instrumentsAnApkEndToEnd() throws Exception {
		// Every line of agent.properties is passed on as it stands.
		String log = Fixture.run(Fixture.app(), "e2e", Files.readAllLines(new File("agent.properties").toPath())
			.toArray(new String[0]));
		assertTrue(log, log.startsWith("0\n") && log.contains("Auto-Instrumentation finished"));
		assertTrue(log, log.matches("(?s).*Using [^\n]* 7\\.2\\.4\\.1262\n.*"));

		File out = new File("target/it/e2e/app/dist/app.apk");
		try (ZipFile zip = new ZipFile(out)) {
			// A single dex means the agent classes are merged into classes.dex.
			assertEquals(1, zip.stream().filter(e -> e.getName().endsWith(".dex")).count());
			Properties props = new Properties();
			props.load(zip.getInputStream(zip.getEntry("assets/agent.properties")));
			assertEquals("7.2.4.1262", props.getProperty("DTXAgentVersion"));
			// The manifest declares no application class, so the base Application is recorded.
			assertEquals("android.app.Application", props.getProperty("application.class"));
		}
		String manifest = Fixture.exec(out.getParentFile(), "aapt", "dump", "xmltree", "app.apk", "AndroidManifest.xml");
		assertTrue(manifest, manifest.contains("android.permission.INTERNET"));
		assertTrue(manifest, manifest.contains("android.permission.ACCESS_NETWORK_STATE"));

		assertTrue(Fixture.smali(out, "classes.dex", "com/example/app/MainActivity").contains(Fixture.CALLBACK));
		assertTrue(Fixture.smali(out, "classes.dex", "com/dynatrace/android/agent/Dynatrace").contains("7.2.4.1262"));
		// The sample app's dex holds no okhttp3 classes, so the OkHttp hook must not be merged.
		assertEquals("no OkHttp classes, no OkHttp agent jar", "",
			Fixture.smali(out, "classes.dex", "com/dynatrace/android/callback/OkCallback"));
	}

	@Test
	public void refusesWhatItCannotInstrument() throws Exception {
		File again = new File("target/it/e2e/app/dist/app.apk");
		// Reuses the end-to-end output, running that test first when its output is missing, since
		// JUnit does not fix the order of tests.
		if (!again.exists())
			instrumentsAnApkEndToEnd();
		File dir = new File("target/it/again");
		dir.mkdirs();
		Files.copy(again.toPath(), new File(dir, "app.apk").toPath(), StandardCopyOption.REPLACE_EXISTING);
		refused(new File(dir, "app.apk"), "again", "already underwent auto-instrumentation");

		String agent = "package com.dynatrace.android.agent; public class Dynatrace { public static final String VERSION = \"6.5.1.100\"; }";
		// An app that already contains the agent class with an older VERSION.
		refused(Fixture.apk(new File("target/it/old-agent"), Fixture.manifest(16), new String[] {agent}), "old-agent",
			") 6.5.1.100 ... expected 7.2.4.1262");
		String app = "package com.dynatrace.android.app; public class Activity extends android.app.Activity {}";
		// A class inside the agent's package.
		refused(Fixture.apk(new File("target/it/obfuscated"), Fixture.manifest(16), new String[] {app}), "obfuscated",
			"probably incorrectly obfuscated");

		Files.copy(Fixture.app().toPath(), new File(dir, "app.apk").toPath(), StandardCopyOption.REPLACE_EXISTING);
		// The mere presence of an instant-run.zip entry, one byte long, must trigger the refusal.
		Files.write(new File(dir, "instant-run.zip").toPath(), new byte[] {0});
		Fixture.exec(dir, "aapt", "add", "app.apk", "instant-run.zip");
		refused(new File(dir, "app.apk"), "instant-run", "Instant Run");

		refused(Fixture.app(), "nothing", "Not instrumenting anything!", "DTXInstrumentAutoUserAction=false",
			"DTXInstrumentLifecycleMonitoring=false", "DTXInstrumentWebRequestTiming=false",
			"DTXInstrumentWebRequestTagging=false", "DTXCrashReportingEnabled=false");
		// A primary dex limit on this minSdk 16 APK must be refused as not multidex.
		refused(Fixture.app(), "no-multidex", "is no multidex apk", "DTXPrimaryDexLimit=10");
	}

	private static void refused(File apk, String name, String message, String... props)
		throws Exception {
		String log = Fixture.run(apk, name, props);
		assertTrue(log, log.startsWith("1\n") && log.contains(message));
		// A refused run must not leave an output APK.
		assertFalse(new File("target/it/" + name + "/app/dist/app.apk").exists());
	}

	@Test
	public void disassemblesAtFinest() throws Exception {
		String log = Fixture.run(Fixture.app(), "finest", "DTXLogLevel=FINEST");
		assertTrue(log, log.startsWith("0\n") && log.contains("Auto-Instrumentation finished"));
		// At FINEST, each class's smali is kept under the work dir's app folder.
		assertTrue(new File("target/it/finest/app/com/example/app/MainActivity.smali").isFile());
	}
}
