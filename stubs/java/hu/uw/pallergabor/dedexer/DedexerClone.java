// Stand-in for the Dedexer disassembler (not served by any registry): takes its "-d DIR DEX"
// arguments and writes the disassembly of DEX under DIR by handing on to baksmali.
package hu.uw.pallergabor.dedexer;

import java.io.File;
import java.io.IOException;

import org.jf.baksmali.Baksmali;
import org.jf.baksmali.BaksmaliOptions;
import org.jf.dexlib2.DexFileFactory;
import org.jf.dexlib2.Opcodes;

public class DedexerClone
{
    private final String[] args;

    public DedexerClone(final String[] args)
    {
        this.args = args;
    }

    public void run() throws IOException
    {
        String dir = null;
        String dex = null;
        for (int i = 0; i < args.length; i++)
        {
            if ("-d".equals(args[i]))
                dir = args[++i];
            else
                dex = args[i];
        }
        if (!Baksmali.disassembleDexFile(DexFileFactory.loadDexFile(dex, Opcodes.getDefault()), new File(dir), 1,
            new BaksmaliOptions()))
            throw new IOException("Disassembly of " + dex + " failed");
    }
}
