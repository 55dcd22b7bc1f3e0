package unnamed;

public class InstrumentationException extends Exception
{
    public InstrumentationException(final String message)
    {
        super(message);
    }
}
