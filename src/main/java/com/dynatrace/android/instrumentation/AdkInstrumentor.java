/*
 * Command-line tool that adds monitoring instrumentation to an Android APK by rewriting its DEX
 * files. main parses the arguments and loads the property file into the shared AgentProperties
 * singleton and the static config, then calls instrument. instrument unpacks the APK and checks
 * method counts. It loads class metadata, detects any agent already bundled and builds a
 * dependency DEX from the required jars. It merges that DEX with the primary DEX and instruments
 * the primary and secondary files through the MetadataManager singleton, then repacks. On a
 * MultiDexException, main runs a multidex preprocessor once and retries on its output with the
 * primary-limit override on.
 */
package com.dynatrace.android.instrumentation;

import com.android.dex.Dex;
import com.android.dex.TableOfContents;

import hu.uw.pallergabor.dedexer.DedexerClone;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import unnamed.MetadataCollector;
import unnamed.InstrumentationConfig;
import unnamed.MetadataManager;
import unnamed.InstrumentationRules;
import unnamed.DexFileInfo;
import unnamed.ClassInfo;
import unnamed.ApkInfo;
import unnamed.LogConfig;
import unnamed.FileUtil;
import unnamed.ActivityFilter;
import unnamed.WebRequestFilter;
import unnamed.LocationListenerFilter;
import unnamed.UiListenerFilter;
import unnamed.RootPackageFilter;
import unnamed.MultiDexHelper;
import unnamed.SecondaryDexFilter;
import unnamed.RuntimeProperties;
import unnamed.UnsupportedApkException;
import unnamed.InstrumentationException;
import unnamed.AgentProperties;
import unnamed.JumboStrings;
import unnamed.MultiDexException;
import unnamed.DexTools;
import unnamed.Version;
import unnamed.RuleHandler;

public class AdkInstrumentor {

	/**
	 * Headroom added to a string count before comparing it with dexMethodLimit. A file is forced
	 * to jumbo strings once its string count exceeds 65535 - 2000 = 63535.
	 */
	public static final int reservedJumboStrings = 2000;

	private static final String dexLimitMessageFormat = "The number of methods in your %s DEX file exceeded %d. The "
			+ "configuration for the property %s does not work for this APK. You have to adjust the property "
			+ "accordingly. A suitable value could be %d or a value nearby.";
	private static final String commaString = ",";
	private static final int dexMethodLimit = 65535;
	/**
	 * Set only by main before the retry on the preprocessed APK. With it on, a negative
	 * primaryDexLimit turns off the primary method-count check in instrument.
	 */
	private static boolean primaryLimitOverride = false;

	private static final Logger log = Logger.getLogger(AdkInstrumentor.class.getName());
	private String apkPath;

	// default properties
	static InstrumentationConfig config = new InstrumentationConfig();
	/**
	 * Default 65535 - 2016 = 63519. applyFeatureFlags overwrites it from DTXPrimaryDexLimit, using
	 * the same value as the fallback.
	 */
	private static int primaryDexLimit = dexMethodLimit - 2016;
	/**
	 * Default 65535 - 50 = 65485, overwritten from DTXSecondaryDexLimit by applyFeatureFlags.
	 */
	private static int secondaryDexLimit = dexMethodLimit - 50;
	/**
	 * Set from the unpacked APK in instrument. It stays null until then, so cleanDistDir does
	 * nothing if instrument has not yet unpacked an APK.
	 */
	private static String workDir = null;
	/**
	 * Recorded in instrument. The primary-DEX check and the multidex preprocessor built in main
	 * both read it.
	 */
	private static int minSdkVersion = 0;

	/**
	 * Jars that writeDependencyDex converts to DEX. checkOkHttp and checkInstrumentationState
	 * remove entries that the app does not need or already contains, so both must run before the
	 * dependency DEX is written.
	 */
	private Set<String> requiredJars = new HashSet<>();

	public AdkInstrumentor(String apkPath, String workingDir) {
		this.apkPath = apkPath;
		// Publishes the working directory as the system property WDIR for code that reads it from
		// there.
		System.setProperty("WDIR", workingDir);
		requiredJars.add("Dynatrace.jar");
		requiredJars.add("InstrumentorAPI.jar");
		requiredJars.add("InstrumentorAPI-OkHttp3.jar");
	}

	private static boolean isPrimaryLimitOverride() {
		return primaryLimitOverride;
	}

	private static void setPrimaryLimitOverride(boolean enable) {
		primaryLimitOverride = enable;
	}

	/**
	 * Converts a dotted name to a descriptor prefix without the trailing ';'. For example,
	 * "com.foo.Bar" becomes "Lcom/foo/Bar", and null is returned unchanged.
	 */
	public static String toDescriptor(String clsName) {
		if (null != clsName)
			clsName = "L" + clsName.replaceAll("\\.", "/");
		return clsName;
	}

