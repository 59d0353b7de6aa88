/*
 * Static checks for network connectivity and external storage; the network check needs init first.
 */
package com.prisanix.ad3iyakhatm;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

public final class NetworkUtils
{
    /**
     * Null until init runs; only the application context is kept.
     */
    private static Context appContext;

    /**
     * Only static members, so no instances are made.
     */
    private NetworkUtils()
    {
    }

    /**
     * Keeps the application context for isAvailable; AudioCacheService, whose download and delete
     * ask it, calls this in onCreate.
     */
    static void init(Context context)
    {
        appContext = context.getApplicationContext();
    }

    /**
     * Whether the device has a connected network now.
     */
    public static boolean isAvailable()
    {
        // Before init there is no context to ask, so the network counts as unavailable.
        if (appContext == null) return false;
        ConnectivityManager cm = (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo gives null when there is no default network, which also counts as
        // unavailable.
        NetworkInfo info = (cm != null) ? cm.getActiveNetworkInfo() : null;
        return (info != null) && info.isConnected();
    }

    public static boolean isExternalStorageAvailable()
    {
        // A read-only mount is a different state and returns false.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
