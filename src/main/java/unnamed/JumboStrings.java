package unnamed;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.jf.dexlib2.DexFileFactory;
import org.jf.dexlib2.Opcode;
import org.jf.dexlib2.Opcodes;
import org.jf.dexlib2.builder.BuilderInstruction;
import org.jf.dexlib2.builder.MutableMethodImplementation;
import org.jf.dexlib2.builder.instruction.BuilderInstruction21c;
import org.jf.dexlib2.builder.instruction.BuilderInstruction31c;
import org.jf.dexlib2.dexbacked.DexBackedDexFile;
import org.jf.dexlib2.iface.ClassDef;
import org.jf.dexlib2.iface.Method;
import org.jf.dexlib2.immutable.ImmutableClassDef;
import org.jf.dexlib2.immutable.ImmutableDexFile;
import org.jf.dexlib2.immutable.ImmutableMethod;

/**
 * Rewrites a dex file so that every const-string is const-string/jumbo, which can reach any string
 * index after a merge.
 */
public final class JumboStrings
{
    public static void force(File dexFile) throws IOException
    {
        DexBackedDexFile dex = DexFileFactory.loadDexFile(dexFile, Opcodes.getDefault());
        List<ClassDef> classes = new ArrayList<>();
        for (ClassDef cd : dex.getClasses())
        {
            List<Method> methods = new ArrayList<>();
            for (Method m : cd.getMethods())
                methods.add(m.getImplementation() == null ? m : force(m));
            classes.add(new ImmutableClassDef(cd.getType(), cd.getAccessFlags(), cd.getSuperclass(),
                cd.getInterfaces(), cd.getSourceFile(), cd.getAnnotations(), cd.getFields(), methods));
        }
        DexFileFactory.writeDexFile(dexFile.getPath(), new ImmutableDexFile(dex.getOpcodes(), classes));
    }

    private static Method force(Method m)
    {
        MutableMethodImplementation code = new MutableMethodImplementation(m.getImplementation());
        List<BuilderInstruction> instructions = code.getInstructions();
        for (int i = 0; i < instructions.size(); i++)
        {
            if (instructions.get(i).getOpcode() == Opcode.CONST_STRING)
            {
                BuilderInstruction21c insn = (BuilderInstruction21c) instructions.get(i);
                code.replaceInstruction(i,
                    new BuilderInstruction31c(Opcode.CONST_STRING_JUMBO, insn.getRegisterA(), insn.getReference()));
            }
        }
        return new ImmutableMethod(m.getDefiningClass(), m.getName(), m.getParameters(), m.getReturnType(),
            m.getAccessFlags(), m.getAnnotations(), m.getHiddenApiRestrictions(), code);
    }
}
