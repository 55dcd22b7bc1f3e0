/*
 * Builds one APK from the sample app, with two minimal okhttp3 types in a second dex, and
 * instruments it three times under different agent properties: "all", "some" and "none". Each test
 * then disassembles the outputs and checks the smali for the injected Callback calls. The
 * @BeforeClass step must finish first, because every test only reads the APKs it leaves under
 * target/it/<run>/app/dist. The helpers smali and method cut out a class or a method, and has
 * asserts that each fragment is present or absent. Expected fragments name exact registers and the
 * four-space smali indentation, so they depend on the registers that javac and dx allocate.
 */
package com.dynatrace.android.instrumentation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.BeforeClass;
import org.junit.Test;

/** The code that the start command injects, read back from the output APKs. */
public class CodeRewritingTest {
	/**
	 * Prefix of any call to the Callback class, so CB + "onClick(" matches a call to that method
	 * whatever its descriptor.
	 */
	private static final String CB = Fixture.CALLBACK;

	/**
	 * The uninstrumented APK; rulesOfTheRewriting compares against it.
	 */
	private static File input;

	@BeforeClass
	public static void instrument() throws Exception {
		// APP becomes classes.dex and the two okhttp3 declarations become classes2.dex; Builder
		// exists only so that OkHttpClient has a constructor for hookPoints to inspect.
		input = Fixture.apk(new File("target/it/okhttp"), Fixture.manifest(16), Fixture.APP, new String[] {
			"package okhttp3; public class OkHttpClient { OkHttpClient(Builder b) {} public static class Builder {} }",
			"package okhttp3; public interface Call { Response execute() throws java.io.IOException; }"});
		// Each row is a run name followed by its properties; the last entry of "all" maps
		// Net.target(String) to MainActivity.hooked(String), and "some" and "none" switch features
		// off or exclude a listener type or the whole app package.
		for (String[] run : new String[][] {
			{"all", "DTXInstrumentGPSLocation=true", "DTXHybridApplication=true",
				"Lcom/example/app/Net;.target.VLjava/lang/String;=Lcom/example/app/MainActivity;.hooked.VLjava/lang/String;"},
			{"some", "DTXInstrumentLifecycleMonitoring=false", "DTXInstrumentWebRequestTiming=false",
				"DTXExcludeListeners=android.view.View$OnClickListener"},
			{"none", "DTXInstrumentAutoUserAction=false", "DTXExcludePackages=com.example.app"}}) {
			// The log begins with the exit status and a line break, so "0\n" means success, and
			// the full log becomes the failure message.
			String log = Fixture.run(input, run[0], java.util.Arrays.copyOfRange(run, 1, run.length));
			assertTrue(log, log.startsWith("0\n"));
		}
	}

	/**
	 * Gives "" when the class is not in classes.dex, so a check that expects CB to be absent also
	 * passes for a class that is not there.
	 */
	private static String smali(String run, String cls) throws Exception {
		return Fixture.smali(new File("target/it/" + run + "/app/dist/app.apk"), "classes.dex", cls);
	}

	/** @return the method of a class of com.example.app in the output of a run */
	private static String method(String run, String cls, String signature) throws Exception {
		// Also gives "" when no method matches the signature prefix.
		return Fixture.method(smali(run, "com/example/app/" + cls), signature);
	}

	/**
	 * The failure message shows the fragment and the whole searched text.
	 */
	private static void has(String code, boolean expected, String... parts) {
		for (String part : parts)
			assertEquals(part + " in\n" + code, expected, code.contains(part));
	}

	@Test
	public void webRequests() throws Exception {
		// The connection is reported right after openConnection's result lands in v0; the stream
		// and response-code calls become static wrappers that take the connection, and the
		// response code still moves into v0.
		has(method("all", "Net", "fetch("), true,
			"move-result-object v0\n    invoke-static {v0}, " + CB + "openConnection(Ljava/net/URLConnection;)V",
			"invoke-static {v0}, " + CB + "getInputStream(Ljava/net/HttpURLConnection;)Ljava/io/InputStream;",
			"invoke-static {v0}, " + CB + "getOutputStream(Ljava/net/HttpURLConnection;)Ljava/io/OutputStream;",
			"invoke-static {v0}, " + CB + "getResponseCode(Ljava/net/HttpURLConnection;)I\n    move-result v0");
		// The notification comes directly after the DefaultHttpClient constructor, and
		// h.execute(r) becomes a wrapper that receives the client and the request (p0).
		has(method("all", "Net", "apache("), true, "DefaultHttpClient;-><init>()V\n    invoke-static {v0}, " + CB
			+ "newInstance(Lorg/apache/http/impl/client/DefaultHttpClient;)V\n    invoke-static {v0, p0}, " + CB
			+ "execute(Lorg/apache/http/client/HttpClient;Lorg/apache/http/client/methods/HttpUriRequest;)");
		// Net.ok is static, so p0 is the call and p1 the callback; both Call methods are replaced
		// by wrappers that take the same arguments.
		has(method("all", "Net", "ok("), true, "invoke-static {p0}, " + CB + "execute(Lokhttp3/Call;)Lokhttp3/Response;",
			"invoke-static {p0, p1}, " + CB + "enqueue(Lokhttp3/Call;Lokhttp3/Callback;)V");
		// With web-request timing off, openConnection is still reported but the stream wrappers
		// are not used.
		has(method("some", "Net", "fetch("), true, CB + "openConnection(");
		has(method("some", "Net", "fetch("), false, CB + "getInputStream");
		// "none" excludes com.example.app, so Net contains no Callback reference at all.
		has(smali("none", "com/example/app/Net"), false, CB);
	}