	/**
	 * Must be called before instrument, because the feature flags and DEX limits that instrument
	 * uses are read from these properties into static state. Any read failure, including a missing
	 * file, is rethrown as IllegalArgumentException.
	 */
	public static Properties loadProperties(String propName) {
		if (null == propName)
			throw new IllegalArgumentException("Expected a mobile agent property file name but received null.");
		// try and read in property file
		Properties props = null;
		try (BufferedReader bufReader = new BufferedReader(
				new InputStreamReader(new FileInputStream(propName), "utf-8"));) {
			// skip a leading byte order mark
			bufReader.mark(1);
			char[] bom = new char[1];
			bufReader.read(bom);
			// If the first char is not U+FEFF, the reader is rewound so that char is parsed as
			// part of the properties. On an empty file the char stays 0, so the reader is also
			// rewound.
			if (bom[0] != 0xFEFF) {
				bufReader.reset();
			}
			props = new Properties();
			props.load(bufReader);
		} catch (Exception e) {
			throw new IllegalArgumentException("Failed to read mobile agent instrumentation property file " + e.toString());
		}

		// assign runtime properties
		AgentProperties.getInstance().setProperties(props);
		String level = AgentProperties.getInstance().getString("DTXLogLevel");
		LogConfig.setLogLevel(level);

		// set feature flags
		applyFeatureFlags();

		return props;
	}

	/**
	 * Each flag starts from the config's current value as its default, so a missing property
	 * leaves the feature as it is. Most properties can only disable a feature; GPS location can
	 * only be enabled.
	 */
	private static void applyFeatureFlags() {
		// set feature flags
		AgentProperties ap = AgentProperties.getInstance();
		if (!ap.getBoolean(config.isAutoUserActionEnabled(), "DTXInstrumentAutoUserAction"))
			config.disableAutoUserAction();
		if (!ap.getBoolean(config.isLifecycleMonitoringEnabled(), "DTXInstrumentLifecycleMonitoring"))
			config.disableLifecycleMonitoring();
		if (!ap.getBoolean(config.isWebRequestTimingEnabled(), "DTXInstrumentWebRequestTiming"))
			config.disableWebRequestTiming();
		// web request tagging stays enabled while timing is enabled
		if (!config.isWebRequestTimingEnabled()
				&& !ap.getBoolean(config.isWebRequestTaggingEnabled(), "DTXInstrumentWebRequestTagging"))
			config.disableWebRequestTagging();
		if (!ap.getBoolean(config.isCrashReportingEnabled(), "DTXCrashReportingEnabled"))
			config.disableCrashReporting();

		if (ap.getBoolean(config.isGpsLocationEnabled(), "DTXInstrumentGPSLocation"))
			config.enableGpsLocation();

		// use given dex method limits
		primaryDexLimit = ap.getInt(dexMethodLimit - 2016, "DTXPrimaryDexLimit");
		secondaryDexLimit = ap.getInt(dexMethodLimit - 50, "DTXSecondaryDexLimit");

		// When the property is missing, every package is included.
		config.setIncludeAllPackages(ap.getBoolean(true, "DTXIncludeAllPackages"));
	}

	/**
	 * Returns null when there are no arguments, when the path check or any option fails, or when
	 * no -prop option was given. main treats null as a usage error.
	 */
	private static AdkInstrumentor createFromArgs(String[] args) {
		if (null == args || args.length < 1)
			return null;

		Properties props = null;
		String apkName = null, workingDir = System.getProperty("user.dir");
		try {
			apkName = validateApkPath(args[0]);
			int i = 1;
			// parse parameters
			while (i < args.length) {
				// Each option consumes the following argument. Unknown tokens are skipped. An
				// option at the end with no value raises an index error, which is caught below and
				// turns into a null result.
				String s = args[i++];
				if ("-prop".equals(s))
					props = loadProperties(args[i++]);
				else if ("-wdir".equals(s))
					workingDir = resolveWorkingDir(args[i++]);
			}
		} catch(Exception e) {
			log.log(Level.SEVERE, "Failed to process the argument list", e);
			return null;
		}

		if (null != props)
			return new AdkInstrumentor(apkName, workingDir);
		return null;
	}

	/**
	 * Falls back to the JVM's current directory when the given path does not exist; the fallback
	 * is logged only at FINE.
	 */
	private static String resolveWorkingDir(String workDir) {
		File workDirObj = new File(workDir);
		if (!workDirObj.exists()) {
			log.log(Level.FINE, "The working directory specified does not exist: " + workDir);
			workDir = System.getProperty("user.dir");
		}
		return workDir;
	}

	/**
	 * Checks that the trimmed argument ends with 'apk'.
	 * 
	 * @param apkName the APK file name given on the command line
	 * @return the trimmed file name if valid
	 */
	private static String validateApkPath(String apkName) {
		String trimmed = apkName.trim();
		// Only the suffix is checked, and the file name is not checked for existence. For example,
		// " app.apk " is returned as "app.apk".
		if (!trimmed.endsWith("apk")) {
			throw new IllegalArgumentException(String.format("'%s' does not look like an APK file.", apkName));
		}
		return trimmed;
	}

