package unnamed;

import org.jf.dexlib2.iface.ClassDef;
import org.jf.dexlib2.iface.Field;
import org.jf.dexlib2.iface.value.StringEncodedValue;

/**
 * Looks at each class that {@link MetadataManager} loads. When it is the agent class, the agent's
 * version ("major.minor.revision.build") is recorded as DTXVersionADKmajor, -minor, -revision and
 * -build.
 */
public class MetadataCollector
{
    static final String AGENT_CLASS = "Lcom/dynatrace/android/agent/Dynatrace;";

    public void collect(ClassDef classDef)
    {
        // Every other class is ignored.
        if (!AGENT_CLASS.equals(classDef.getType()))
            return;
        for (Field field : classDef.getStaticFields())
        {
            // Only a VERSION field initialised with a string counts.
            if ("VERSION".equals(field.getName()) && field.getInitialValue() instanceof StringEncodedValue)
            {
                String[] parts = ((StringEncodedValue) field.getInitialValue()).getValue().split("\\.");
                String[] names = {"DTXVersionADKmajor", "DTXVersionADKminor", "DTXVersionADKrevision",
                    "DTXVersionADKbuild"};
                for (int i = 0; i < names.length && i < parts.length; i++)
                    AgentProperties.getInstance().setProperty(names[i], parts[i]);
            }
        }
    }
}
