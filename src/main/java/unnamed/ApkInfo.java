/*
 * Decodes an APK with the external apktool command into a folder under WDIR, then reads that
 * folder in the constructor. The SDK levels come from apktool.yml, and the package, application
 * class, activities and permissions come from AndroidManifest.xml. updateManifest edits the
 * decoded manifest as text and repack builds the folder back into an APK, so the usual order is:
 * construct, change the files, then repack.
 */
package unnamed;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * An APK decoded by apktool into WDIR/&lt;apk name&gt;: its SDK versions, manifest entries and dex files.
 */
public class ApkInfo
{
    private static final Logger LOG = Logger.getLogger(ApkInfo.class.getName());

    private static final String[] REQUIRED_PERMISSIONS = {"android.permission.INTERNET",
        "android.permission.ACCESS_NETWORK_STATE"};

    private final String workDir;

    private final int minSdkVersion;

    private final int targetSdkVersion;

    private final String packageName;

    private final String applicationClass;

    private final Vector<String> activities = new Vector<>();

    private final List<String> permissions;

    private final List<File> secondaryDexFiles = new ArrayList<>();

    public ApkInfo(String apkPath) throws Exception
    {
        String name = new File(apkPath).getName();
        // The folder is named after the file without its last extension, e.g. "shop.apk" gives
        // WDIR/shop. A name with no dot makes substring throw, and an unset WDIR gives a path
        // relative to the current directory.
        workDir = new File(System.getProperty("WDIR"), name.substring(0, name.lastIndexOf('.'))).getAbsolutePath();
        // -s leaves the dex files undecoded, which is why getPrimaryDexPath finds classes.dex at
        // the top of the folder; -f overwrites an earlier output.
        apktool("d", "-s", "-f", "-o", workDir, apkPath);

        String yml = Files.readString(new File(workDir, "apktool.yml").toPath());
        minSdkVersion = sdkVersion(yml, "minSdkVersion");
        targetSdkVersion = sdkVersion(yml, "targetSdkVersion");

        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        // Needed so that getAttributeNS in names can see the android:name attributes.
        factory.setNamespaceAware(true);
        Document manifest = factory.newDocumentBuilder().parse(getManifest());
        // Read before the name lists, because fullName prefixes this package.
        packageName = manifest.getDocumentElement().getAttribute("package");
        List<String> app = names(manifest, "application");
        // A missing or empty android:name gives the platform's default Application class.
        applicationClass = app.isEmpty() || app.get(0).isEmpty() ? "android.app.Application" : fullName(app.get(0));
        for (String activity : names(manifest, "activity"))
            activities.add(fullName(activity));
        permissions = names(manifest, "uses-permission");
    }

    private static List<String> names(Document manifest, String tag)
    {
        List<String> names = new ArrayList<>();
        NodeList nodes = manifest.getElementsByTagName(tag);
        for (int i = 0; i < nodes.getLength(); i++)
            names.add(((Element) nodes.item(i)).getAttributeNS("http://schemas.android.com/apk/res/android", "name"));
        return names;
    }

    private static int sdkVersion(String yml, String key)
    {
        // Matches quoted and unquoted numbers, e.g. "minSdkVersion: '21'" gives 21; a missing key
        // gives 0.
        Matcher m = Pattern.compile(key + ":\\s*'?(\\d+)").matcher(yml);
        return m.find() ? Integer.parseInt(m.group(1)) : 0;
    }

    private String fullName(String name)
    {
        // E.g. with package com.ex, ".Main" and "Main" both become com.ex.Main, while "a.b.Main"
        // stays as it is.
        if (name.startsWith("."))
            return packageName + name;
        return name.contains(".") ? name : packageName + "." + name;
    }

    private File getManifest()
    {
        return new File(workDir, "AndroidManifest.xml");
    }

    /**
     * Adds the permissions the agent needs where the manifest lacks them; the rest stays as it is.
     */
    public void updateManifest() throws IOException
    {
        StringBuilder added = new StringBuilder();
        for (String permission : REQUIRED_PERMISSIONS)
        {
            // Compares against the permissions as they were read in the constructor.
            if (!permissions.contains(permission))
                added.append("<uses-permission android:name=\"").append(permission).append("\"/>\n    ");
        }
        String xml = Files.readString(getManifest().toPath());
        // The manifest must contain "<application"; otherwise indexOf gives -1 and substring
        // throws. Each added line ends in a newline and four spaces, so the application tag keeps
        // an indent.
        int at = xml.indexOf("<application");
        Files.writeString(getManifest().toPath(), xml.substring(0, at) + added + xml.substring(at));
    }

    /** Builds the APK again into WDIR/&lt;apk name&gt;/dist. */
    public void repack() throws Exception
    {
        apktool("b", workDir);
    }

    /**
     * Runs apktool; a failing run throws with its output.
     */
    static void apktool(String... args) throws Exception
    {
        List<String> command = new ArrayList<>(List.of(args));
        // The apktool executable is looked up on the PATH.
        command.add(0, "apktool");
        // stderr is merged into stdout and read to its end before waitFor, so the child cannot
        // stall on a full pipe and the error message carries both streams.
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        String output = new String(process.getInputStream().readAllBytes());
        int rc = process.waitFor();
        LOG.fine(command + "\n" + output);
        if (rc != 0)
            throw new InstrumentationException("apktool " + args[0] + " failed (rc=" + rc + "): " + output);
    }

    public String getWorkDir()
    {
        return workDir;
    }

    public int getMinSdkVersion()
    {
        return minSdkVersion;
    }

    public int getTargetSdkVersion()
    {
        return targetSdkVersion;
    }

    public String getPackageName()
    {
        return packageName;
    }

    public String getApplicationClass()
    {
        return applicationClass;
    }

    public Vector<String> getActivities()
    {
        return activities;
    }

    public String getPrimaryDexPath()
    {
        return workDir + File.separator + "classes.dex";
    }

    /** @return the secondary dex files that {@link SecondaryDexFilter} found */
    public List<File> getSecondaryDexFiles()
    {
        return secondaryDexFiles;
    }
}
