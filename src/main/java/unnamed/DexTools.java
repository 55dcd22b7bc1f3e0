package unnamed;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Stream;

import com.android.dex.Dex;
import com.android.dex.DexIndexOverflowException;
import com.android.dx.command.dexer.DxContext;
import com.android.dx.command.dexer.Main;
import com.android.dx.merge.CollisionPolicy;
import com.android.dx.merge.DexMerger;

import org.jf.dexlib2.DexFileFactory;
import org.jf.dexlib2.Opcodes;
import org.jf.dexlib2.dexbacked.DexBackedDexFile;
import org.jf.dexlib2.iface.ClassDef;
import org.jf.dexlib2.iface.Method;
import org.jf.dexlib2.iface.MethodImplementation;
import org.jf.dexlib2.immutable.ImmutableClassDef;
import org.jf.dexlib2.immutable.ImmutableDexFile;
import org.jf.dexlib2.immutable.ImmutableMethod;

/**
 * Converts, merges and cleans up dex files with dx.
 */
public final class DexTools
{
    private static final Logger LOG = Logger.getLogger(DexTools.class.getName());

    /** Deletes apktool's framework folder in the user's home, so that apktool installs it anew. */
    public static void removeFrameworkDirectories() throws IOException
    {
        // This is ~/.local/share/apktool/framework; if it is absent, nothing happens.
        Path dir = Paths.get(System.getProperty("user.home"), ".local", "share", "apktool", "framework");
        if (!Files.isDirectory(dir))
            return;
        try (Stream<Path> paths = Files.walk(dir))
        {
            // Reverse order deletes entries before their folders, because Files.delete fails on a
            // non-empty directory.
            for (Path p : (Iterable<Path>) paths.sorted(Comparator.reverseOrder())::iterator)
                Files.delete(p);
        }
    }

    /**
     * Converts WDIR/libs/&lt;jar&gt; for each jar into one dex file.
     */
    public static void jarsToDex(Set<String> jars, String outDex, boolean forceJumbo)
        throws Exception
    {
        List<String> files = new ArrayList<>();
        for (String jar : jars)
            files.add(System.getProperty("WDIR") + File.separator + "libs" + File.separator + jar);
        Main.Arguments arguments = new Main.Arguments();
        arguments.parseFlags(new String[] {"--output=" + outDex});
        // The fields are set before makeOptionsObjects, which builds dx's options from them.
        arguments.forceJumbo = forceJumbo;
        arguments.fileNames = files.toArray(new String[0]);
        arguments.makeOptionsObjects();
        int rc = new Main(new DxContext()).runDx(arguments);
        if (rc != 0)
            throw new InstrumentationException("Converting " + jars + " to dex failed rc=" + rc);
    }

    /**
     * Merges the agent's dex into the primary dex, the primary first.
     *
     * @return 0 when merged, 2 when there are too many fields, 1 on any other failure
     * @throws MultiDexException when there are too many methods
     */
    public static int mergeDex(String agentDex, String primaryDex, String outDex)
        throws MultiDexException
    {
        try
        {
            // The primary comes first, so with KEEP_FIRST the primary's definition wins when both
            // define a class.
            Dex[] dexes = {new Dex(new File(primaryDex)), new Dex(new File(agentDex))};
            new DexMerger(dexes, CollisionPolicy.KEEP_FIRST, new DxContext()).merge().writeTo(new File(outDex));
            return 0;
        }
        catch (Exception e)
        {
            // dx says "method ID not in [0, 0xffff]: ..." or "field ID ..."
            String message = String.valueOf(e.getMessage());
            // A method overflow propagates so the caller can turn to multidex. A field overflow
            // only returns 2.
            if (e instanceof DexIndexOverflowException && message.startsWith("method"))
                throw new MultiDexException("Too many methods to merge: " + message);
            if (e instanceof DexIndexOverflowException && message.startsWith("field"))
                return 2;
            LOG.log(Level.SEVERE, "Merging DEX files failed", e);
            return 1;
        }
    }

    /**
     * Writes inDex anew to outDex with the code that the rewriter returns for each method with code;
     * where it returns null the method stays as it is.
     */
    static void rewriteDex(String inDex, String outDex,
        BiFunction<ClassDef, Method, MethodImplementation> rewriter) throws IOException
    {
        // Only methods are replaced; the type, flags, interfaces, annotations and fields of each
        // class are kept as loaded.
        DexBackedDexFile dex = DexFileFactory.loadDexFile(inDex, Opcodes.getDefault());
        List<ClassDef> classes = new ArrayList<>();
        for (ClassDef cd : dex.getClasses())
        {
            List<Method> methods = new ArrayList<>();
            for (Method m : cd.getMethods())
            {
                // Abstract and native methods have no code and never reach the rewriter.
                MethodImplementation code = m.getImplementation() == null ? null : rewriter.apply(cd, m);
                methods.add(code == null ? m : new ImmutableMethod(m.getDefiningClass(), m.getName(), m.getParameters(),
                    m.getReturnType(), m.getAccessFlags(), m.getAnnotations(), m.getHiddenApiRestrictions(), code));
            }
            classes.add(new ImmutableClassDef(cd.getType(), cd.getAccessFlags(), cd.getSuperclass(),
                cd.getInterfaces(), cd.getSourceFile(), cd.getAnnotations(), cd.getFields(), methods));
        }
        DexFileFactory.writeDexFile(outDex, new ImmutableDexFile(dex.getOpcodes(), classes));
    }

    /**
     * Removes the work files beside an instrumented dex, since apktool packs every *.dex in the folder.
     */
    public static void commitDex(String dex)
    {
        File file = new File(dex);
        // Missing files are skipped, since File.delete just returns false.
        for (String name : new String[] {"orig-" + file.getName(), "dependency.dex", "combined-classes.dex"})
            new File(file.getParentFile(), name).delete();
    }
}
