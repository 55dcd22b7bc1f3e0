package unnamed;

import java.util.Arrays;

import org.ow2.asmdex.MethodVisitor;

/**
 * Emits the calls into the agent's callback class for one instrumented method.
 */
public class CodeInjector
{
    static final String CALLBACK = "Lcom/dynatrace/android/callback/Callback;";

    /**
     * Dalvik invoke-static and invoke-static/range.
     */
    private static final int INVOKE_STATIC = 0x71;
    private static final int INVOKE_STATIC_RANGE = 0x77;

    private final MethodDescriptor md;

    public CodeInjector(MethodDescriptor md)
    {
        this.md = md;
    }

    /**
     * Lifecycle: "this" to the agent. Watched calls: after openConnection's result or a watched
     * constructor, or a wrapper of the same name and result in place of the call. Returns the first
     * register passed, or -1.
     */
    public int inject(MethodVisitor mv, CallState state)
    {
        MethodDescriptor call = state.currentCall;
        // Without registers nothing is emitted and -1 is returned.
        if (state.registers == null)
            return -1;
        // Descriptors here are the return type followed by the parameter types, with no
        // parentheses: "VLandroid/app/Activity;" is void(Activity).
        if (call == null)
            invokeStatic(mv, CALLBACK, md.getName(), "VLandroid/app/Activity;", state.registers);
        else if ("openConnection".equals(call.getName()))
            invokeStatic(mv, CALLBACK, "openConnection", "VLjava/net/URLConnection;", state.registers);
        else if (state.isResultInjection())
            invokeStatic(mv, CALLBACK, "newInstance", "V" + call.getOwner(), state.registers);
        else
        {
            // The wrapper keeps the call's return type and takes the receiver first. For owner
            // "Ljava/net/URL;" and descriptor "Ljava/io/InputStream;", it becomes
            // "Ljava/io/InputStream;Ljava/net/URL;".
            String returnType = MethodDescriptor.splitTypes(call.getDescriptor()).get(0);
            invokeStatic(mv, CALLBACK, call.getName(),
                returnType + call.getOwner() + call.getDescriptor().substring(returnType.length()), state.registers);
        }
        return state.registers[0];
    }

    /** UI and location listeners: the parameters at entry, a call without arguments at exit. */
    public void injectPhaseCall(MethodVisitor mv, CallState state, int thisRegister)
    {
        if ((md.getType() & (MethodTypes.UI | MethodTypes.LOCATION)) == 0)
            return;
        if (state.phase == Phase.ENTER)
        {
            String returnType = MethodDescriptor.splitTypes(md.getDescriptor()).get(0);
            // The listener's own parameters are passed with a void result, so onLongClick's
            // "ZLandroid/view/View;" becomes "VLandroid/view/View;".
            invokeStatic(mv, CALLBACK, md.getName(), "V" + md.getDescriptor().substring(returnType.length()),
                state.parameterRegisters);
        }
        else if (state.phase == Phase.EXIT)
            invokeStatic(mv, CALLBACK, "exitListener", "V", new int[0]);
    }

    /** chain[0]->chain[1], descriptor chain[2], with "this" and the parameters, as many as it takes. */
    public void injectHookChain(MethodVisitor mv, CallState state, int[] parameterRegisters,
        String[] chain, int thisRegister)
    {
        // There is one spare slot for "this". Only as many leading registers as the hook's
        // descriptor takes are passed, so a hook may take fewer than the method has.
        int[] registers = new int[parameterRegisters.length + 1];
        int count = 0;
        if (thisRegister >= 0)
            registers[count++] = thisRegister;
        for (int r : parameterRegisters)
            registers[count++] = r;
        int slots = MethodDescriptor.parameterSlots(chain[2]);
        invokeStatic(mv, chain[0], chain[1], chain[2], Arrays.copyOf(registers, Math.min(slots, count)));
    }

    public void injectCookieRestoration(MethodVisitor mv, CallState state)
    {
        invokeStatic(mv, CALLBACK, "restoreCookies", "V", state.parameterRegisters);
    }

    /** The /range form when a register is above 15 or there are more than five (consecutive then). */
    private static void invokeStatic(MethodVisitor mv, String owner, String name, String desc,
        int[] registers)
    {
        // invoke-static holds at most five registers of four bits each; anything else needs the
        // range form.
        boolean range = registers.length > 5;
        for (int r : registers)
            range |= r > 15;
        mv.visitMethodInsn(range ? INVOKE_STATIC_RANGE : INVOKE_STATIC, owner, name, desc, registers);
    }
}
