/*
 * Keeps one shared registry of a dex file's classes and uses it two ways: filters walk it to list
 * class names for each kind of instrumentation, and the rewrite pass looks classes up in it to
 * decide what to instrument. loadDexFile reads a dex with dexlib2 into ClassInfo records, and
 * setDexFile makes them the registry's only content. The config and rules must be set before
 * instrument runs. For each method the rule handler accepts, the method's code is copied into a
 * mutable form and a MethodInfo for it is stored as the current method. The instructions are then
 * replayed through a MethodInstrumenter whose next visitor, CodeWriter, turns the visits back into
 * dexlib2 instructions in place.
 */
package unnamed;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.function.Predicate;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.jf.dexlib2.AccessFlags;
import org.jf.dexlib2.DexFileFactory;
import org.jf.dexlib2.Format;
import org.jf.dexlib2.Opcode;
import org.jf.dexlib2.Opcodes;
import org.jf.dexlib2.builder.BuilderInstruction;
import org.jf.dexlib2.builder.MutableMethodImplementation;
import org.jf.dexlib2.builder.instruction.BuilderInstruction10x;
import org.jf.dexlib2.builder.instruction.BuilderInstruction11x;
import org.jf.dexlib2.builder.instruction.BuilderInstruction35c;
import org.jf.dexlib2.builder.instruction.BuilderInstruction3rc;
import org.jf.dexlib2.iface.ClassDef;
import org.jf.dexlib2.iface.Method;
import org.jf.dexlib2.iface.instruction.OneRegisterInstruction;
import org.jf.dexlib2.iface.instruction.ReferenceInstruction;
import org.jf.dexlib2.iface.instruction.formats.Instruction35c;
import org.jf.dexlib2.iface.instruction.formats.Instruction3rc;
import org.jf.dexlib2.iface.reference.MethodReference;
import org.jf.dexlib2.immutable.reference.ImmutableMethodReference;
import org.ow2.asmdex.MethodVisitor;

import hu.uw.pallergabor.dedexer.DedexerClone;

/**
 * Loads dex files into a registry of their classes, finds the classes that each kind of
 * instrumentation applies to, and rewrites a dex file through {@link MethodInstrumenter}.
 */
public class MetadataManager
{
    private static final Logger LOG = Logger.getLogger(MetadataManager.class.getName());

    /**
     * Created eagerly; WebRequestFilter and UiListenerFilter reach the config and the registry
     * through this instance.
     */
    private static final MetadataManager INSTANCE = new MetadataManager();

    /**
     * Holds one dex at a time after setDexFile, because that method clears it before adding.
     */
    private final ClassRegistry registry = new ClassRegistry();

    /**
     * Optional; when set, loadDexFile hands it every class definition in file order.
     */
    private MetadataCollector collector;

    private InstrumentationConfig config;

    private InstrumentationRules rules;

    private RuleHandler ruleHandler;

    /**
     * Replaced for each method a rule applies to, so during a rewrite getCurrentMethod returns the
     * method being rewritten; it is null until the first one.
     */
    private MethodInfo currentMethod;

    public static MetadataManager getInstance()
    {
        return INSTANCE;
    }

    public DexFileInfo loadDexFile(String path)
    {
        try
        {
            List<ClassInfo> classes = new ArrayList<>();
            for (ClassDef cd : DexFileFactory.loadDexFile(path, Opcodes.getDefault()).getClasses())
            {
                Set<String> methods = new HashSet<>();
                // Methods are keyed by name followed by descriptor, e.g. toString gives
                // "toStringLjava/lang/String;".
                for (Method m : cd.getMethods())
                    methods.add(m.getName() + descriptor(m));
                classes.add(new ClassInfo(cd.getType(), cd.getSuperclass(), cd.getInterfaces(), methods));
                if (collector != null)
                    collector.collect(cd);
            }
            return new DexFileInfo(classes);
        }
        catch (IOException e)
        {
            // The path goes into the message and the IOException is kept as the cause.
            throw new UncheckedIOException("Failed to load " + path, e);
        }
    }

