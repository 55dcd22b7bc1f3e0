package unnamed;

import java.util.Arrays;
import java.util.List;

/**
 * The calls that web request instrumentation watches.
 */
public final class WatchedMethods
{
    public static final int OWNER = 0x1000;
    public static final int NAME = 0x2000;
    public static final int DESCRIPTOR = 0x4000;

    private static final WatchedMethods INSTANCE = new WatchedMethods();

    private final Filter filter = new Filter(Arrays.asList(
        new MethodDescriptor("Ljava/net/URL;", "openConnection", "Ljava/net/URLConnection;"),
        new MethodDescriptor("Ljava/net/HttpURLConnection;", "getInputStream", "Ljava/io/InputStream;"),
        new MethodDescriptor("Ljava/net/HttpURLConnection;", "getOutputStream", "Ljava/io/OutputStream;"),
        new MethodDescriptor("Ljava/net/HttpURLConnection;", "getResponseCode", "I"),
        new MethodDescriptor("Lorg/apache/http/client/HttpClient;", "execute",
            "Lorg/apache/http/HttpResponse;Lorg/apache/http/client/methods/HttpUriRequest;"),
        new MethodDescriptor("Lorg/apache/http/impl/client/DefaultHttpClient;", "<init>", "V"),
        new MethodDescriptor("Lokhttp3/Call;", "execute", "Lokhttp3/Response;"),
        new MethodDescriptor("Lokhttp3/Call;", "enqueue", "VLokhttp3/Callback;")));

    public static WatchedMethods getInstance()
    {
        return INSTANCE;
    }

    public Filter getFilter()
    {
        return filter;
    }

    public static final class Filter
    {
        private final List<MethodDescriptor> methods;

        Filter(final List<MethodDescriptor> methods)
        {
            this.methods = methods;
        }

        /**
         * @param flags which parts must match: {@link #OWNER}, {@link #NAME}, {@link #DESCRIPTOR}
         */
        public boolean matches(final String owner, final String name, final String desc, final int flags)
        {
            for (MethodDescriptor m : methods)
            {
                if (((flags & OWNER) == 0 || m.getOwner().equals(owner))
                    && ((flags & NAME) == 0 || m.getName().equals(name))
                    && ((flags & DESCRIPTOR) == 0 || m.getDescriptor().equals(desc)))
                    return true;
            }
            return false;
        }
    }
}
