/*
 * Rewrites a dex file in place through DexTools.rewriteDex, turning every const-string into
 * const-string/jumbo. The jumbo form's 32-bit string index still fits when a merge pushes string
 * indices past 65535.
 */
package unnamed;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.jf.dexlib2.Opcode;
import org.jf.dexlib2.builder.BuilderInstruction;
import org.jf.dexlib2.builder.MutableMethodImplementation;
import org.jf.dexlib2.builder.instruction.BuilderInstruction21c;
import org.jf.dexlib2.builder.instruction.BuilderInstruction31c;

/**
 * Rewrites a dex file so that every const-string is const-string/jumbo, which can reach any string
 * index after a merge.
 */
public final class JumboStrings
{
    public static void force(File dexFile) throws IOException
    {
        DexTools.rewriteDex(dexFile.getPath(), dexFile.getPath(), (cd, m) ->
        {
            // Every method with code is returned rebuilt, even one that has no const-string.
            MutableMethodImplementation code = new MutableMethodImplementation(m.getImplementation());
            List<BuilderInstruction> instructions = code.getInstructions();
            for (int i = 0; i < instructions.size(); i++)
            {
                if (instructions.get(i).getOpcode() == Opcode.CONST_STRING)
                {
                    BuilderInstruction21c insn = (BuilderInstruction21c) instructions.get(i);
                    // Replacing one instruction with one keeps the list length, so index i stays
                    // valid through the loop.
                    code.replaceInstruction(i,
                        new BuilderInstruction31c(Opcode.CONST_STRING_JUMBO, insn.getRegisterA(), insn.getReference()));
                }
            }
            return code;
        });
    }
}