	@Test
	public void activityLifecycle() throws Exception {
		// The lifecycle call goes after setTitle, directly before the super call, and not at the
		// start of the method.
		has(method("all", "MainActivity", "onCreate("), true, "setTitle(Ljava/lang/CharSequence;)V\n"
			+ "    invoke-static {p0}, " + CB + "onCreate(Landroid/app/Activity;)V\n    invoke-super {p0, p1}");
		has(method("all", "MainActivity", "onResume("), true, CB + "onResume(Landroid/app/Activity;)V");
		// Lifecycle monitoring is off in "some".
		has(method("some", "MainActivity", "onCreate("), false, CB);
	}

	@Test
	public void uiListeners() throws Exception {
		String onClick = method("all", "MainActivity", "onClick(");
		// ".registers 2" covers this and v, so the callback must be the first instruction and must
		// add no register.
		has(onClick, true, ".registers 2\n    invoke-static {p1}, " + CB + "onClick(Landroid/view/View;)V");
		// split yields one more piece than there are matches; equal counts mean every return-void
		// is directly preceded by exitListener.
		assertEquals(onClick, onClick.split("return-void").length, onClick.split("exitListener\\(\\)V\n    return-void").length);
		// "some" excludes View$OnClickListener, but Items' OnItemClickListener is still
		// instrumented there.
		has(method("some", "MainActivity", "onClick("), false, CB);
		has(smali("some", "com/example/app/Items"), true, CB + "onItemClick(");
		has(smali("none", "com/example/app/Items"), false, CB);
	}

	@Test
	public void locationListener() throws Exception {
		// The location is passed in, and exitListener runs before the return.
		has(method("all", "Gps", "onLocationChanged("), true,
			"invoke-static {p1}, " + CB + "onLocationChanged(Landroid/location/Location;)V",
			CB + "exitListener()V\n    return-void");
		// Only "all" sets DTXInstrumentGPSLocation=true; "some" leaves Gps untouched.
		has(smali("some", "com/example/app/Gps"), false, CB);
	}

	@Test
	public void hookPoints() throws Exception {
		String hook = "\n    invoke-static {p0}, Lcom/dynatrace/android/callback/OkCallback;->newInstance(Lokhttp3/OkHttpClient;)V";
		// OkHttpClient lives in classes2.dex; its constructor must call the hook twice, between
		// the Object constructor and the return.
		has(Fixture.method(Fixture.smali(new File("target/it/all/app/dist/app.apk"), "classes2.dex", "okhttp3/OkHttpClient"), "<init>("), true,
			"Ljava/lang/Object;-><init>()V" + hook + hook + "\n    return-void");
		// OkCallback must be merged into the output when the app has OkHttp classes.
		has(smali("all", "com/dynatrace/android/callback/OkCallback"), true, ".method public static newInstance(");
		String target = method("all", "Net", "target(");
		// Four pieces mean three calls to hooked with p0: the original call and two more.
		assertEquals(target, 4, target.split("invoke-static \\{p0}, Lcom/example/app/MainActivity;->hooked\\(").length);
		// The last call to hooked is followed directly by return-void.
		has(target, true, "hooked(Ljava/lang/String;)V\n    return-void");
	}

	@Test
	public void cookieRestoration() throws Exception {
		// Each cookie-removal call must be followed directly by restoreCookies.
		String restore = "()V\n    invoke-static {}, " + CB + "restoreCookies()V";
		has(method("all", "Net", "cookies("), true, "removeAllCookie" + restore, "removeSessionCookie" + restore);
		has(smali("some", "com/example/app/Net"), false, "restoreCookies");
	}

	@Test
	public void rulesOfTheRewriting() throws Exception {
		// Removing every line that calls Callback with p0 must restore the original onCreate
		// exactly, so instrumentation changes nothing else in it.
		assertEquals("only the agent call is added",
			Fixture.method(Fixture.smali(input, "classes.dex", "com/example/app/MainActivity"), "onCreate("),
			method("all", "MainActivity", "onCreate(").replaceAll("    invoke-static \\{p0}, " + Pattern.quote(CB) + ".*\n", ""));
		// discard ignores openConnection's result, and no callback is added for it.
		has(method("all", "Net", "discard("), false, CB);
		// The eight long locals push the parameter registers above v15, which the non-range invoke
		// form cannot encode, so the range form is expected.
		has(method("all", "Items", "onItemClick("), true, "invoke-static/range {p1 .. p5}, " + CB + "onItemClick(");

		// Every Callback method that the app classes call, by name and descriptor such as
		// onClick(Landroid/view/View;)V, must be declared public static in the Callback class
		// shipped in the output.
		String callback = smali("all", "com/dynatrace/android/callback/Callback");
		for (String cls : new String[] {"MainActivity", "Net", "Gps", "Items"}) {
			Matcher m = Pattern.compile(Pattern.quote(CB) + "(\\S+)").matcher(smali("all", "com/example/app/" + cls));
			while (m.find())
				has(callback, true, ".method public static " + m.group(1));
		}
	}
}
