/*
 * Runs the instrumentor on APKs whose dex layout is not plain: two dex files, one dex near the
 * string limit, and a build with low method limits that must be split into several dex files. Each
 * test builds its input with Fixture, runs the instrumentor, then checks the log and the output's
 * dex entries, smali or method counts.
 */
package com.dynatrace.android.instrumentation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.List;
import java.util.stream.Collectors;
import java.util.zip.ZipFile;

import org.jf.dexlib2.DexFileFactory;
import org.jf.dexlib2.Opcode;
import org.jf.dexlib2.Opcodes;
import org.jf.dexlib2.builder.MutableMethodImplementation;
import org.jf.dexlib2.builder.instruction.BuilderInstruction10x;
import org.jf.dexlib2.builder.instruction.BuilderInstruction21c;
import org.jf.dexlib2.immutable.ImmutableClassDef;
import org.jf.dexlib2.immutable.ImmutableDexFile;
import org.jf.dexlib2.immutable.ImmutableMethod;
import org.jf.dexlib2.immutable.reference.ImmutableStringReference;
import org.junit.Test;

import com.android.dex.Dex;

/** Secondary dex files, jumbo strings and the multidex fallback. */
public class MultiDexTest {
	@Test
	public void instrumentsSecondaryDexInPlace() throws Exception {
		// MainActivity and Gps go to classes.dex, and Net and Items to classes2.dex.
		File apk = Fixture.apk(new File("target/it/two-dex"), Fixture.manifest(16), new String[] {Fixture.APP[0], Fixture.APP[2]},
			new String[] {Fixture.APP[1], Fixture.APP[3]});
		String log = Fixture.run(apk, "secondary");
		assertTrue(log, log.startsWith("0\n") && log.contains("Instrumented classes2.dex ... #methods="));
		File out = new File("target/it/secondary/app/dist/app.apk");
		// Sorted names, so the output must keep exactly these two entries.
		assertEquals(List.of("classes.dex", "classes2.dex"), dexEntries(out));
		// Each dex is instrumented in its own file: Net's wrapper is in classes2.dex and
		// MainActivity's in classes.dex.
		assertTrue(Fixture.smali(out, "classes2.dex", "com/example/app/Net").contains(Fixture.CALLBACK + "getInputStream("));
		assertTrue(Fixture.smali(out, "classes.dex", "com/example/app/MainActivity").contains(Fixture.CALLBACK + "onClick("));
	}

	@Test
	public void forcesJumboStringsBeforeTheMerge() throws Exception {
		File dir = new File("target/it/strings");
		// With no source groups, the APK holds only the manifest and resources until classes.dex
		// is added below.
		File apk = Fixture.apk(dir, Fixture.manifest(16));
		MutableMethodImplementation code = new MutableMethodImplementation(1);
		// 65500 distinct strings sit just under 65536, the most a plain const-string's 16-bit
		// index can address, so strings added later would not fit.
		for (int i = 0; i < 65500; i++)
			code.addInstruction(new BuilderInstruction21c(Opcode.CONST_STRING, 0, new ImmutableStringReference("s" + i)));
		code.addInstruction(new BuilderInstruction10x(Opcode.RETURN_VOID));
		String type = "Lcom/example/app/Strings;";
		// Access 1 marks the class public and 9 marks the method public static.
		DexFileFactory.writeDexFile(new File(dir, "classes.dex").getPath(), new ImmutableDexFile(Opcodes.getDefault(),
			List.of(new ImmutableClassDef(type, 1, "Ljava/lang/Object;", null, null, null, null,
				List.of(new ImmutableMethod(type, "all", null, "V", 9, null, null, code))))));
		Fixture.exec(dir, "aapt", "add", "app.apk", "classes.dex");

		String log = Fixture.run(apk, "jumbo");
		assertTrue(log, log.startsWith("0\n") && log.contains("Forcing jumbo string option for classes.dex"));
		String smali = Fixture.smali(new File("target/it/jumbo/app/dist/app.apk"), "classes.dex", "com/example/app/Strings");
		// Pieces minus one counts the matches: every one of the 65500 loads must be in jumbo form.
		assertEquals(65500, smali.split("const-string/jumbo v0, \"s").length - 1);
		// The last load is followed directly by return-void.
		assertTrue(smali.contains("const-string/jumbo v0, \"s65499\"\n    return-void"));
	}

	@Test
	public void spreadsClassesOverNewDexFiles() throws Exception {
		File apk = Fixture.apk(new File("target/it/min21"), Fixture.manifest(21), Fixture.APP);
		// Limits of 30 and 40 method ids are too small for the sample app, so its classes must be
		// spread over several dex files.
		String log = Fixture.run(apk, "multidex", "DTXPrimaryDexLimit=30", "DTXSecondaryDexLimit=40");
		assertTrue(log, log.startsWith("0\n") && log.contains("starting multidex preprocessor.")
			&& log.contains("Auto-Instrumentation finished"));
		// The preprocessor's output in the work dir is checked first, counting the method ids in
		// each of its dex files.
		try (ZipFile zip = new ZipFile("target/it/multidex/app-multidex.apk")) {
			for (String name : dexEntries(new File(zip.getName()))) {
				int methods = new Dex(zip.getInputStream(zip.getEntry(name))).getTableOfContents().methodIds.size;
				// The primary dex may hold at most 30 method ids, and each other dex at most 40.
				assertTrue(name + " " + methods, methods <= (name.equals("classes.dex") ? 30 : 40));
			}
		}
		File out = new File("target/it/multidex/app-multidex/dist/app-multidex.apk");
		for (String cls : new String[] {"MainActivity", "Net", "Gps", "Items"}) {
			// Concatenating a class's smali from every dex fails only when no dex holds the class,
			// since absent classes give "".
			String all = "";
			for (String name : dexEntries(out))
				all += Fixture.smali(out, name, "com/example/app/" + cls);
			assertTrue(cls, all.startsWith(".class public Lcom/example/app/" + cls + ";"));
		}
	}

	private static List<String> dexEntries(File apk) throws Exception {
		try (ZipFile zip = new ZipFile(apk)) {
			return zip.stream().map(e -> e.getName()).filter(n -> n.endsWith(".dex")).sorted().collect(Collectors.toList());
		}
	}
}
