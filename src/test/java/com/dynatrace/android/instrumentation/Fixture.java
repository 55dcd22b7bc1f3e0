/*
 * Builds test APKs from Java source strings. aapt packages a manifest; javac compiles each group
 * of sources against the test class path; dx turns each group into a dex file that aapt adds to
 * the APK. run starts the instrumentor in a separate JVM with its own work dir, properties and
 * agent jars, and returns its exit status and log. smali disassembles one dex of an APK with
 * baksmali and caches the result beside it, and method cuts one method out of that text. Callers
 * build with apk, instrument with run and only then read the output with smali.
 */
package com.dynatrace.android.instrumentation;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.tools.ToolProvider;

import org.jf.baksmali.Baksmali;
import org.jf.baksmali.BaksmaliOptions;
import org.jf.dexlib2.DexFileFactory;
import org.jf.dexlib2.Opcodes;

import com.android.dx.command.dexer.DxContext;
import com.android.dx.command.dexer.Main;

/**
 * Builds small APKs from Java sources (javac, dx, aapt with Debian's framework-res.apk), runs the
 * README's start command on them and disassembles the result.
 */
final class Fixture {
	/**
	 * The smali prefix of a static call into the agent's Callback class.
	 */
	static final String CALLBACK = "Lcom/dynatrace/android/callback/Callback;->";

	/** An activity, a click listener, web requests, cookie calls, a location listener and a hook target. */
	static final String[] APP = {
		"package com.example.app; import android.os.Bundle; import android.view.View;\n"
			+ "public class MainActivity extends android.app.Activity implements View.OnClickListener {\n"
			+ "  protected void onCreate(Bundle b) { setTitle(\"t\"); super.onCreate(b); }\n"
			+ "  protected void onResume() { super.onResume(); }\n"
			+ "  public void onClick(View v) { if (v == null) return; v.invalidate(); }\n"
			+ "  public static void hooked(String s) {} }",
		"package com.example.app; import java.net.*; import org.apache.http.client.*;\n"
			+ "public class Net {\n"
			+ "  static int fetch(String s) throws Exception {\n"
			+ "    HttpURLConnection c = (HttpURLConnection) new URL(s).openConnection();\n"
			+ "    c.getInputStream(); c.getOutputStream(); return c.getResponseCode(); }\n"
			+ "  static void discard(URL u) throws Exception { u.openConnection(); }\n"
			+ "  static Object apache(org.apache.http.client.methods.HttpUriRequest r) throws Exception {\n"
			+ "    HttpClient h = new org.apache.http.impl.client.DefaultHttpClient(); return h.execute(r); }\n"
			+ "  static void ok(okhttp3.Call call, okhttp3.Callback cb) throws Exception { call.execute(); call.enqueue(cb); }\n"
			+ "  static void cookies(android.webkit.CookieManager m) { m.removeAllCookie(); m.removeSessionCookie(); }\n"
			+ "  static void target(String s) { MainActivity.hooked(s); } }",
		"package com.example.app; import android.location.*; import android.os.Bundle;\n"
			+ "public class Gps implements LocationListener {\n"
			+ "  public void onLocationChanged(Location l) { l.getTime(); }\n"
			+ "  public void onStatusChanged(String p, int s, Bundle b) {}\n"
			+ "  public void onProviderEnabled(String p) {}\n"
			+ "  public void onProviderDisabled(String p) {} }",
		"package com.example.app; import android.view.View; import android.widget.AdapterView;\n"
			+ "public class Items implements AdapterView.OnItemClickListener {\n"
			+ "  public void onItemClick(AdapterView<?> p, View v, int pos, long id) {\n"
			+ "    long a = id * 3, b = a * id, c = b * a, d = c * b, e = d * c, f = e * d, g = f * e, h = g * f;\n"
			+ "    v.setTag(\"\" + a + b + c + d + e + f + g + h); } }"};

	/**
	 * Built on the first call to app and shared by every later test in the same JVM.
	 */
	private static File app;

	/** @return the APK of {@link #APP}, built once */
	static File app() throws Exception {
		if (app == null)
			app = apk(new File("target/it/fixture"), manifest(16), APP);
		return app;
	}

	/**
	 * Only MainActivity is declared, and the package matches the sample sources; the tests use
	 * minSdk 16 and 21.
	 */
	static String manifest(int minSdk) {
		return "<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\" package=\"com.example.app\">"
			+ "<uses-sdk android:minSdkVersion=\"" + minSdk + "\"/><application>"
			+ "<activity android:name=\".MainActivity\"/></application></manifest>";
	}