	public static void main(String[] args) {
		LogConfig.initialize(true);

		try {
			// Runs before argument parsing, and a failure only logs a warning so instrumentation
			// still proceeds.
			DexTools.removeFrameworkDirectories();
		} catch (Exception e) {
			log.log(Level.WARNING, "Unable to remove existing framework directories!", e);
		}

		AdkInstrumentor instr = createFromArgs(args);
		if (null == instr) {
			log.info("Usage: java -cp ClassPaths <" + AdkInstrumentor.class.getName()
					+ "> ApkFileName -prop PropertyFile -wdir AbsoluteWorkingDirPath");
			throw new IllegalArgumentException("Usage error!");
		}
		try {
			instr.instrument();
		} catch (MultiDexException e) {
			// Only the first instrument call is handled this way; a MultiDexException on the retry
			// falls into the generic handler, which exits.
			log.info(e.getMessage() + " starting multidex preprocessor.");
			// get helper to prepare multi-dex instrumentation
			File multidexFile = null;
			try {
				// Builds the preprocessor from the original APK path, the loaded properties and
				// the minSdkVersion that the failed run recorded.
				MultiDexHelper multiDexHelper = new MultiDexHelper(new File(instr.apkPath),
						AgentProperties.getInstance().getProperties(), minSdkVersion);
				multiDexHelper.prepare();
				multiDexHelper.process();
				multidexFile = multiDexHelper.getOutputFile();
			} catch (Exception e1) {
				log.log(Level.SEVERE, "Multidex preprocessing failed", e1);
				System.exit(1);
			}
			if (null != multidexFile && multidexFile.isFile()) {
				// Replacing the APK path in the original arguments lets createFromArgs reparse
				// them. This also reloads the property file, so config flags and DEX limits are
				// set again before the retry.
				args[0] = multidexFile.getAbsolutePath();
				// start instrumentation again
				instr = createFromArgs(args);
				setPrimaryLimitOverride(true);
				try {
					instr.instrument();
				} catch (Exception f) {
					log.log(Level.SEVERE, f.getMessage(), f);
                    cleanDistDir();
					System.exit(1);
				}
			} else {
				log.severe("Multidex preprocessing failed");
				System.exit(1);
			}
		} catch (Exception e) {
			log.log(Level.SEVERE, e.getMessage(), e);
			cleanDistDir();
			System.exit(1);
		}

		log.info("Auto-Instrumentation finished");
	}

	/**
	 * Deletes the entries of the dist folder under the recorded work directory after a failed run.
	 * Entries that File.delete cannot remove, such as non-empty directories, are left in place.
	 */
	static void cleanDistDir() {
		if (null != workDir) {
			File[] files = new File(workDir + File.separator + "dist").listFiles();
			if (null != files) {
				for (File file : files) {
					file.delete();
				}
			}
		}
	}

	/**
	 * Null or empty names are ignored, and the rest are stored in descriptor form. For example,
	 * "okhttp3" is stored as "Lokhttp3", which is the form configureInstrumentedPackages compares
	 * against.
	 */
	private static void addExcludedPackage(String pkg) {
		if (null != pkg && pkg.length() > 0){
			pkg = toDescriptor(pkg);
			log.fine("Adding to excluded list: " + pkg);
            config.getExcludedPackages().add(pkg);
        }
	}

	private static void addExcludedPackages(String... pkgs) {
		for (String s : pkgs)
			addExcludedPackage(s);
	}

	/**
	 * Replaces only the feature configuration. The DEX limits, work directory, minSdkVersion and
	 * override flag keep their current values.
	 */
	public static void resetConfig() {
		config = new InstrumentationConfig();
	}

