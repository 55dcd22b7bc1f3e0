package unnamed;

public class MultiDexException extends Exception
{
    public MultiDexException(final String message)
    {
        super(message);
    }
}
