/*
 * Instruments a Dalvik method while its instructions stream through, passing each one on to the
 * wrapped visitor and adding code from a CodeInjector around selected calls, the method's entry
 * and its return instructions. A single CallState carries the decisions between visits: a call
 * marked pending may be instrumented at the next method call or int instruction, and the phase
 * field drives the entry and exit calls. The constructor looks up an optional hook point for this
 * method; if one is found, entry code is injected when visitMaxs is reached and exit code before
 * each return.
 */
package unnamed;

import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.ow2.asmdex.MethodVisitor;

/**
 * {@link MethodVisitor} implementation that filters visited code instructions (for the current method) for further
 * {@link CodeInjector} instrumentation.
 */
public class MethodInstrumenter extends BaseCodeVisitor
{
    private static final Logger LOG = Logger.getLogger(MethodInstrumenter.class.getName());
    
    /**
     * Null when no MethodDescriptor is given; CallState is told whether it exists.
     */
    private CodeInjector injector;

    private CallState state;

    private boolean enableExecuteHook = false;

    /**
     * Dot-separated parts of the configured hook point, kept only when there are at least three
     * parts.
     */
    private String[] hookChain = null;

    /**
     * True only for the one constructor signature compared below; there the hook chain is injected
     * after a call inside the body instead of at entry, and only once.
     */
    private boolean isOkHttpClientInit = false;

    MethodInstrumenter(final int api, final MethodVisitor mv, final String parentClass, final MethodDescriptor md, boolean enableExecuteHook)
    {
        super(api, mv, parentClass);

        this.enableExecuteHook = enableExecuteHook;
        
        if (md != null)
            this.injector = new CodeInjector(md);
        state = new CallState(md, injector != null, this.methodInfo);

        final String separator = ".";
        // The lookup key joins class name, method name and descriptor with dots, e.g. class
        // "La/B;", method "run", descriptor "V" give "La/B;.run.V".
        final String traceId = classInfo.getName() + separator + methodInfo.getName() + separator + methodInfo.getDescriptor();
        final String hookPoint = AgentProperties.getInstance().getString(new String[] {traceId});
        if (hookPoint != null)
        {
            // Split on a literal dot, so "x.y" gives two parts and is dropped while "x.y.z" gives
            // three and is kept.
            this.hookChain = hookPoint.split("\\.");
            if (this.hookChain != null && this.hookChain.length < 3)
            {
                this.hookChain = null;
            }
            else
            {
                // Makes instrumentEntry, run from visitMaxs, inject the entry call.
                state.phase = Phase.ENTER_PENDING;
                this.isOkHttpClientInit = "Lokhttp3/OkHttpClient;.<init>.VLokhttp3/OkHttpClient$Builder;".equals(traceId);
            }
        }

        // check if we can get a consistent Dalvik bytecode register for "this"
        if (state.usesThisRegister())
        {
            // Only logs a mismatch at FINEST level; the register used for injection stays the one
            // methodInfo reports.
            final int curThisRegister = methodInfo.getThisRegister();
            if (LOG.isLoggable(Level.FINEST))
            {
                final int newThisRegister = this.findThisRegister();
                if (newThisRegister >= -1)
                {
                    if (curThisRegister != newThisRegister)
                    {
                        LOG.finest(String.format("Inconsistent 'this' register: %d != %d", curThisRegister,
                            newThisRegister));
                    }
                }
            }
        }
    }

    /**
     * Returns the actual method visitor.
     *
     * @return The next valid {@link MethodVisitor}.
     */
    public MethodVisitor getMethodVisitor()
    {
        return this.mv;
    }

