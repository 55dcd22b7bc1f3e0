package unnamed;

import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

/**
 * Decides which instrumentation applies to a method of a class.
 */
public class RuleHandler
{
    /** The found class lists as sets, for lookups in every method of a dex. */
    private final Map<Vector<String>, Set<String>> sets = new IdentityHashMap<>();

    /**
     * The set is copied from the Vector on its first lookup, and later changes to that Vector are
     * not seen. Keys compare by identity, so two equal lists still get separate sets.
     */
    private boolean in(Vector<String> classes, String cls)
    {
        return sets.computeIfAbsent(classes, HashSet::new).contains(cls);
    }

    /**
     * @return the method with every {@link MethodTypes} flag that applies, or null when none does
     */
    public MethodDescriptor describe(InstrumentationRules rules, InstrumentationConfig config,
        ClassInfo ci, String name, String desc)
    {
        String cls = ci.getName();
        int type = 0;
        // Either timing or tagging is enough for web request instrumentation.
        if ((config.isWebRequestTaggingEnabled() || config.isWebRequestTimingEnabled())
            && in(config.getWebRequestClasses(), cls))
            type |= MethodTypes.WEB_REQUEST;
        // The lifecycle rules map a method name to a single descriptor; a name missing from them
        // never matches.
        if (config.isLifecycleMonitoringEnabled() && in(config.getActivityClasses(), cls)
            && desc.equals(rules.getLifecycleMethods().get(name)))
            type |= MethodTypes.LIFECYCLE;
        if (config.isAutoUserActionEnabled() && in(config.getUiListenerClasses(), cls)
            && config.getUiListenerFilter().matches(ci, name, desc))
            type |= MethodTypes.UI;
        if (config.isGpsLocationEnabled() && in(config.getLocationListenerClasses(), cls)
            && config.getLocationListenerFilter().matches(ci, name, desc))
            type |= MethodTypes.LOCATION;
        // A hook is an agent property keyed class.name.descriptor, e.g. "Lcom/a/B;.run.V".
        if (AgentProperties.getInstance().getString(cls + "." + name + "." + desc) != null)
            type |= MethodTypes.HOOK;
        if (type == 0)
            return null;
        MethodDescriptor md = new MethodDescriptor(cls, name, desc);
        md.setType(type);
        return md;
    }
}
