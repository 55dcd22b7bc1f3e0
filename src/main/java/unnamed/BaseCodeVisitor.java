package unnamed;

import org.ow2.asmdex.MethodVisitor;

/**
 * A {@link MethodVisitor} over the method that {@link MetadataManager} is instrumenting, with that
 * method's class and register layout.
 */
public class BaseCodeVisitor extends MethodVisitor
{
    protected final ClassInfo classInfo;

    protected final MethodInfo methodInfo;

    public BaseCodeVisitor(final int api, final MethodVisitor mv, final String parentClass)
    {
        super(api, mv);
        MetadataManager mm = MetadataManager.getInstance();
        this.classInfo = mm.getClassRegistry().findClass(parentClass);
        this.methodInfo = mm.getCurrentMethod();
    }

    /**
     * Works the register of "this" out of the register count and the descriptor.
     *
     * @return the register, -1 for a static method, -2 while the register count is unknown
     */
    protected int findThisRegister()
    {
        if (methodInfo.isStatic())
            return -1;
        if (methodInfo.getRegisterCount() <= 0)
            return -2;
        return methodInfo.getThisRegister();
    }
}