    @Override
    public void visitMethodInsn(final int opcode, final String owner, final String name, final String desc,
        final int[] args)
    {
        // a call left pending by the previous instruction is instrumented first
        if (state.isPending())
        {
            LOG.fine("Instrumenting previous instruction ... " + state.toString());
            // The pending call is handled before state.reset clears it.
            if (state.isDirectInjection())
                injector.inject(this.getMethodVisitor(), state);
        }

        // reset state
        state.reset();

        // Cookie handling only runs when the boolean property is set; it defaults to false.
        if (AgentProperties.getInstance().getBoolean(false, new String[] {"DTXHybridApplication"}))
        {
            if (tryRestoreCookies(opcode, owner, name, desc, args))
            {
                // The cookie call has already been written together with its restoration code, so
                // no further handling applies.
                return;
            }
        }

        state.reset();

        if (state.thisInjectionPending && args.length > 0)
        {
            // 111 = invoke-super, 117 = invoke-super/range
            if (!this.methodInfo.isOverride() || ((opcode == 111 || opcode == 117) && name
                .equals(state.targetMethod.getName())))
            {
                state.registers = new int[] {methodInfo.getThisRegister()};

                // inject instrumentation code
                this.injector.inject(this.getMethodVisitor(), state);
                // Cleared so this receiver injection happens once per method.
                state.thisInjectionPending = false;
            }
        }

        // Calls whose target type is not tracked pass through unchanged.
        if (!MethodTypes.isTracked(state.targetMethod.getType()))
        {
            super.visitMethodInsn(opcode, owner, name, desc, args);
            return;
        }

        state.reset();

        if (this.isWatchedMethod(owner, name, desc))
        {
            switch (opcode)
            {
                // invoke-virtual, invoke-interface and their /range forms
                case 110:
                case 114:
                case 116:
                case 120:
                    state.invokeKind = 1;
                    break;
                // invoke-direct and invoke-direct/range
                case 112:
                case 118:
                    state.invokeKind = 2;
                    break;
                default:
                    break;
            }
        }

        if (state.isPending())
        {
            // store the "this" reference
            state.registers = new int[] {args[0]};
            // set the current method data
            state.currentCall = new MethodDescriptor(owner, name, desc);

            LOG.fine(String.format("WR method: args=%s %s", Arrays.toString(args), state.toString()));

            if (state.isDirectInjection())
            {
                handleWatchedCall(opcode, owner, name, desc, args);
            }
            else if (state.isResultInjection())
            {
                handleInvokeWithResult(opcode, owner, name, desc, args);
            }
            else
            {
                super.visitMethodInsn(opcode, owner, name, desc, args);
            }

            // Each branch above has already written the original call, or handed it to the
            // injector, so falling through would emit it twice.
            return;
        }
        super.visitMethodInsn(opcode, owner, name, desc, args);

        if (hookChain != null && isOkHttpClientInit)
        {
            // Cleared so the hook chain is added after just the first call that reaches here.
            injector.injectHookChain(getMethodVisitor(), state, methodInfo.getParameterRegisters(), hookChain, methodInfo.getThisRegister());
            isOkHttpClientInit = false;
        }
    }

    /**
     * Returns true only when the call was a virtual CookieManager removal and has been written
     * with restoration code after it.
     */
    private boolean tryRestoreCookies(int opcode, String owner, String name, String desc, int[] args)
    {
        // 110 = invoke-virtual, 116 = invoke-virtual/range
        final boolean isVirtualCall = opcode == 110 || opcode == 116;

        final boolean isCookieRemoval = owner.equals("Landroid/webkit/CookieManager;") && (name.equals("removeAllCookie")
            || name.equals("removeAllCookies") || name.equals("removeSessionCookie") || name
            .equals("removeSessionCookies"));

        if (isVirtualCall && isCookieRemoval)
        {
            // The restoration code gets no parameter registers.
            state.parameterRegisters = new int[] {};

            // The original call goes first so the restored cookies are written after the removal
            // runs.
            super.visitMethodInsn(opcode, owner, name, desc, args);
            injector.injectCookieRestoration(getMethodVisitor(), state);

            LOG.fine(String.format("Cookie restoration code injected for %s.%s(%s) in %s.%s(%s)", owner, name, desc, classInfo
                .getName(), methodInfo.getName(), methodInfo.getDescriptor()));
            return true;
        }

        return false;
    }

    /**
     * Handles methods, previously identified by {@link CallState#isDirectInjection()}.
     */
    private void handleWatchedCall(final int opcode, final String owner, final String name, final String desc,
        final int[] args)
    {

        // Connection calls are written first; what is injected next depends on the target type.
        if ("openConnection".equals(name))
        {
            super.visitMethodInsn(opcode, owner, name, desc, args);

            if (MethodTypes.needsResultRegister(state.targetMethod.getType()))
            {
                // we don't want to instrument in this case but we want to insert the instrumentation method later
                state.registers = null;

                // Registers are left null and the state stays pending, so the next visitIntInsn
                // takes its operand as the register, or the next method call injects the pending
                // state.
                LOG.fine("Will insert method at later time ...");
            }
            else
                state.reset();
        }
        else if (MethodTypes.isRequestMethod(state.targetMethod.getType()) && enableExecuteHook)
            handleStreamOrExecute(opcode, owner, name, desc, args);
        else
        {
            super.visitMethodInsn(opcode, owner, name, desc, args);
            state.reset();
        }
    }

