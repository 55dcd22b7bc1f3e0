// Stand-in for ASMDEX's MethodVisitor (no registry serves ASMDEX): only the visits this project
// calls, each handed on to the next visitor when there is one.
package org.ow2.asmdex;

public abstract class MethodVisitor
{
    protected MethodVisitor mv;

    public MethodVisitor(int api, MethodVisitor mv)
    {
        this.mv = mv;
    }

    public void visitMethodInsn(int opcode, String owner, String name, String desc,
        int[] arguments)
    {
        if (mv != null)
            mv.visitMethodInsn(opcode, owner, name, desc, arguments);
    }

    public void visitIntInsn(int opcode, int operand)
    {
        if (mv != null)
            mv.visitIntInsn(opcode, operand);
    }

    public void visitInsn(int opcode)
    {
        if (mv != null)
            mv.visitInsn(opcode);
    }

    public void visitMaxs(int maxStack, int maxLocals)
    {
        if (mv != null)
            mv.visitMaxs(maxStack, maxLocals);
    }
}
