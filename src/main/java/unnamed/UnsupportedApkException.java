/*
 * A checked exception that carries only a message.
 */
package unnamed;

public class UnsupportedApkException extends Exception
{
    public UnsupportedApkException(String message)
    {
        super(message);
    }
}
