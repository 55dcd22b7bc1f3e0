/*
 * Writes the instrumentation switches and the agent version into the properties and stores them
 * under the APK's work directory.
 */
package unnamed;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Properties;

/**
 * The properties that the instrumented APK carries for the agent, in assets/agent.properties. They
 * are the very object that {@link AgentProperties} holds, so what is set there is saved as well.
 */
public class RuntimeProperties
{
    private final Properties properties;

    public RuntimeProperties(Properties properties)
    {
        this.properties = properties;
    }

    /**
     * Each switch is written as "true" or "false", replacing any value already present.
     */
    public void applyConfig(InstrumentationConfig config)
    {
        set("DTXInstrumentAutoUserAction", config.isAutoUserActionEnabled());
        set("DTXInstrumentLifecycleMonitoring", config.isLifecycleMonitoringEnabled());
        set("DTXInstrumentWebRequestTiming", config.isWebRequestTimingEnabled());
        set("DTXInstrumentWebRequestTagging", config.isWebRequestTaggingEnabled());
        set("DTXCrashReportingEnabled", config.isCrashReportingEnabled());
        set("DTXInstrumentGPSLocation", config.isGpsLocationEnabled());
    }

    private void set(String name, boolean value)
    {
        properties.setProperty(name, Boolean.toString(value));
    }

    public void setAgentVersion(String version)
    {
        properties.setProperty("DTXAgentVersion", version);
    }

    public void save(String agentName, ApkInfo apkInfo) throws IOException
    {
        File assets = new File(apkInfo.getWorkDir(), "assets");
        // Creating the directory ahead of time lets the file be written even when the unpacked APK
        // has no assets folder.
        assets.mkdirs();
        try (OutputStream out = new FileOutputStream(new File(assets, "agent.properties")))
        {
            // The agent name becomes the header comment, and any existing file is overwritten.
            properties.store(out, agentName);
        }
    }
}