	public ApkInfo instrument() throws Exception {
		log.info("Dynatrace Auto-Instrumentation version " + Version.getVersionName() + " for Android");
		log.fine("Auto-Instrumentor properties: " + AgentProperties.getInstance().getProperties().toString());

		// Refuses to run when every instrumentation feature has been turned off by the properties.
		if (!config.isAnyInstrumentationEnabled())
			throw new InstrumentationException("Not instrumenting anything!");

		// unpack the APK and parse its manifest
		log.fine("Unpacking APK and updating AndroidManifest.xml ...");
		ApkInfo apkInfo = new ApkInfo(apkPath);
		// Kept in static fields so that cleanDistDir and main's multidex recovery can use them
		// after this method throws.
		workDir = apkInfo.getWorkDir();
		minSdkVersion = apkInfo.getMinSdkVersion();

		// reject APKs built with instant run
		if (hasInstantRun(apkInfo.getWorkDir()))
			throw new UnsupportedApkException("The APK file is using Instant Run! Please disable instant run!");

		apkInfo.updateManifest();
		log.info(String.format(
				"MinSdkVersion=%d TargetSdkVersion=%d",
				apkInfo.getMinSdkVersion(), apkInfo.getTargetSdkVersion()));
		log.fine("Activities found in manifest: " + apkInfo.getActivities().toString());

		log.fine("Handling runtime properties ...");
		// The same property set is wrapped and given the config now. Later in this method it
		// receives the agent version and is saved into the APK before repacking.
		RuntimeProperties rp = new RuntimeProperties(AgentProperties.getInstance().getProperties());
		rp.applyConfig(config);

		// Records the app's own Application class in the agent properties, unless the manifest
		// already names the agent's Application class.
		if (!"com.dynatrace.android.app.Application".equals(apkInfo.getApplicationClass())) {
			AgentProperties.getInstance().setProperty("application.class", apkInfo.getApplicationClass());
		}

		// checks depend on unpacked dex files
		int dexCount = findSecondaryDex(apkInfo);
		TableOfContents primaryToc = readDexToc(apkInfo.getPrimaryDexPath());
		int primaryCount = countMethods(primaryToc);
		int primaryStringCount = countStrings(primaryToc);
		log.info(apkInfo.getPrimaryDexPath() + " ... #methods: " + primaryCount);
		// The primary limit is enforced unless the override is on and the configured limit is
		// negative. For example, on the retry with DTXPrimaryDexLimit set to -1, any primary count
		// is accepted.
		if ((primaryCount > primaryDexLimit) && !(isPrimaryLimitOverride() && (primaryDexLimit < 0))) {
			// A MultiDexException makes main run the multidex preprocessor. This path is taken
			// when the APK already has secondary files or targets SDK 21 or above; otherwise the
			// APK is rejected outright.
			if (dexCount > 0 || minSdkVersion >= 21) {
				throw new MultiDexException("*** Primary DEX file contains too many methods: " + primaryCount);
			}
			throw new UnsupportedApkException(apkInfo.getPrimaryDexPath() + " contains too many methods (count="
					+ primaryCount + ") and is no multidex apk");
		}
		// check each secondary dex file
		for (File df : apkInfo.getSecondaryDexFiles()) {
		    TableOfContents toc = readDexToc(df.getAbsolutePath());
			int count = countMethods(toc);
			log.info(df.getAbsolutePath() + " ... #methods: " + count);
			if (count > secondaryDexLimit) {
				throw new MultiDexException(df.getName() + " contains too many methods: " + count);
			} else if (countStrings(toc) + reservedJumboStrings > dexMethodLimit) {
                log.info("Forcing jumbo string option for " + df.getName());
			    JumboStrings.force(df);
            }
		}

		// The class registry filled here is what the agent-state and OkHttp checks query, so this
		// must come before them.
		loadApplicationMetadata(apkInfo);

		checkInstrumentationState();

		checkOkHttp();

		String dependencyDex = writeDependencyDex(apkInfo.getWorkDir());

        int dependencyStringCount = countStrings(readDexToc(dependencyDex));
        // Merging adds the dependency DEX's strings to the primary's. The check therefore uses the
        // sum, for example 60000 + 4000 + 2000 > 65535.
        if (primaryStringCount + dependencyStringCount + reservedJumboStrings > dexMethodLimit) {
            log.info("Forcing jumbo string option for classes.dex");
            // we have to use jumbo opcode
            JumboStrings.force(new File(apkInfo.getPrimaryDexPath()));
        }

		// Every later step reads the combined file rather than the original primary DEX.
		String combinedDex = mergeDexFiles(apkInfo, dependencyDex);

		instrumentPrimaryDex(apkInfo, combinedDex);

		if (dexCount > 0) {
			instrumentSecondaryDex(apkInfo);
		}

		// add agent version to runtime properties
		AgentProperties agent_props = AgentProperties.getInstance();
		int majorver = agent_props.getInt(0, "DTXVersionADKmajor");
		int minorver = agent_props.getInt(0, "DTXVersionADKminor");
		int rev = agent_props.getInt(0, "DTXVersionADKrevision");
		int bld = agent_props.getInt(0, "DTXVersionADKbuild");
		String version = String.format("%d.%d.%d.%d", majorver, minorver, rev, bld);
		rp.setAgentVersion(version);
		rp.save(getAgentName(), apkInfo);
		
		apkInfo.repack();
		return apkInfo;
	}

	/**
	 * The primary file becomes the registry's main DEX, and secondary files are added, so class
	 * lookups cover classes across all of them.
	 */
	private void loadApplicationMetadata(ApkInfo apkInfo) throws MultiDexException {
		log.fine("Gathering application metadata ...");
		MetadataManager mm = MetadataManager.getInstance();
		mm.setMetadataCollector(new MetadataCollector());
		mm.setDexFile(mm.loadDexFile(apkInfo.getPrimaryDexPath()));
		for (File df : apkInfo.getSecondaryDexFiles()) {
			DexFileInfo dfi = mm.loadDexFile(df.getAbsolutePath());
			mm.getClassRegistry().addDexFile(dfi);
		}
	}

