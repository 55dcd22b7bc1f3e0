package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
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

    private static final String ANDROID_NS = "http://schemas.android.com/apk/res/android";

    private static final String[] REQUIRED_PERMISSIONS = {"android.permission.INTERNET",
        "android.permission.ACCESS_NETWORK_STATE"};

    private final String workDir;

    private final int minSdkVersion;

    private final int targetSdkVersion;

    private final String packageName;

    private final String applicationClass;

    private final Vector<String> activities = new Vector<>();

    private final List<String> permissions = new ArrayList<>();

    private final List<File> secondaryDexFiles = new ArrayList<>();

    public ApkInfo(final String apkPath) throws Exception
    {
        String name = new File(apkPath).getName();
        workDir = new File(System.getProperty("WDIR"), name.substring(0, name.lastIndexOf('.'))).getAbsolutePath();
        apktool("d", "-s", "-f", "-o", workDir, apkPath);

        String yml = new String(Files.readAllBytes(new File(workDir, "apktool.yml").toPath()), StandardCharsets.UTF_8);
        minSdkVersion = sdkVersion(yml, "minSdkVersion");
        targetSdkVersion = sdkVersion(yml, "targetSdkVersion");

        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        Document manifest = factory.newDocumentBuilder().parse(getManifest());
        packageName = manifest.getDocumentElement().getAttribute("package");
        NodeList apps = manifest.getElementsByTagName("application");
        String app = apps.getLength() > 0 ? ((Element) apps.item(0)).getAttributeNS(ANDROID_NS, "name") : "";
        applicationClass = app.isEmpty() ? "android.app.Application" : fullName(app);
        NodeList nodes = manifest.getElementsByTagName("activity");
        for (int i = 0; i < nodes.getLength(); i++)
            activities.add(fullName(((Element) nodes.item(i)).getAttributeNS(ANDROID_NS, "name")));
        nodes = manifest.getElementsByTagName("uses-permission");
        for (int i = 0; i < nodes.getLength(); i++)
            permissions.add(((Element) nodes.item(i)).getAttributeNS(ANDROID_NS, "name"));
    }

    private static int sdkVersion(final String yml, final String key)
    {
        Matcher m = Pattern.compile(key + ":\\s*'?(\\d+)").matcher(yml);
        return m.find() ? Integer.parseInt(m.group(1)) : 0;
    }

    private String fullName(final String name)
    {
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
            if (!permissions.contains(permission))
                added.append("<uses-permission android:name=\"").append(permission).append("\"/>\n    ");
        }
        if (added.length() == 0)
            return;
        String xml = new String(Files.readAllBytes(getManifest().toPath()), StandardCharsets.UTF_8);
        int at = xml.indexOf("<application");
        Files.write(getManifest().toPath(), (xml.substring(0, at) + added + xml.substring(at)).getBytes(StandardCharsets.UTF_8));
    }

    /** Builds the APK again into WDIR/&lt;apk name&gt;/dist. */
    public void repack() throws Exception
    {
        apktool("b", workDir);
    }

    /**
     * Runs apktool; a failing run throws with its output.
     */
    static void apktool(final String... args) throws Exception
    {
        List<String> command = new ArrayList<>();
        command.add("apktool");
        for (String arg : args)
            command.add(arg);
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        try (InputStream in = process.getInputStream())
        {
            in.transferTo(output);
        }
        int rc = process.waitFor();
        LOG.fine(String.join(" ", command) + "\n" + output);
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
