// Stand-in for the monitoring agent's callback API (the maker's agent is not to be had): one static
// method for each call the instrumentor injects. The wrappers make the original call and return its
// result; the notifications do nothing.
package com.dynatrace.android.callback;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URLConnection;

import android.app.Activity;
import android.location.Location;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;

public final class Callback
{
    public static void onCreate(Activity activity) {}

    public static void onStart(Activity activity) {}

    public static void onRestart(Activity activity) {}

    public static void onResume(Activity activity) {}

    public static void onPause(Activity activity) {}

    public static void onStop(Activity activity) {}

    public static void onDestroy(Activity activity) {}

    public static void onClick(View view) {}

    public static void onLongClick(View view) {}

    public static void onItemClick(AdapterView<?> parent, View view, int position, long id) {}

    public static void onItemSelected(AdapterView<?> parent, View view, int position, long id) {}

    public static void onMenuItemClick(MenuItem item) {}

    public static void onLocationChanged(Location location) {}

    public static void exitListener() {}

    public static void restoreCookies() {}

    public static void openConnection(URLConnection connection) {}

    public static void newInstance(org.apache.http.impl.client.DefaultHttpClient client) {}

    public static InputStream getInputStream(HttpURLConnection connection) throws IOException
    {
        return connection.getInputStream();
    }

    public static OutputStream getOutputStream(HttpURLConnection connection) throws IOException
    {
        return connection.getOutputStream();
    }

    public static int getResponseCode(HttpURLConnection connection) throws IOException
    {
        return connection.getResponseCode();
    }

    public static org.apache.http.HttpResponse execute(org.apache.http.client.HttpClient client,
        org.apache.http.client.methods.HttpUriRequest request) throws IOException
    {
        return client.execute(request);
    }

    public static okhttp3.Response execute(okhttp3.Call call) throws IOException
    {
        return call.execute();
    }

    public static void enqueue(okhttp3.Call call, okhttp3.Callback callback)
    {
        call.enqueue(callback);
    }
}
