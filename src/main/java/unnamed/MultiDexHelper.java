package unnamed;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.jf.dexlib2.DexFileFactory;
import org.jf.dexlib2.Opcodes;
import org.jf.dexlib2.iface.ClassDef;
import org.jf.dexlib2.writer.io.FileDataStore;
import org.jf.dexlib2.writer.pool.DexPool;

/**
 * Spreads the classes of an APK over new dex files, so that the primary dex holds at most
 * DTXPrimaryDexLimit method ids and every other at most DTXSecondaryDexLimit, and packs the result
 * as a new APK for a second instrumentation pass.
 */
public class MultiDexHelper
{
    private final File apk;

    private final Properties properties;

    private final Opcodes opcodes;

    private final File workDir;

    private File outputFile;

    public MultiDexHelper(File apk, Properties properties, int minSdkVersion)
    {
        this.apk = apk;
        this.properties = properties;
        // Values below 1, such as an unknown minSdk of 0, are raised to API 1.
        this.opcodes = Opcodes.forApi(Math.max(minSdkVersion, 1));
        String name = apk.getName();
        // The APK name must contain a '.'. "app.apk" gives the work directory "app-multidex" under
        // the WDIR system property.
        this.workDir = new File(System.getProperty("WDIR"), name.substring(0, name.lastIndexOf('.')) + "-multidex");
    }

    public void prepare() throws Exception
    {
        ApkInfo.apktool("d", "-s", "-f", "-o", workDir.getAbsolutePath(), apk.getAbsolutePath());
    }

    public void process() throws Exception
    {
        List<ClassDef> classes = new ArrayList<>();
        // Reads classes.dex, classes2.dex and so on up to the first missing number, deleting each
        // one so that only the new files remain.
        for (int n = 1; new File(workDir, dexName(n)).isFile(); n++)
        {
            File dex = new File(workDir, dexName(n));
            classes.addAll(DexFileFactory.loadDexFile(dex, opcodes).getClasses());
            dex.delete();
        }
        int limit = limit("DTXPrimaryDexLimit", 65535 - 2016);
        int n = 1;
        int inPool = 0;
        DexPool pool = new DexPool(opcodes);
        for (ClassDef cd : classes)
        {
            // mark and reset let the class be taken back out of a full pool before the pool is
            // written.
            pool.mark();
            pool.internClass(cd);
            // a class that overflows an empty dex on its own stays there
            if (pool.hasOverflowed(limit) && inPool > 0)
            {
                pool.reset();
                write(pool, n++);
                pool = new DexPool(opcodes);
                pool.internClass(cd);
                inPool = 0;
                // Only the first dex gets the primary limit; every later dex gets the secondary
                // limit.
                limit = limit("DTXSecondaryDexLimit", 65535 - 50);
            }
            inPool++;
        }
        write(pool, n);

        ApkInfo.apktool("b", workDir.getAbsolutePath());
        // For "app.apk" this is "app-multidex.apk" beside the work directory, not the input.
        outputFile = new File(workDir.getPath() + ".apk");
        File built = new File(new File(workDir, "dist"), apk.getName());
        // apktool puts the build in dist/ under the input's name.
        if (!built.renameTo(outputFile))
            throw new InstrumentationException("Failed to move " + built + " to " + outputFile);
    }

    /**
     * A property overrides the default; a value that is not a number throws NumberFormatException.
     */
    private int limit(String name, int def)
    {
        String value = properties.getProperty(name);
        return value == null ? def : Integer.parseInt(value.trim());
    }

    private void write(DexPool pool, int n) throws Exception
    {
        pool.writeTo(new FileDataStore(new File(workDir, dexName(n))));
    }

    private static String dexName(int n)
    {
        return n == 1 ? "classes.dex" : "classes" + n + ".dex";
    }

    /** @return the repacked APK, named other than the input */
    public File getOutputFile()
    {
        return outputFile;
    }
}
