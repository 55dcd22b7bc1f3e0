// Stand-in for ASMDEX's MethodVisitor (no registry serves ASMDEX): only the visits this project
// calls, each handed on to the next visitor when there is one.
package org.ow2.asmdex;

public abstract class MethodVisitor
{
    protected MethodVisitor mv;

    public MethodVisitor(final int api, final MethodVisitor mv)
    {
        this.mv = mv;
    }

    public void visitMethodInsn(final int opcode, final String owner, final String name, final String desc,
        final int[] arguments)
    {
        if (mv != null)
            mv.visitMethodInsn(opcode, owner, name, desc, arguments);
    }

    public void visitIntInsn(final int opcode, final int operand)
    {
        if (mv != null)
            mv.visitIntInsn(opcode, operand);
    }

    public void visitInsn(final int opcode)
    {
        if (mv != null)
            mv.visitInsn(opcode);
    }

    public void visitMaxs(final int maxStack, final int maxLocals)
    {
        if (mv != null)
            mv.visitMaxs(maxStack, maxLocals);
    }
}
