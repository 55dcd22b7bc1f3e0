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
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Stream;

import com.android.dex.Dex;
import com.android.dex.DexIndexOverflowException;
import com.android.dx.command.dexer.DxContext;
import com.android.dx.command.dexer.Main;
import com.android.dx.merge.CollisionPolicy;
import com.android.dx.merge.DexMerger;

/**
 * Converts, merges and cleans up dex files with dx.
 */
public final class DexTools
{
    private static final Logger LOG = Logger.getLogger(DexTools.class.getName());

    /**
     * Deletes apktool's framework folders in the user's home, so that each run installs the framework anew.
     */
    public static void removeFrameworkDirectories() throws IOException
    {
        String home = System.getProperty("user.home");
        for (Path dir : new Path[] {Paths.get(home, ".local", "share", "apktool", "framework"),
            Paths.get(home, "apktool", "framework")})
        {
            if (!Files.isDirectory(dir))
                continue;
            try (Stream<Path> paths = Files.walk(dir))
            {
                for (Path p : (Iterable<Path>) paths.sorted(Comparator.reverseOrder())::iterator)
                    Files.delete(p);
            }
        }
    }

    /**
     * Converts WDIR/libs/&lt;jar&gt; for each jar into one dex file.
     */
    public static void jarsToDex(final Set<String> jars, final String outDex, final boolean forceJumbo)
        throws Exception
    {
        List<String> files = new ArrayList<>();
        for (String jar : jars)
            files.add(System.getProperty("WDIR") + File.separator + "libs" + File.separator + jar);
        Main.Arguments arguments = new Main.Arguments();
        arguments.parseFlags(new String[] {"--output=" + outDex});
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
    public static int mergeDex(final String agentDex, final String primaryDex, final String outDex)
        throws MultiDexException
    {
        try
        {
            Dex[] dexes = {new Dex(new File(primaryDex)), new Dex(new File(agentDex))};
            new DexMerger(dexes, CollisionPolicy.KEEP_FIRST, new DxContext()).merge().writeTo(new File(outDex));
            return 0;
        }
        catch (DexIndexOverflowException e)
        {
            if (String.valueOf(e.getMessage()).startsWith("method"))
                throw new MultiDexException("Too many methods to merge: " + e.getMessage());
            if (String.valueOf(e.getMessage()).startsWith("field"))
                return 2;
            LOG.log(Level.SEVERE, "Merging DEX files failed", e);
            return 1;
        }
        catch (Exception e)
        {
            LOG.log(Level.SEVERE, "Merging DEX files failed", e);
            return 1;
        }
    }

    /**
     * Removes the work files beside an instrumented dex, since apktool packs every *.dex in the folder.
     */
    public static void commitDex(final String dex)
    {
        File file = new File(dex);
        for (String name : new String[] {"orig-" + file.getName(), "dependency.dex", "combined-classes.dex"})
            new File(file.getParentFile(), name).delete();
    }
}
