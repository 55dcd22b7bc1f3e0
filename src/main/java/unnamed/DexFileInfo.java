package unnamed;

import java.util.List;

/**
 * The classes of one loaded dex file.
 */
public class DexFileInfo
{
    /**
     * The list is kept as passed, not copied.
     */
    private final List<ClassInfo> classes;

    public DexFileInfo(List<ClassInfo> classes)
    {
        this.classes = classes;
    }

    public List<ClassInfo> getClasses()
    {
        return classes;
    }
}
