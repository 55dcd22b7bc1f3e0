package unnamed;

import java.util.Vector;
import java.util.function.Predicate;

/**
 * Accepts the manifest's activities and the APK classes they extend.
 */
public class ActivityFilter implements Predicate<ClassInfo>
{
    /**
     * Class descriptors such as "Lcom/a/Main;", compared with ClassInfo.getName(); null means
     * nothing is excluded.
     */
    private final Vector<String> excluded;

    private final Vector<String> activities;

    /**
     * @param excluded class descriptors that are never accepted, or null
     * @param manifestActivities the activities' full class names
     */
    public ActivityFilter(Vector<String> excluded, Vector<String> manifestActivities)
    {
        this.excluded = excluded;
        this.activities = manifestActivities;
    }

    @Override
    public boolean test(ClassInfo ci)
    {
        if (excluded != null && excluded.contains(ci.getName()))
            return false;
        MetadataManager.ClassRegistry registry = MetadataManager.getInstance().getClassRegistry();
        for (String activity : activities)
        {
            // A manifest name such as "com.a.Main" is looked up as "Lcom/a/Main;". The walk climbs
            // superclasses until one is not in the registry, so an APK base class shared by
            // activities is accepted too.
            for (ClassInfo c = registry.findClass("L" + activity.replace('.', '/') + ";"); c != null;
                c = registry.findClass(c.getSuperclass()))
            {
                // This compares by identity, so ci must be the very object the registry returns.
                if (c == ci)
                    return true;
            }
        }
        return false;
    }
}
