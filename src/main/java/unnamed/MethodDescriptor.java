package unnamed;

import java.util.ArrayList;
import java.util.List;

/**
 * A method by owner, name and descriptor in ASMDEX's form (return type, then parameter types), with
 * the {@link MethodTypes} flags that apply to it.
 */
public class MethodDescriptor
{
    private final String owner;

    private final String name;

    private final String desc;

    /**
     * MethodTypes flags ORed together; 0 until setType.
     */
    private int type;

    public MethodDescriptor(String owner, String name, String desc)
    {
        this.owner = owner;
        this.name = name;
        this.desc = desc;
    }

    public String getOwner()
    {
        return owner;
    }

    public String getName()
    {
        return name;
    }

    public String getDescriptor()
    {
        return desc;
    }

    public int getType()
    {
        return type;
    }

    public void setType(int type)
    {
        this.type = type;
    }

    /**
     * Splits a descriptor into its types: the return type first, then the parameter types.
     */
    public static List<String> splitTypes(String desc)
    {
        List<String> types = new ArrayList<>();
        int start = 0;
        while (start < desc.length())
        {
            int end = start;
            while (desc.charAt(end) == '[')
                end++;
            end = desc.charAt(end) == 'L' ? desc.indexOf(';', end) + 1 : end + 1;
            types.add(desc.substring(start, end));
            start = end;
        }
        return types;
    }

    /**
     * @return the registers that the parameters of a descriptor take, two for long and double
     */
    public static int parameterSlots(String desc)
    {
        // An empty desc has no return type, so subList throws. Example: "VIJ" gives 1 + 2 = 3.
        List<String> types = splitTypes(desc);
        int slots = 0;
        for (String t : types.subList(1, types.size()))
            slots += t.equals("J") || t.equals("D") ? 2 : 1;
        return slots;
    }
}