    /** The registry starts again with the classes of this dex file. */
    public void setDexFile(DexFileInfo dfi)
    {
        // Clearing first drops the classes of any dex set earlier, so filters and lookups see only
        // this file.
        registry.classes.clear();
        registry.addDexFile(dfi);
    }

    public ClassRegistry getClassRegistry()
    {
        return registry;
    }

    public void setMetadataCollector(MetadataCollector collector)
    {
        this.collector = collector;
    }

    public InstrumentationConfig getConfig()
    {
        return config;
    }

    public void setConfig(InstrumentationConfig config)
    {
        this.config = config;
    }

    public void setRules(InstrumentationRules rules, RuleHandler ruleHandler)
    {
        this.rules = rules;
        this.ruleHandler = ruleHandler;
    }

    MethodInfo getCurrentMethod()
    {
        return currentMethod;
    }

    public void disassemble(DedexerClone dedexer)
    {
        try
        {
            dedexer.run();
        }
        catch (Exception e)
        {
            // The failure is logged as a warning and not rethrown, so the caller carries on
            // without a disassembly.
            LOG.log(Level.WARNING, "Disassembly failed", e);
        }
    }

    public Vector<String> findActivityClasses(ActivityFilter filter)
    {
        // The four find methods differ only in the filter type; each returns names in registry
        // order.
        return find(filter);
    }

    public Vector<String> findWebRequestClasses(WebRequestFilter filter)
    {
        return find(filter);
    }

    public Vector<String> findUiListenerClasses(UiListenerFilter filter)
    {
        return find(filter);
    }

    public Vector<String> findLocationListenerClasses(LocationListenerFilter filter)
    {
        return find(filter);
    }

    /** @return the top packages ("Lcom") of the classes that the filter accepts */
    public Vector<String> findRootPackages(RootPackageFilter filter)
    {
        Set<String> roots = new LinkedHashSet<>();
        for (String cls : find(filter))
        {
            // "Lcom/example/Foo;" adds "Lcom"; a class without '/', such as "LFoo;", adds nothing,
            // and repeats collapse in first-seen order.
            if (cls.indexOf('/') > 0)
                roots.add(cls.substring(0, cls.indexOf('/')));
        }
        return new Vector<>(roots);
    }

    private Vector<String> find(Predicate<ClassInfo> filter)
    {
        Vector<String> found = new Vector<>();
        // The registry map keeps insertion order, so results follow the order in which classes
        // were added.
        for (ClassInfo ci : registry.classes.values())
        {
            if (filter.test(ci))
                found.add(ci.getName());
        }
        return found;
    }

    /** Rewrites every method of inDex that the rule handler describes into outDex: 0 when written, else 1. */
    public int instrument(String inDex, String outDex)
    {
        try
        {
            // Each class and method of inDex is passed to the private overload, with the class
            // looked up in the registry by its type descriptor; ruleHandler, rules and config must
            // already be set.
            DexTools.rewriteDex(inDex, outDex, (cd, m) -> instrument(registry.findClass(cd.getType()), m));
            return 0;
        }
        catch (Exception e)
        {
            // Any failure, from loading, rules or rewriting, is reported as 1 rather than thrown.
            LOG.log(Level.SEVERE, "Failed to instrument " + inDex, e);
            return 1;
        }
    }