	/**
	 * Returns null, after logging at SEVERE, if the file cannot be opened or parsed as DEX.
	 */
	private TableOfContents readDexToc(String dexPath) {
	    TableOfContents toc = null;
		try {
			Dex d = new Dex(new File(dexPath));
			toc = d.getTableOfContents();
		} catch (Exception e) {
			log.log(Level.SEVERE, "Failed to get method count ... ", e);
		}
		return toc;
	}
	
	private int countMethods(TableOfContents toc) {
	    return toc.methodIds.size;
	}

    private int countStrings(TableOfContents toc) {
        return toc.stringIds.size;
    }

	private int countFields(TableOfContents toc) {
		return toc.fieldIds.size;
	}

	/**
	 * Returns the number of secondary DEX files recorded on apkInfo, which callers treat as zero
	 * for a single-DEX APK.
	 */
	private int findSecondaryDex(ApkInfo apkInfo) {
		File workDir = new File(apkInfo.getWorkDir());
		log.fine("Looking for secondary DEX files in " + workDir.getAbsolutePath());

		// The filter is used for its side effect of recording secondary dex files on apkInfo. The
		// listing result is discarded.
		workDir.listFiles(new SecondaryDexFilter(this, apkInfo));

		return apkInfo.getSecondaryDexFiles().size();
	}

	private void checkOkHttp() {
		log.fine("Checking for okhttp3 ...");
		MetadataManager mm = MetadataManager.getInstance();
		ClassInfo ohClient = mm.getClassRegistry().findClass("Lokhttp3/OkHttpClient;");
		// The agent hook is needed only when OkHttpClient exists together with at least one of
		// Call, Callback or Response.
		boolean needAgent = (null != ohClient);
		if (null != ohClient) {
            needAgent = needAgent
                    && ((null != mm.getClassRegistry().findClass("Lokhttp3/Call;"))
                    || (null != mm.getClassRegistry().findClass("Lokhttp3/Callback;"))
                    || (null != mm.getClassRegistry().findClass("Lokhttp3/Response;")));
        }
		if (needAgent) {
            // Registers a replacement that maps the client's builder constructor to the agent
            // callback factory. Without a match, the OkHttp support jar is dropped from the
            // dependency DEX.
            AgentProperties.getInstance().setProperty("Lokhttp3/OkHttpClient;.<init>.VLokhttp3/OkHttpClient$Builder;",
					"Lcom/dynatrace/android/callback/OkCallback;.newInstance.VLokhttp3/OkHttpClient;");
		} else
		    requiredJars.remove("InstrumentorAPI-OkHttp3.jar");
	}

	/**
	 * Needs the class registry filled by loadApplicationMetadata. It throws for an APK that is
	 * already instrumented, that holds a legacy agent or a mismatched version of this agent, or
	 * that holds agent classes without the core class. When the same version is already bundled,
	 * it drops the agent jar from the dependency list.
	 */
	private void checkInstrumentationState() throws Exception {
		log.fine("Checking instrumentation state ...");

		AgentProperties agent_props = AgentProperties.getInstance();
		// make sure agent is compatible
		int majorver = agent_props.getInt(-1, "DTXVersionADKmajor");
		int minorver = agent_props.getInt(-1, "DTXVersionADKminor");
		int rev = agent_props.getInt(-1, "DTXVersionADKrevision");
		int bld = agent_props.getInt(-1, "DTXVersionADKbuild");
		// Missing version properties read as -1, so the detected version is logged only when a
		// positive major number is present.
		if (majorver > 0)
			log.info(String.format("Detected Mobile Agent %d.%d.%d.%d", majorver, minorver, rev, bld));


		MetadataManager mm = MetadataManager.getInstance();
		// make sure this isn't a previously instrumented APK
		if (null != mm.getClassRegistry().findClass("Lcom/dynatrace/android/callback/Callback;")) {
			throw new InstrumentationException("This APK already underwent auto-instrumentation.");
		}
		if (null != mm.getClassRegistry().findClass("Lcom/compuware/apm/uem/mobile/android/CompuwareUEM;") ||
            null != mm.getClassRegistry().findClass("Lcom/compuware/android/app/Activity;")) {
			throw new InstrumentationException(String.format(
					"The APK contains an incompatible " + getAgentName() + " ... expected %d.%d.%d.%d",
					Version.getMajor(), Version.getMinor(), Version.getPatch(),
					Version.getBuild()));
		} else if (null != mm.getClassRegistry().findClass("Lcom/dynatrace/android/agent/Dynatrace;")) {
			// All four parts must equal the tool's version; a difference in the build number alone
			// is rejected.
			if (isVersionMismatch(majorver, minorver, rev, bld)) {
				throw new InstrumentationException(
						String.format(
								"The APK contains an incompatible " + getAgentName() + " %d.%d.%d.%d ... expected %d.%d.%d.%d",
								majorver, minorver, rev, bld, Version.getMajor(),
								Version.getMinor(), Version.getPatch(), Version.getBuild()));
			}
			requiredJars.remove("Dynatrace.jar");
		} else {
		    // agent class not found, check for other agent classes
			ClassInfo dtActivity = mm.getClassRegistry().findClass("Lcom/dynatrace/android/app/Activity;");
			ClassInfo dtApplication = mm.getClassRegistry().findClass("Lcom/dynatrace/android/app/Application;");
			if (null != dtActivity || null != dtApplication)
				throw new InstrumentationException("This APK contains the " + getAgentName()
						+ " but probably incorrectly obfuscated");
		}
	}

