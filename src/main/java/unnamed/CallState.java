package unnamed;

/**
 * What {@link MethodInstrumenter} knows while it walks one method: the method itself, the watched call
 * in progress and the registers that the next injection uses.
 */
class CallState
{
    MethodDescriptor targetMethod;

    private final MethodInfo methodInfo;

    /** A lifecycle method waits for its super call before "this" is handed to the agent. */
    boolean thisInjectionPending;

    Phase phase = Phase.NONE;

    /** 0 none, 1 inject at or after the call, 2 inject with the call's result object. */
    int invokeKind;

    int[] registers;

    int[] parameterRegisters;

    MethodDescriptor currentCall;

    /**
     * Without an injector, nothing is pending and the phase stays NONE.
     */
    CallState(MethodDescriptor md, boolean hasInjector, MethodInfo methodInfo)
    {
        this.targetMethod = md;
        this.methodInfo = methodInfo;
        if (hasInjector)
        {
            thisInjectionPending = (md.getType() & MethodTypes.LIFECYCLE) != 0;
            if ((md.getType() & (MethodTypes.UI | MethodTypes.LOCATION)) != 0)
                phase = Phase.ENTER_PENDING;
        }
    }

    boolean usesThisRegister()
    {
        // When no "this" register is known, the pending lifecycle injection has nothing to pass.
        return thisInjectionPending && methodInfo.getThisRegister() >= 0;
    }

    boolean isPending()
    {
        return invokeKind != 0;
    }

    boolean isDirectInjection()
    {
        return invokeKind == 1;
    }

    boolean isResultInjection()
    {
        return invokeKind == 2;
    }

    /**
     * Only the per-call fields are cleared. Phase, thisInjectionPending and parameterRegisters
     * carry over to the next call in the method.
     */
    void reset()
    {
        invokeKind = 0;
        registers = null;
        currentCall = null;
    }
}
