/*
 * Exposes fixed build version values through static getters, as one dotted name and as separate
 * numeric parts.
 */
package unnamed;

public final class Version
{
    private static final String VERSION_NAME = "7.2.4.1262";
    /**
     * VERSION aliases VERSION_NAME, so getVersion and getVersionName return the same text.
     */
    private static final String VERSION = VERSION_NAME;
    /**
     * These four numbers repeat the dotted name's fields in order.
     */
    private static final int MAJOR = 7;
    private static final int MINOR = 2;
    private static final int PATCH = 4;
    private static final int BUILD = 1262;

    public static String getVersionName()
    {
        return VERSION_NAME;
    }

    public static String getVersion()
    {
        return VERSION;
    }

    public static int getMajor()
    {
        return MAJOR;
    }

    public static int getMinor()
    {
        return MINOR;
    }

    public static int getPatch()
    {
        return PATCH;
    }

    public static int getBuild()
    {
        return BUILD;
    }
}