	boolean isIncompatibleAgent() {
		AgentProperties props = AgentProperties.getInstance();
		int majorver = props.getInt(-1, "DTXVersionADKmajor");
		int minorver = props.getInt(-1, "DTXVersionADKminor");
		int rev = props.getInt(-1, "DTXVersionADKrevision");
		int bld = props.getInt(-1, "DTXVersionADKbuild");
		return isVersionMismatch(majorver, minorver, rev, bld);
	}

	/**
	 * True when any of the four parts differs; -1 from a missing property always counts as a
	 * difference unless the tool's part is also -1.
	 */
	private boolean isVersionMismatch(int majorver, int minorver, int rev, int bld) {
		return majorver != Version.getMajor() || minorver != Version.getMinor()
				|| rev != Version.getPatch() || bld != Version.getBuild();
	}

	private String getAgentName() {
		return "Dynatrace OneAgent (Android)";
	}

	/**
	 * Each file is copied to an "orig-" twin and instrumented from the copy back onto its own
	 * path. If the result exceeds 65535 methods, the output is deleted, the copy is renamed back
	 * and the method throws. Any non-zero return code also throws; otherwise the file is committed
	 * and counted.
	 */
	private int instrumentSecondaryDex(ApkInfo apkInfo) throws Exception {
		log.info("Handling secondary DEX files ...");
		MetadataManager mm = MetadataManager.getInstance();
		mm.setConfig(config);
		int numDex = 0;
		for (File df : apkInfo.getSecondaryDexFiles()) {
			DexFileInfo dfi = mm.loadDexFile(df.getAbsolutePath());
			mm.getClassRegistry().addDexFile(dfi);

			String origFile = df.getAbsolutePath();
			String instrFile = df.getAbsolutePath();
			String tmpFile = df.getParent() + File.separator + "orig-"
					+ df.getName();
			// save the previous number of method references
			int prevSize = countMethods(readDexToc(origFile));
			// copy the original dex to temporary location
			FileUtil.copyFile(origFile, tmpFile);
			// instrument the dex file, replace original dex file
			int rc = instrumentDex(tmpFile, instrFile, apkInfo);
			if (0 == rc) {
				int newSize = countMethods(readDexToc(instrFile));
				if (newSize > AdkInstrumentor.dexMethodLimit) {
					log.fine(String.format("%s has %d methods before instrumentation", df.getName(), prevSize));
					log.fine(String.format("%s has %d methods after instrumentation", df.getName(), newSize));
					// delete the instrumented dex file and restore original
					new File(instrFile).delete();
					new File(tmpFile).renameTo(new File(instrFile));
					log.fine(String.format("Restored original %s", df.getName()));
					// print error message and stop execution;
					String message = String.format(AdkInstrumentor.dexLimitMessageFormat,
							"secondary", AdkInstrumentor.dexMethodLimit,
							"DTXSecondaryDexLimit",	prevSize - (newSize - AdkInstrumentor.dexMethodLimit));
					throw new InstrumentationException(message);
				} else {
					log.info(String.format("Instrumented %s ... #methods=%s", df.getName(), newSize));
				}
				DexTools.commitDex(instrFile);
				++numDex;
			} else {
				log.severe(String.format("Instrumentation of %s ... failed", instrFile));
				throw new InstrumentationException(String.format("DEX instrumentation failed rc=%d", rc));
			}
		}
		return numDex;
	}

	private String writeDependencyDex(String workDir) throws Exception {
		String dependencyDex = workDir + File.separator + "dependency.dex";
		// Converts the current requiredJars set, after the earlier checks have pruned it, into a
		// single DEX in the work directory.
		DexTools.jarsToDex(requiredJars, dependencyDex, true);
		return dependencyDex;
	}

	/**
	 * Return code 0 yields the combined file path, 2 means too many fields, and any other code
	 * fails. A MultiDexException from merging is passed on only when secondary DEX files exist;
	 * otherwise it becomes an InstrumentationException.
	 */
	private String mergeDex(int dexCount, String workDir, String primaryDex, String aarDex) throws Exception {
		String combinedDex = workDir + File.separator + "combined-classes.dex";
		// merge the primary dex and the dependency dex into a single dex
		int rc = -1;
		try {
			rc = DexTools.mergeDex(aarDex, primaryDex, combinedDex);
		} catch (MultiDexException e) {
			if (dexCount > 0) {
				throw e;
			}
			throw new InstrumentationException(e.getMessage());
		}
		if (0 == rc) {
			return combinedDex;
		} else if (2 == rc) {
			throw new InstrumentationException("Auto-Instrumentation cannot handle this application - too many fields");
		}
		throw new InstrumentationException("Auto-Instrumentation failed to merge DEX files");
	}

