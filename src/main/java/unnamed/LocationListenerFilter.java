package unnamed;

/**
 * Accepts classes that implement, themselves or through the APK's superclasses, a location listener
 * interface of the rules.
 */
public class LocationListenerFilter extends UiListenerFilter
{
    public LocationListenerFilter()
    {
        // The UI listener matching is reused with the location table instead of the UI table.
        super(InstrumentationRules.getInstance().getLocationListeners(), null);
    }
}
