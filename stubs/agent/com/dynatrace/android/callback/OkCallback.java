// Stand-in for the monitoring agent's OkHttp hook (the maker's agent is not to be had): the call
// that the instrumentor places in OkHttpClient's constructor.
package com.dynatrace.android.callback;

import okhttp3.OkHttpClient;

public final class OkCallback
{
    public static void newInstance(OkHttpClient client) {}
}
