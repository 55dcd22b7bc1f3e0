/*
 * A checked exception that carries only a message.
 */
package unnamed;

public class MultiDexException extends Exception
{
    public MultiDexException(String message)
    {
        super(message);
    }
}
