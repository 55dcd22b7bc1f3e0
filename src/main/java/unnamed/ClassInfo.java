/*
 * Describes one dex class by descriptor strings and answers method lookups from a set of method
 * names joined with their descriptors.
 */
package unnamed;

import java.util.List;
import java.util.Set;

/**
 * A class of a loaded dex file: its descriptor, superclass, interfaces and methods (name and
 * descriptor joined).
 */
public class ClassInfo
{
    private final String name;

    private final String superclass;

    private final List<String> interfaces;

    private final Set<String> methods;

    public ClassInfo(String name, String superclass, List<String> interfaces,
        Set<String> methods)
    {
        this.name = name;
        this.superclass = superclass;
        this.interfaces = interfaces;
        this.methods = methods;
    }

    public String getName()
    {
        return name;
    }

    public String getSuperclass()
    {
        return superclass;
    }

    public List<String> getInterfaces()
    {
        return interfaces;
    }

    /**
     * The key is the name followed by the descriptor with no separator, e.g. "onCreate" +
     * "VLandroid/os/Bundle;".
     */
    public boolean hasMethod(String methodName, String desc)
    {
        return methods.contains(methodName + desc);
    }
}
