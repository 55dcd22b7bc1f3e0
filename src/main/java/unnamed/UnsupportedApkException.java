package unnamed;

public class UnsupportedApkException extends Exception
{
    public UnsupportedApkException(final String message)
    {
        super(message);
    }
}