    /**
     * Handles stream related and execute methods.
     *
     * @see #handleWatchedCall(int, String, String, String, int[])
     */
    private void handleStreamOrExecute(final int opcode, final String owner, final String name, final String desc,
        final int[] args)
    {
        // On these names only the injector's output is written; super.visitMethodInsn is not
        // called here.
        if ("getInputStream".equals(name) || "getResponseCode".equals(name) || "getOutputStream".equals(name))
        {
            this.injector.inject(this.getMethodVisitor(), state);
        }
        else if ("execute".equals(name) || "enqueue".equals(name))
        {
            // All argument registers of the call go to the injector, not just the receiver.
            state.registers = args;
            this.injector.inject(this.getMethodVisitor(), state);
        }
        else
        {
            super.visitMethodInsn(opcode, owner, name, desc, args);
        }

        // State is cleared after every path, so nothing stays pending after these calls.
        state.reset();
    }

    /**
     * Handles remaining, non stream related or execute, tracked methods.
     *
     * @return the register returned by the injector, or -1 if nothing was injected
     * @see #handleWatchedCall(int, String, String, String, int[])
     */
    private int handleInvokeWithResult(final int opcode, final String owner, final String name, final String desc,
        final int[] args)
    {
        // The call is written before injection so the injected code follows it.
        super.visitMethodInsn(opcode, owner, name, desc, args);

        int returnValReg = -1;

        if (MethodTypes.needsResultRegister(state.targetMethod.getType()))
        {
            state.registers = new int[] {args[0]};
            // The injector's returned register is passed back; -1 stays when the target type needs
            // no result register.
            returnValReg = this.injector.inject(this.getMethodVisitor(), state);
        }

        state.reset();

        return returnValReg;
    }

    @Override
    public void visitIntInsn(final int opcode, final int operand)
    {
        // Runs before the instruction is forwarded so exit code lands ahead of a return.
        checkExit(opcode);

        super.visitIntInsn(opcode, operand);

        if (this.state.isDirectInjection())
        {
            // A register chosen earlier wins; otherwise the instruction operand becomes the
            // register, as set up by the openConnection path.
            if (state.registers == null)
                state.registers = new int[] {operand};

            LOG.fine("visitIntInsn using register " + Arrays.toString(state.registers));
            this.injector.inject(this.getMethodVisitor(), state);
            state.reset();
        }
    }

    @Override
    public void visitInsn(final int opcode)
    {
        checkExit(opcode);

        super.visitInsn(opcode);
    }

    @Override
    public void visitMaxs(final int maxStack, final int maxLocals)
    {
        // Recorded before forwarding so the injector can read the method's stack size.
        this.methodInfo.setMaxStack(maxStack);

        super.visitMaxs(maxStack, maxLocals);

        // Entry code is injected here rather than at the first instruction, after maxStack is
        // known.
        instrumentEntry();
    }

    /**
     * Checks if the current method is watched according to {@link WatchedMethods}.
     *
     * @return true if present, false otherwise.
     */
    private boolean isWatchedMethod(final String owner, final String name, final String desc)
    {
        // The fixed flag value is passed to the filter as it stands.
        return WatchedMethods.getInstance().getFilter().matches(owner, name, desc, 28672);
    }

    private void instrumentEntry()
    {
        // Runs only when a hook point was found in the constructor.
        if (state.phase != Phase.ENTER_PENDING)
            return;
        state.phase = Phase.ENTER;
        state.parameterRegisters = methodInfo.getParameterRegisters();
        injector.injectPhaseCall(getMethodVisitor(), state, methodInfo.getThisRegister());

        // Arms checkExit so later return instructions get exit code.
        state.phase = Phase.EXIT_PENDING;
        // The constructor case is left out here because visitMethodInsn adds its hook chain after
        // a call.
        if (hookChain != null && !isOkHttpClientInit) {
            injector.injectHookChain(getMethodVisitor(), state, methodInfo.getParameterRegisters(), hookChain, methodInfo.getThisRegister());
        }
    }

    private void checkExit(final int opcode)
    {
        // No exit code unless entry instrumentation has run and armed the phase.
        if (state.phase != Phase.EXIT_PENDING) return;
        // 14 = return-void, 15 = return
        if (opcode == 14 || opcode == 15)
        {
            state.phase = Phase.EXIT;
            injector.injectPhaseCall(getMethodVisitor(), state, methodInfo.getThisRegister());

            // Phase is set back so every later return-void or return also receives the exit call.
            state.phase = Phase.EXIT_PENDING;
        }
        // 16 = return-wide, 17 = return-object
        if(hookChain != null && (opcode == 14
            || opcode == 15
            || opcode == 16
            || opcode == 17))
            injector.injectHookChain(getMethodVisitor(), state, methodInfo.getParameterRegisters(), hookChain, methodInfo.getThisRegister());

    }
}