	private String mergeDexFiles(ApkInfo apkInfo, String aarDex) throws Exception {
		String combinedDex = mergeDex(apkInfo.getSecondaryDexFiles().size(), apkInfo.getWorkDir(),
				apkInfo.getPrimaryDexPath(), aarDex);
		if (combinedDex.isEmpty())
			throw new InstrumentationException(
					"Auto-Instrumentation cannot handle this application - too many string constants");
		return combinedDex;
	}
	
	/**
	 * Counts are read from the original primary file before it is overwritten. The combined file
	 * is loaded into the registry and instrumented with the primary path as output, and the result
	 * must stay within 65535 methods before it is committed. Returns 1 on success and throws
	 * otherwise.
	 */
	private int instrumentPrimaryDex(ApkInfo apkInfo, String combinedDex) throws Exception {
		log.info("Handling primary DEX file");
		TableOfContents primaryToc = readDexToc(apkInfo.getPrimaryDexPath());
		int org_mc = countMethods(primaryToc);
		int org_fc = countFields(primaryToc);
		log.info(String.format("Original DEX #methods=%d #fields=%d", org_mc, org_fc));

		// Load the combined Dex for instrumentation.
		MetadataManager mm = MetadataManager.getInstance();
		mm.setConfig(config);
		DexFileInfo dfi = mm.loadDexFile(combinedDex);
		mm.getClassRegistry().addDexFile(dfi);

		// Get the method and field count of the combined dex.
		TableOfContents instrToc = readDexToc(combinedDex);
		int comb_mc = countMethods(instrToc);
		int comb_fc = countFields(instrToc);

		log.info(String.format("Combined DEX #methods=%d #fields=%d", comb_mc, comb_fc));

		// instrument dex...
		int rc = instrumentDex(combinedDex, apkInfo.getPrimaryDexPath(), apkInfo);
		if (0 == rc) {
			int instr_mc = countMethods(readDexToc(apkInfo.getPrimaryDexPath()));
			log.info("Instrumented DEX #methods=" + instr_mc);

			if (instr_mc > AdkInstrumentor.dexMethodLimit) {
				// print error message and stop execution;
				String message = String.format(AdkInstrumentor.dexLimitMessageFormat,
						"primary", AdkInstrumentor.dexMethodLimit,
						"DTXPrimaryDexLimit", org_mc - (instr_mc - AdkInstrumentor.dexMethodLimit));

				throw new InstrumentationException(message);
			} else {
				DexTools.commitDex(apkInfo.getPrimaryDexPath());
			}

			AgentProperties mp = AgentProperties.getInstance();
			int majorver = mp.getInt(-1, "DTXVersionADKmajor");
			int minorver = mp.getInt(-1, "DTXVersionADKminor");
			int rev = mp.getInt(-1, "DTXVersionADKrevision");
			int bld = mp.getInt(-1, "DTXVersionADKbuild");
			// Checked after the commit, so a version mismatch still aborts the run even though the
			// primary file was already written.
			if (isIncompatibleAgent())
				throw new InstrumentationException(String.format("The APK contains an incompatible %s %d.%d.%d.%d",
						getAgentName(), majorver, minorver, rev, bld));
			log.info(String.format("Using %s %d.%d.%d.%d", getAgentName(), majorver, minorver, rev, bld));
			return 1;
		} else {
			throw new InstrumentationException(String.format("Primary DEX instrumentation failed rc=%d", rc));
		}
	}

	/**
	 * Returns the MetadataManager's return code, which callers treat as success only when it is 0.
	 * The rules and the per-feature class lists are pushed into the shared config before each
	 * call, so the class sets reflect the registry as loaded at that moment.
	 */
	int instrumentDex(String inDex, String outDex, ApkInfo apkInfo) {
		log.info("Instrumenting " + inDex);
		MetadataManager mm = MetadataManager.getInstance();
		// disassemble the dex file into the work dir when finest logging is enabled
		if (log.isLoggable(Level.FINEST)) {
			log.finest("This may take a several minutes for lower end computers please be patient.");
            long startAt = System.currentTimeMillis();
            String[] dedexerArgs = new String[] { "-d", apkInfo.getWorkDir(), inDex }; 
            mm.disassemble(new DedexerClone(dedexerArgs));
            long endAt = System.currentTimeMillis();
            log.finest(String.format("Done in %dms", endAt - startAt));
		}

		mm.setRules(InstrumentationRules.getInstance(), new RuleHandler());

		if (config.isLifecycleMonitoringEnabled()) {
			instrumentActivities(apkInfo.getActivities());
		} else
			log.info("Not instrumenting for activity lifecycle");

		if (config.isWebRequestTaggingEnabled() || config.isWebRequestTimingEnabled()) {
			// Package inclusion and exclusion are set up only when some web request feature is on,
			// before the web request classes are searched.
			configureInstrumentedPackages(apkInfo.getPackageName());
			instrumentWebRequests();
		} else
			log.info("Not instrumenting web requests");

		if (config.isGpsLocationEnabled()) {
			instrumentGpsLocation();
		}
		if (config.isAutoUserActionEnabled()) {
			instrumentUiEvents();
		} else
			log.info("Not instrumenting method enter/leave (auto user actions)");

		return mm.instrument(inDex, outDex);
	}

