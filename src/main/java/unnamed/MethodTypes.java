package unnamed;

/**
 * The flags of a {@link MethodDescriptor}'s type: which instrumentation applies to a method.
 */
public final class MethodTypes
{
    /**
     * Bit flags; one method can carry several, e.g. WEB_REQUEST | HOOK = 17.
     */
    public static final int WEB_REQUEST = 1;
    public static final int LIFECYCLE = 2;
    public static final int UI = 4;
    public static final int LOCATION = 8;
    public static final int HOOK = 16;

    public static boolean isTracked(int type)
    {
        return (type & (WEB_REQUEST | HOOK)) != 0;
    }

    public static boolean needsResultRegister(int type)
    {
        return (type & WEB_REQUEST) != 0;
    }

    public static boolean isRequestMethod(int type)
    {
        return (type & WEB_REQUEST) != 0;
    }
}
