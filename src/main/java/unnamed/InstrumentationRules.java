/*
 * Fixed tables of the methods the instrumentation targets, built once in the private constructor
 * of one shared instance. They hold lifecycle names with their descriptors, and listener
 * interfaces each mapped to its callback method. A descriptor puts the return type first, then the
 * parameter types, with no parentheses.
 */
package unnamed;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The tables of methods that are instrumented: activity lifecycle methods by name and descriptor,
 * and listener interfaces with the method each declares.
 */
public final class InstrumentationRules
{
    private static final InstrumentationRules INSTANCE = new InstrumentationRules();

    /**
     * Insertion order is kept, so iteration yields onCreate first and then the others in the order
     * listed.
     */
    private final Map<String, String> lifecycleMethods = new LinkedHashMap<>();

    private final Map<String, MethodDescriptor> uiListeners = new LinkedHashMap<>();

    private final Map<String, MethodDescriptor> locationListeners = new LinkedHashMap<>();

    private InstrumentationRules()
    {
        // "VLandroid/os/Bundle;" reads as a void method taking one Bundle.
        lifecycleMethods.put("onCreate", "VLandroid/os/Bundle;");
        for (String name : new String[] {"onStart", "onRestart", "onResume", "onPause", "onStop", "onDestroy"})
            lifecycleMethods.put(name, "V");
        listener(uiListeners, "Landroid/view/View$OnClickListener;", "onClick", "VLandroid/view/View;");
        listener(uiListeners, "Landroid/view/View$OnLongClickListener;", "onLongClick", "ZLandroid/view/View;");
        listener(uiListeners, "Landroid/widget/AdapterView$OnItemClickListener;", "onItemClick",
            "VLandroid/widget/AdapterView;Landroid/view/View;IJ");
        listener(uiListeners, "Landroid/widget/AdapterView$OnItemSelectedListener;", "onItemSelected",
            "VLandroid/widget/AdapterView;Landroid/view/View;IJ");
        listener(uiListeners, "Landroid/view/MenuItem$OnMenuItemClickListener;", "onMenuItemClick",
            "ZLandroid/view/MenuItem;");
        listener(locationListeners, "Landroid/location/LocationListener;", "onLocationChanged",
            "VLandroid/location/Location;");
    }

    private static void listener(Map<String, MethodDescriptor> table, String iface, String name,
        String desc)
    {
        // The key and the descriptor's owner are the same interface descriptor.
        table.put(iface, new MethodDescriptor(iface, name, desc));
    }

    public static InstrumentationRules getInstance()
    {
        return INSTANCE;
    }

    /** @return method name to descriptor */
    public Map<String, String> getLifecycleMethods()
    {
        // The maps are returned as they are, so a change made by one caller is seen by every other
        // user.
        return lifecycleMethods;
    }

    /** @return interface descriptor to its listener method */
    public Map<String, MethodDescriptor> getUiListeners()
    {
        return uiListeners;
    }

    /** @return interface descriptor to its listener method */
    public Map<String, MethodDescriptor> getLocationListeners()
    {
        return locationListeners;
    }
}