    /** @return the rewritten code, or null when no rule applies */
    private MutableMethodImplementation instrument(ClassInfo ci, Method m)
    {
        String desc = descriptor(m);
        // The descriptor carries the OR of every MethodTypes flag that applies, so one pass
        // handles all kinds at once.
        MethodDescriptor md = ruleHandler.describe(rules, config, ci, m.getName(), desc);
        if (md == null)
            return null;
        MutableMethodImplementation code = new MutableMethodImplementation(m.getImplementation());
        boolean isStatic = AccessFlags.STATIC.isSet(m.getAccessFlags());
        // The override check runs only for instance methods; the register count is taken from the
        // code before the rewrite adds anything.
        currentMethod = new MethodInfo(m.getName(), desc, isStatic, !isStatic && registry.isOverride(ci, m.getName(), desc),
            code.getRegisterCount());
        CodeWriter writer = new CodeWriter(code);
        // The writer both drives the visitor chain and receives its output, so code is edited in
        // place before it is returned.
        writer.rewrite(new MethodInstrumenter(0, writer, ci.getName(), md, config.isWebRequestTimingEnabled()));
        return code;
    }

    /** @return the descriptor in ASMDEX's form: the return type, then the parameter types */
    private static String descriptor(MethodReference m)
    {
        // For int f(long, String) this gives "IJLjava/lang/String;".
        return m.getReturnType() + String.join("", m.getParameterTypes());
    }

    public static class ClassRegistry
    {
        /**
         * Keyed by type descriptor; a later class with the same name replaces the earlier one.
         */
        private final Map<String, ClassInfo> classes = new LinkedHashMap<>();

        public ClassInfo findClass(String descriptor)
        {
            // A class without a superclass yields a null descriptor here, which ends the
            // superclass walks below.
            return descriptor == null ? null : classes.get(descriptor);
        }

        public void addDexFile(DexFileInfo dfi)
        {
            for (ClassInfo ci : dfi.getClasses())
                classes.put(ci.getName(), ci);
        }

        /** @return the interfaces of the class and of its superclasses in the registry */
        public Set<String> interfacesOf(ClassInfo ci)
        {
            Set<String> interfaces = new LinkedHashSet<>();
            // Only each class's directly declared interfaces are added, not the interfaces those
            // extend; the walk stops at the first superclass that is not in the registry.
            for (ClassInfo c = ci; c != null; c = findClass(c.getSuperclass()))
                interfaces.addAll(c.getInterfaces());
            return interfaces;
        }

        /** True when a superclass declares the method, or one outside the registry, not Object, may. */
        boolean isOverride(ClassInfo ci, String name, String desc)
        {
            // For LA; extending LB; in the registry, with LB; extending Landroid/app/Activity;
            // outside it, the result is true unless LB; declares the method first.
            for (String s = ci.getSuperclass(); s != null; s = findClass(s).getSuperclass())
            {
                ClassInfo c = findClass(s);
                if (c == null)
                    return !"Ljava/lang/Object;".equals(s);
                if (c.hasMethod(name, desc))
                    return true;
            }
            return false;
        }
    }

    /**
     * The last visitor: turns the visits back into instructions. What a visit emits takes the visited
     * instruction's place, so branches and try ranges that pointed at it point at the emitted code.
     */
    private static class CodeWriter extends MethodVisitor
    {
        private final MutableMethodImplementation code;

        /**
         * Holds what the visitor chain produced for the current visit; cleared before each
         * original instruction.
         */
        private final List<BuilderInstruction> emitted = new ArrayList<>();

        CodeWriter(MutableMethodImplementation code)
        {
            // No next visitor, so visits end here.
            super(0, null);
            this.code = code;
        }