	/** @param dexSources the sources of classes.dex, classes2.dex, ... */
	static File apk(File dir, String manifest, String[]... dexSources) throws Exception {
		dir.mkdirs();
		// aapt package -f replaces any earlier app.apk with one that holds only the manifest and
		// resources; the dex entries are added below.
		Files.write(new File(dir, "AndroidManifest.xml").toPath(), manifest.getBytes(StandardCharsets.UTF_8));
		exec(dir, "aapt", "package", "-f", "-M", "AndroidManifest.xml", "-I",
			"/usr/share/android-framework-res/framework-res.apk", "-F", "app.apk");
		// Starts with the test class path, which must hold every type that the sources use and
		// that no earlier group defines; the sample app, for instance, gets okhttp3 from it.
		String cp = System.getProperty("java.class.path");
		// Group n compiles from srcN into classesN, and its dex is added to the APK at once.
		for (int n = 0; n < dexSources.length; n++) {
			File classes = new File(dir, "classes" + n);
			// Java 8 class files, which dx can read.
			List<String> args = new ArrayList<>(Arrays.asList("--release", "8", "-nowarn", "-d", classes.getPath(), "-cp", cp));
			for (String source : dexSources[n]) {
				// The file is named after the first "class X" or "interface X" in the source:
				// "public interface Call" becomes srcN/Call.java. Files lie flat, not in package
				// folders.
				Matcher m = Pattern.compile("(class|interface) (\\w+)").matcher(source);
				m.find();
				File file = new File(dir, "src" + n + "/" + m.group(2) + ".java");
				file.getParentFile().mkdirs();
				Files.write(file.toPath(), source.getBytes(StandardCharsets.UTF_8));
				args.add(file.getPath());
			}
			// With null streams, javac writes diagnostics to System.err; a nonzero result fails
			// the test.
			assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, args.toArray(new String[0])));
			// Later groups compile against this group's classes.
			cp += File.pathSeparator + classes;
			// Group 0 gives classes.dex, 1 gives classes2.dex, 2 gives classes3.dex.
			String dex = n == 0 ? "classes.dex" : "classes" + (n + 1) + ".dex";
			Main.Arguments a = new Main.Arguments();
			a.parseFlags(new String[] {"--output=" + new File(dir, dex)});
			a.fileNames = new String[] {classes.getPath()};
			// runDx uses the option objects that makeOptionsObjects builds from the flags and file
			// names set above, so this call comes after them and before runDx.
			a.makeOptionsObjects();
			assertEquals(0, new Main(new DxContext()).runDx(a));
			// aapt runs in dir, so the entry is stored under the bare name at the APK root.
			exec(dir, "aapt", "add", "app.apk", dex);
		}
		return new File(dir, "app.apk");
	}

	/**
	 * Output is read to the end before waitFor, so a full pipe cannot stall the child; a nonzero
	 * exit fails the test with the output as message.
	 */
	static String exec(File dir, String... command) throws Exception {
		Process p = new ProcessBuilder(command).directory(dir).redirectErrorStream(true).start();
		String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		assertEquals(out, 0, p.waitFor());
		return out;
	}

	/**
	 * Runs the README's start command in a fresh work dir under target/it/ that has the agent jars in
	 * libs/ and the given properties.
	 *
	 * @return the exit status and the output, joined by a line break
	 */
	static String run(File apk, String name, String... properties) throws Exception {
		// Runs that share a name share this directory.
		File wdir = new File("target/it/" + name);
		new File(wdir, "libs").mkdirs();
		for (File jar : new File("target/libs").listFiles())
			Files.copy(jar.toPath(), new File(wdir, "libs/" + jar.getName()).toPath(),
				java.nio.file.StandardCopyOption.REPLACE_EXISTING);
		File props = new File(wdir, "agent.properties");
		// One "key=value" line for each argument.
		Files.write(props.toPath(), Arrays.asList(properties));
		// The instrumentor runs from the compiled classes and dependency jars, taking the APK,
		// -prop and -wdir.
		Process p = new ProcessBuilder("java", "-cp", "target/classes:target/lib/*",
			"com.dynatrace.android.instrumentation.AdkInstrumentor", apk.getPath(), "-prop", props.getPath(), "-wdir",
			wdir.getPath()).redirectErrorStream(true).start();
		String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		// For example "0\n..." on success; callers test the prefix.
		return p.waitFor() + "\n" + out;
	}

	/** @return the smali text of a class in a dex file of an APK, without debug lines */
	static String smali(File apk, String dex, String cls) throws Exception {
		// Cached in a folder such as app.apk-classes.dex next to the APK; when it already exists
		// it is reused without disassembling again.
		File out = new File(apk.getPath() + "-" + dex);
		if (!out.exists()) {
			BaksmaliOptions options = new BaksmaliOptions();
			// Without debug lines, consecutive instructions stay on adjacent lines, which the
			// expected fragments rely on.
			options.debugInfo = false;
			Baksmali.disassembleDexFile(DexFileFactory.loadDexEntry(apk, dex, true, Opcodes.getDefault()).getDexFile(),
				out, 1, options);
		}
		File file = new File(out, cls + ".smali");
		// Gives "" for a class not in this dex; blank lines are dropped, so instructions are
		// joined by single line breaks.
		return file.exists() ? String.join("\n", Files.readAllLines(file.toPath()).stream().filter(l -> !l.isBlank())
			.toArray(String[]::new)) : "";
	}

	/** @return the text of one method, from ".method" to ".end method" */
	static String method(String smali, String signature) {
		// The space before the quoted prefix anchors the method name, so "fetch(" cannot match
		// inside a longer name; DOTALL with a lazy match stops at the first ".end method" after
		// it.
		Matcher m = Pattern.compile("\\.method[^\n]* " + Pattern.quote(signature) + ".*?\\.end method", Pattern.DOTALL)
			.matcher(smali);
		// Only the first matching method is returned.
		return m.find() ? m.group() : "";
	}
}
