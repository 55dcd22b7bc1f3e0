package unnamed;

import java.util.List;

/**
 * The classes of one loaded dex file.
 */
public class DexFileInfo
{
    private final String path;

    private final List<ClassInfo> classes;

    public DexFileInfo(final String path, final List<ClassInfo> classes)
    {
        this.path = path;
        this.classes = classes;
    }

    public String getPath()
    {
        return path;
    }

    public List<ClassInfo> getClasses()
    {
        return classes;
    }
}
