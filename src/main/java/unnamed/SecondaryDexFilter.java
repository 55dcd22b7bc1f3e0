package unnamed;

import java.io.File;
import java.io.FileFilter;

import com.dynatrace.android.instrumentation.AdkInstrumentor;

/**
 * Accepts the secondary dex files (classes2.dex, classes3.dex, ...) of an unpacked APK and records
 * each on its {@link ApkInfo}.
 */
public class SecondaryDexFilter implements FileFilter
{
    private final ApkInfo apkInfo;

    public SecondaryDexFilter(AdkInstrumentor instrumentor, ApkInfo apkInfo)
    {
        this.apkInfo = apkInfo;
    }

    @Override
    public boolean accept(File file)
    {
        // classes.dex has no number and is not matched; classes2.dex is.
        if (!file.isFile() || !file.getName().matches("classes\\d+\\.dex"))
            return false;
        AdkInstrumentor.getLogger().fine("Found secondary DEX file " + file.getName());
        // Recording happens inside accept, so every listing that uses this filter adds the files
        // again.
        apkInfo.getSecondaryDexFiles().add(file);
        return true;
    }
}
