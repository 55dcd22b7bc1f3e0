package unnamed;

/**
 * Where a method's entry and exit instrumentation stands.
 */
public enum Phase
{
    /**
     * Each PENDING state comes before the state it names, in declaration order.
     */
    NONE, ENTER_PENDING, ENTER, EXIT_PENDING, EXIT
}