	private void instrumentGpsLocation() {
		LocationListenerFilter filter = new LocationListenerFilter();
		config.setLocationListenerFilter(filter);
		MetadataManager mm = MetadataManager.getInstance();
		Vector<String> classes = mm.findLocationListenerClasses(filter);
		// When nothing matches, the config's class list is left unset instead of being set to an
		// empty list. The UI, web request and activity helpers below follow the same rule.
		if (null == classes || classes.size() < 1)
			log.info("No classes (with interested location listeners) found for instrumentation.");
		else
			config.setLocationListenerClasses(classes);
	}

	private void instrumentWebRequests() {
		WebRequestFilter filter = new WebRequestFilter();
		config.setWebRequestFilter(filter);
		MetadataManager mm = MetadataManager.getInstance();
		Vector<String> classes = mm.findWebRequestClasses(filter);
		if (null == classes || classes.size() < 1)
			log.info("No classes (with interested http listeners) found for instrumentation.");
		else
			config.setWebRequestClasses(classes);
	}

	private void instrumentUiEvents() {
		// get list of events to exclude
		Vector<String> excludedListeners = getPropertyList(true, "DTXExcludeListeners");
		UiListenerFilter filter = new UiListenerFilter(excludedListeners);
		config.setUiListenerFilter(filter);
		MetadataManager mm = MetadataManager.getInstance();
		Vector<String> classes = mm.findUiListenerClasses(filter);
		if (null == classes || classes.size() < 1) {
			log.info("No classes (with interested UI listeners) found for instrumentation.");
		} else {
			config.setUiListenerClasses(classes);
		}
	}

	private void instrumentActivities(Vector<String> activities) {
		// Restricts the search to the activities declared in the manifest.
		ActivityFilter filter = new ActivityFilter(null, activities);
		MetadataManager mm = MetadataManager.getInstance();
		Vector<String> classes = mm.findActivityClasses(filter);

		if (null == classes || classes.size() < 1)
			log.info("No activity classes found for instrumentation.");
		else
			config.setActivityClasses(classes);
	}

	private void configureInstrumentedPackages(String appPackage) {
		// Find all root packages.
		RootPackageFilter filter = new RootPackageFilter(null);
		MetadataManager mm = MetadataManager.getInstance();
		Vector<String> rootPackages = mm.findRootPackages(filter);
		config.setRootPackages(rootPackages);
		// build exclusion list
		addExcludedPackages("com.dynatrace.android", "okhttp3");
		// Read with descr false, so these dotted names are converted only inside
		// addExcludedPackage.
		Vector<String> excludedPackages = getPropertyList(false, "DTXExcludePackages");
		for (String s : excludedPackages) {
			addExcludedPackage(s);
		}
		// build inclusion list from the property, skipping excluded packages
		Vector<String> pkgs = getPropertyList(true, "DTXIncludePackages").stream()
				.filter(s -> !config.getExcludedPackages().contains(s))
				.collect(Collectors.toCollection(Vector::new));

		// add this app's root package
		String descr = toDescriptor(appPackage);
		// The app's own package is added after filtering, so it is included even if also listed as
		// excluded.
		if (null != descr)
			pkgs.add(descr);
        config.setIncludedPackages(pkgs);
	}

	// works only for packages / classes that use dots, NOT for
	// descriptor strings that use '/'
	private Vector<String> getPropertyList(boolean descr,
			String... propName) {
		AgentProperties props = AgentProperties.getInstance();
		String prop = props.getString(propName);
		Vector<String> list = new Vector<>();
		if (null != prop) {
			String[] sa = prop.split(commaString);
			for (String s : sa) {
				if (null == s)
					continue;
				s = s.trim();
				if (s.length() <= 0)
					continue;
				if (descr) {
					s = toDescriptor(s);
				}
				list.add(s);
			}
		}
		return list;
	}

	private boolean hasInstantRun(String appDirectory) {
		File file = findFile(appDirectory, "instant-run.zip");
		return null != file;
	}

	/**
	 * Searches depth-first, ignoring case, and returns the first match. The starting path itself
	 * matches if its own name is the target.
	 */
	public File findFile(String path, String name) {
		File myFile = new File(path);
		if (name.equalsIgnoreCase(myFile.getName())) {
			return myFile;
		} else if (myFile.isDirectory()) {
			String[] children = myFile.list();
			for (String child : children) {
				File foundFile = findFile(path + File.separator + child, name);
				if (null != foundFile) {
					return foundFile;
				}
			}
		}
		return null;
	}

	/**
	 * Exposes the shared logger of this class to other code.
	 */
	public static Logger getLogger() {
		return log;
	}
}
