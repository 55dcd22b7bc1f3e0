package unnamed;

import java.util.Vector;
import java.util.function.Predicate;

/**
 * Accepts classes outside the excluded packages; MetadataManager.findRootPackages takes the top
 * package of each.
 */
public class RootPackageFilter implements Predicate<ClassInfo>
{
    private final Vector<String> excluded;

    /**
     * @param excluded packages in descriptor form ("Lcom/example"), or null
     */
    public RootPackageFilter(Vector<String> excluded)
    {
        this.excluded = excluded;
    }

    @Override
    public boolean test(ClassInfo ci)
    {
        // With no exclusion list every class is accepted. "Lcom/example" excludes that package and
        // its subpackages.
        return excluded == null || !WebRequestFilter.inAnyPackage(ci.getName(), excluded);
    }
}
