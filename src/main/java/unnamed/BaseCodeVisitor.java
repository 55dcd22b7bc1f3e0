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

    public BaseCodeVisitor(int api, MethodVisitor mv, String parentClass)
    {
        super(api, mv);
        MetadataManager mm = MetadataManager.getInstance();
        this.classInfo = mm.getClassRegistry().findClass(parentClass);
        // The current method is read once here, so the visitor must be built after MetadataManager
        // has set it.
        this.methodInfo = mm.getCurrentMethod();
    }

    /**
     * @return the register of "this", -1 for a static method, -2 while the register count is unknown
     */
    protected int findThisRegister()
    {
        // A register count of zero or below means the layout is not yet known. An instance method
        // then gets -2 instead of a guessed register.
        return !methodInfo.isStatic() && methodInfo.getRegisterCount() <= 0 ? -2 : methodInfo.getThisRegister();
    }
}
