/*
 * Lists the network calls that web request instrumentation watches as owner, name and descriptor
 * triples, and offers one shared filter that tests whether a call matches any of them. Flags
 * choose which of the three parts must be equal.
 */
package unnamed;

import java.util.Arrays;
import java.util.List;

/**
 * The calls that web request instrumentation watches.
 */
public final class WatchedMethods
{
    private static final WatchedMethods INSTANCE = new WatchedMethods();

    /**
     * Descriptors are in return-type-first form, so "VLokhttp3/Callback;" is a void method taking
     * a Callback, and "V" for <init> is a constructor without parameters.
     */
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

        Filter(List<MethodDescriptor> methods)
        {
            this.methods = methods;
        }

        /**
         * @param flags which parts must match: 0x1000 the owner, 0x2000 the name, 0x4000 the descriptor
         */
        public boolean matches(String owner, String name, String desc, int flags)
        {
            for (MethodDescriptor m : methods)
            {
                // With flags 0x2000 and name "execute", both HttpClient.execute and Call.execute
                // match whatever the owner; with flags 0 the first entry already matches.
                if (((flags & 0x1000) == 0 || m.getOwner().equals(owner))
                    && ((flags & 0x2000) == 0 || m.getName().equals(name))
                    && ((flags & 0x4000) == 0 || m.getDescriptor().equals(desc)))
                    return true;
            }
            return false;
        }
    }
}
