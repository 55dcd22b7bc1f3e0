/*
 * Mutable settings for one instrumentation run: six feature flags, the package lists, the class
 * lists that the filters produce, and the filter objects themselves. Every feature starts enabled
 * except GPS location. The flags only move away from their defaults, because the enabled features
 * have only disablers and GPS has only an enabler. The list getters hand out the stored vectors
 * themselves, so callers fill them in place; the setters replace them.
 */
package unnamed;

import java.util.Vector;

/**
 * What is instrumented: the feature flags, the package lists and the classes that the filters found.
 */
public class InstrumentationConfig
{
    private boolean autoUserAction = true;
    private boolean lifecycleMonitoring = true;
    private boolean webRequestTiming = true;
    private boolean webRequestTagging = true;
    private boolean crashReporting = true;
    private boolean gpsLocation = false;
    /**
     * Independent of the package vectors; setting it neither clears nor fills them.
     */
    private boolean includeAllPackages = true;

    /**
     * Has no setter, unlike the other lists, so it is filled only through the vector that
     * getExcludedPackages returns.
     */
    private Vector<String> excludedPackages = new Vector<>();
    private Vector<String> includedPackages = new Vector<>();
    private Vector<String> rootPackages = new Vector<>();

    /**
     * These start empty rather than null, so callers can iterate them before any filter has run.
     */
    private Vector<String> activityClasses = new Vector<>();
    private Vector<String> webRequestClasses = new Vector<>();
    private Vector<String> uiListenerClasses = new Vector<>();
    private Vector<String> locationListenerClasses = new Vector<>();

    /**
     * These are null until their setters run; nothing here creates them.
     */
    private UiListenerFilter uiListenerFilter;
    private LocationListenerFilter locationListenerFilter;
    private WebRequestFilter webRequestFilter;

    /**
     * True while at least one of the six features is on. It turns false only after all five
     * disablers have been called and GPS was never enabled.
     */
    public boolean isAnyInstrumentationEnabled()
    {
        return autoUserAction || lifecycleMonitoring || webRequestTiming || webRequestTagging || crashReporting
            || gpsLocation;
    }

    public boolean isAutoUserActionEnabled()
    {
        return autoUserAction;
    }

    /**
     * Cannot be undone here, since there is no matching enable method.
     */
    public void disableAutoUserAction()
    {
        autoUserAction = false;
    }

    public boolean isLifecycleMonitoringEnabled()
    {
        return lifecycleMonitoring;
    }

    public void disableLifecycleMonitoring()
    {
        lifecycleMonitoring = false;
    }

    public boolean isWebRequestTimingEnabled()
    {
        return webRequestTiming;
    }

    public void disableWebRequestTiming()
    {
        webRequestTiming = false;
    }

    public boolean isWebRequestTaggingEnabled()
    {
        return webRequestTagging;
    }

    public void disableWebRequestTagging()
    {
        webRequestTagging = false;
    }

    public boolean isCrashReportingEnabled()
    {
        return crashReporting;
    }

    public void disableCrashReporting()
    {
        crashReporting = false;
    }

    public boolean isGpsLocationEnabled()
    {
        return gpsLocation;
    }

    /**
     * The only flag with an enabler; it cannot be turned off again here.
     */
    public void enableGpsLocation()
    {
        gpsLocation = true;
    }

    public boolean isIncludeAllPackages()
    {
        return includeAllPackages;
    }

    public void setIncludeAllPackages(boolean includeAllPackages)
    {
        this.includeAllPackages = includeAllPackages;
    }

    public Vector<String> getExcludedPackages()
    {
        return excludedPackages;
    }

    public Vector<String> getIncludedPackages()
    {
        return includedPackages;
    }

    /**
     * Replaces the vector, so a vector obtained earlier from the getter no longer affects this
     * config.
     */
    public void setIncludedPackages(Vector<String> includedPackages)
    {
        this.includedPackages = includedPackages;
    }

    public Vector<String> getRootPackages()
    {
        return rootPackages;
    }

    public void setRootPackages(Vector<String> rootPackages)
    {
        this.rootPackages = rootPackages;
    }

    public Vector<String> getActivityClasses()
    {
        return activityClasses;
    }

    public void setActivityClasses(Vector<String> activityClasses)
    {
        this.activityClasses = activityClasses;
    }

    public Vector<String> getWebRequestClasses()
    {
        return webRequestClasses;
    }

    public void setWebRequestClasses(Vector<String> webRequestClasses)
    {
        this.webRequestClasses = webRequestClasses;
    }

    public Vector<String> getUiListenerClasses()
    {
        return uiListenerClasses;
    }

    public void setUiListenerClasses(Vector<String> uiListenerClasses)
    {
        this.uiListenerClasses = uiListenerClasses;
    }

    public Vector<String> getLocationListenerClasses()
    {
        return locationListenerClasses;
    }

    public void setLocationListenerClasses(Vector<String> locationListenerClasses)
    {
        this.locationListenerClasses = locationListenerClasses;
    }

    public UiListenerFilter getUiListenerFilter()
    {
        return uiListenerFilter;
    }

    public void setUiListenerFilter(UiListenerFilter uiListenerFilter)
    {
        this.uiListenerFilter = uiListenerFilter;
    }

    public LocationListenerFilter getLocationListenerFilter()
    {
        return locationListenerFilter;
    }

    public void setLocationListenerFilter(LocationListenerFilter locationListenerFilter)
    {
        this.locationListenerFilter = locationListenerFilter;
    }

    public void setWebRequestFilter(WebRequestFilter webRequestFilter)
    {
        this.webRequestFilter = webRequestFilter;
    }
}
