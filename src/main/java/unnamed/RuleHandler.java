package unnamed;

/**
 * Decides which instrumentation applies to a method of a class.
 */
public class RuleHandler
{
    /**
     * @return the method with every {@link MethodTypes} flag that applies, or null when none does
     */
    public MethodDescriptor describe(InstrumentationRules rules, InstrumentationConfig config,
        ClassInfo ci, String name, String desc)
    {
        String cls = ci.getName();
        int type = 0;
        if ((config.isWebRequestTaggingEnabled() || config.isWebRequestTimingEnabled())
            && config.getWebRequestClasses().contains(cls))
            type |= MethodTypes.WEB_REQUEST;
        if (config.isLifecycleMonitoringEnabled() && config.getActivityClasses().contains(cls)
            && desc.equals(rules.getLifecycleMethods().get(name)))
            type |= MethodTypes.LIFECYCLE;
        if (config.isAutoUserActionEnabled() && config.getUiListenerClasses().contains(cls)
            && config.getUiListenerFilter().matches(ci, name, desc))
            type |= MethodTypes.UI;
        if (config.isGpsLocationEnabled() && config.getLocationListenerClasses().contains(cls)
            && config.getLocationListenerFilter().matches(ci, name, desc))
            type |= MethodTypes.LOCATION;
        if (AgentProperties.getInstance().getString(cls + "." + name + "." + desc) != null)
            type |= MethodTypes.HOOK;
        if (type == 0)
            return null;
        MethodDescriptor md = new MethodDescriptor(cls, name, desc);
        md.setType(type);
        return md;
    }
}
