package unnamed;

import java.util.List;
import java.util.function.Predicate;

/**
 * Accepts classes in the included packages, or in every root package with DTXIncludeAllPackages,
 * that are not in an excluded package. The package lists come from the config that MetadataManager holds.
 */
public class WebRequestFilter implements Predicate<ClassInfo>
{
    @Override
    public boolean test(ClassInfo ci)
    {
        InstrumentationConfig config = MetadataManager.getInstance().getConfig();
        // With DTXIncludeAllPackages, the root packages replace the included list.
        List<String> included = config.isIncludeAllPackages() ? config.getRootPackages() : config.getIncludedPackages();
        // An excluded package wins over an included one.
        return inAnyPackage(ci.getName(), included) && !inAnyPackage(ci.getName(), config.getExcludedPackages());
    }

    /**
     * @param packages packages or classes in descriptor form without the trailing ';' ("Lcom/example")
     */
    static boolean inAnyPackage(String descriptor, List<String> packages)
    {
        for (String p : packages)
        {
            // "Lcom/example" matches "Lcom/example/A;" and "Lcom/example/sub/B;" but not
            // "Lcom/examples/A;". A class entry "Lcom/example/A" matches that class only.
            if (descriptor.startsWith(p + "/") || descriptor.equals(p + ";"))
                return true;
        }
        return false;
    }
}
