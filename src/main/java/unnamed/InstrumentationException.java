/*
 * Checked exception for a failed instrumentation step, carrying only a message.
 */
package unnamed;

public class InstrumentationException extends Exception
{
    public InstrumentationException(String message)
    {
        super(message);
    }
}
