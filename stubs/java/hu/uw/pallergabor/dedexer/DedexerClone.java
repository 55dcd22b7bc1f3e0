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

    public DedexerClone(String[] args)
    {
        this.args = args;
    }

    public void run() throws IOException
    {
        // args: "-d", the output folder, the dex file
        if (!Baksmali.disassembleDexFile(DexFileFactory.loadDexFile(args[2], Opcodes.getDefault()), new File(args[1]), 1,
            new BaksmaliOptions()))
            throw new IOException("Disassembly of " + args[2] + " failed");
    }
}