        void rewrite(MethodVisitor first)
        {
            // A snapshot is needed because code's own list changes while the loop runs.
            List<BuilderInstruction> original = new ArrayList<>(code.getInstructions());
            // Whatever the chain emits in response to visitMaxs goes before the first original
            // instruction.
            first.visitMaxs(code.getRegisterCount(), 0);
            int index = emitted.size();
            // Inserting at 0 in reverse keeps the order: [a, b] becomes b, then a in front of it.
            for (int i = index - 1; i >= 0; i--)
                code.addInstruction(0, emitted.get(i));
            for (BuilderInstruction insn : original)
            {
                emitted.clear();
                // An instruction the chain is not shown stays where it is and index steps past it.
                if (!visit(first, insn))
                {
                    index++;
                    continue;
                }
                if (emitted.isEmpty())
                {
                    // An empty emission means the visitor dropped the instruction; index stays,
                    // since the next one shifts into this slot.
                    code.removeInstruction(index);
                    continue;
                }
                // Replacing the first emitted instruction keeps labels on the slot; for [x, y, z]
                // at index 5, y and z go to 6 and 7 and index becomes 8.
                code.replaceInstruction(index, emitted.get(0));
                for (int i = 1; i < emitted.size(); i++)
                    code.addInstruction(index + i, emitted.get(i));
                index += emitted.size();
            }
        }

        private static boolean visit(MethodVisitor mv, BuilderInstruction insn)
        {
            int op = Opcodes.getDefault().getOpcodeValue(insn.getOpcode());
            // 0x6e to 0x72 are the invoke-virtual to invoke-interface opcodes and 0x74 to 0x78
            // their range forms; 0x0e is return-void.
            if ((op >= 0x6e && op <= 0x72) || (op >= 0x74 && op <= 0x78))
            {
                MethodReference ref = (MethodReference) ((ReferenceInstruction) insn).getReference();
                mv.visitMethodInsn(op, ref.getDefiningClass(), ref.getName(), descriptor(ref), registers(insn));
            }
            else if (op == 0x0e)
                mv.visitInsn(op);
            else if (insn.getOpcode().format == Format.Format11x)
                mv.visitIntInsn(op, ((OneRegisterInstruction) insn).getRegisterA());
            else
                return false;
            return true;
        }

        private static int[] registers(BuilderInstruction insn)
        {
            // A range call covers consecutive registers: start 4 with count 3 gives [4, 5, 6].
            if (insn instanceof Instruction3rc)
            {
                Instruction3rc r = (Instruction3rc) insn;
                int[] regs = new int[r.getRegisterCount()];
                for (int i = 0; i < regs.length; i++)
                    regs[i] = r.getStartRegister() + i;
                return regs;
            }
            Instruction35c c = (Instruction35c) insn;
            // A 35c call lists up to five registers; only the first getRegisterCount of them are
            // used.
            int[] all = {c.getRegisterC(), c.getRegisterD(), c.getRegisterE(), c.getRegisterF(), c.getRegisterG()};
            int[] regs = new int[c.getRegisterCount()];
            System.arraycopy(all, 0, regs, 0, regs.length);
            return regs;
        }

        @Override
        public void visitMethodInsn(int opcode, String owner, String name, String desc,
            int[] args)
        {
            // The return type comes first, so "VLokhttp3/Callback;" gives return type V and one
            // parameter.
            List<String> types = MethodDescriptor.splitTypes(desc);
            ImmutableMethodReference ref = new ImmutableMethodReference(owner, name, types.subList(1, types.size()),
                types.get(0));
            Opcode op = opcode(opcode);
            if (op.format == Format.Format3rc)
                emitted.add(new BuilderInstruction3rc(op, args.length == 0 ? 0 : args[0], args.length, ref));
            else
            {
                // Padding with zeros fills the unused register slots of the five-register form.
                int[] r = Arrays.copyOf(args, 5);
                emitted.add(new BuilderInstruction35c(op, args.length, r[0], r[1], r[2], r[3], r[4], ref));
            }
        }

        @Override
        public void visitIntInsn(int opcode, int operand)
        {
            emitted.add(new BuilderInstruction11x(opcode(opcode), operand));
        }

        @Override
        public void visitInsn(int opcode)
        {
            emitted.add(new BuilderInstruction10x(opcode(opcode)));
        }

        private static Opcode opcode(int value)
        {
            // Uses the same default opcode table as visit, so values convert back to the opcodes
            // they came from.
            return Opcodes.getDefault().getOpcodeByValue(value);
        }
    }
}
