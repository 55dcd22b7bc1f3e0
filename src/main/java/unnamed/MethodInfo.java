package unnamed;

/**
 * The method being instrumented: its name, descriptor and registers. Dalvik passes "this" and the
 * parameters in the last registers of the frame.
 */
public class MethodInfo
{
    private final String name;

    private final String descriptor;

    private final boolean isStatic;

    private final boolean isOverride;

    /**
     * Not final: setMaxStack changes it, and the "this" and parameter registers move with it
     * because they count from the end.
     */
    private int registerCount;

    public MethodInfo(String name, String descriptor, boolean isStatic, boolean isOverride,
        int registerCount)
    {
        this.name = name;
        this.descriptor = descriptor;
        this.isStatic = isStatic;
        this.isOverride = isOverride;
        this.registerCount = registerCount;
    }

    public String getName()
    {
        return name;
    }

    public String getDescriptor()
    {
        return descriptor;
    }

    public boolean isStatic()
    {
        return isStatic;
    }

    public boolean isOverride()
    {
        return isOverride;
    }

    public int getRegisterCount()
    {
        return registerCount;
    }

    public void setMaxStack(int maxStack)
    {
        this.registerCount = maxStack;
    }

    /**
     * @return the register of "this", or -1 for a static method
     */
    public int getThisRegister()
    {
        // For example, with 5 registers and descriptor "VIJ" (3 slots), "this" is v1 and the
        // parameters are v2 to v4.
        return isStatic ? -1 : registerCount - MethodDescriptor.parameterSlots(descriptor) - 1;
    }

    /**
     * @return the registers of the parameters without "this", both halves of long and double values
     */
    public int[] getParameterRegisters()
    {
        int slots = MethodDescriptor.parameterSlots(descriptor);
        int[] registers = new int[slots];
        for (int i = 0; i < slots; i++)
            registers[i] = registerCount - slots + i;
        return registers;
    }
}
