/*
 * Holds the tool's settings in one process-wide Properties object reached through getInstance. The
 * typed getters all go through getString, which tries several keys in order, so one setting can
 * have alternative names.
 */
package unnamed;

import java.util.Properties;

/**
 * The instrumentor's settings: one {@link Properties} object, shared with {@link RuntimeProperties}.
 */
public final class AgentProperties
{
    private static final AgentProperties INSTANCE = new AgentProperties();

    private Properties properties = new Properties();

    public static AgentProperties getInstance()
    {
        return INSTANCE;
    }

    /**
     * Replaces the whole object, so a reference taken earlier from getProperties keeps the old
     * settings.
     */
    public void setProperties(Properties properties)
    {
        this.properties = properties;
    }

    public Properties getProperties()
    {
        return properties;
    }

    public void setProperty(String name, String value)
    {
        properties.setProperty(name, value);
    }

    /**
     * @return the value of the first name that is present, or null
     */
    public String getString(String... names)
    {
        for (String name : names)
        {
            String value = properties.getProperty(name);
            if (value != null)
                return value.trim();
        }
        return null;
    }

    /**
     * Any present value other than "true" in any letter case gives false, not def.
     */
    public boolean getBoolean(boolean def, String... names)
    {
        String value = getString(names);
        return value == null ? def : Boolean.parseBoolean(value);
    }

    /**
     * A present non-numeric value throws NumberFormatException instead of falling back to def.
     */
    public int getInt(int def, String... names)
    {
        String value = getString(names);
        return value == null ? def : Integer.parseInt(value);
    }
}
