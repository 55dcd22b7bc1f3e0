package unnamed;

import java.util.HashMap;
import java.util.Map;
import java.util.Vector;
import java.util.function.Predicate;

/**
 * Accepts classes that implement, themselves or through the APK's superclasses, one of the rules' UI
 * listener interfaces that is not excluded.
 */
public class UiListenerFilter implements Predicate<ClassInfo>
{
    private final Map<String, MethodDescriptor> listeners;

    /**
     * @param excludedListeners interface descriptors without the trailing ';', or null
     */
    public UiListenerFilter(Vector<String> excludedListeners)
    {
        this(InstrumentationRules.getInstance().getUiListeners(), excludedListeners);
    }

    protected UiListenerFilter(Map<String, MethodDescriptor> listeners, Vector<String> excluded)
    {
        // A copy, so removing excluded listeners leaves the rules' map unchanged.
        this.listeners = new HashMap<>(listeners);
        if (excluded != null)
            for (String e : excluded)
                this.listeners.remove(e + ";");
    }

    @Override
    public boolean test(ClassInfo ci)
    {
        return matches(ci, null, null);
    }

    /**
     * @return true when the class implements a listener interface that declares this method; any
     *         listener method when name is null
     */
    public boolean matches(ClassInfo ci, String name, String desc)
    {
        // Only the interfaces listed on the class and its registry superclasses count, not
        // interfaces that those extend.
        for (String iface : MetadataManager.getInstance().getClassRegistry().interfacesOf(ci))
        {
            MethodDescriptor m = listeners.get(iface);
            // One method per interface: only the listener method named in the rules matches.
            if (m != null && (name == null || (m.getName().equals(name) && m.getDescriptor().equals(desc))))
                return true;
        }
        return false;
    }
}
