/*
 * Answers two network questions for cache sync from the active network reported by Android's
 * ConnectivityManager, reaching it through a context stored once in a static field. setContext
 * must run before either query, because both dereference that context.
 */
package com.mivorio.dev531981.app502656;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * The network conditions of the screens' cache sync: cached files count only on Wi-Fi, and
 * queued downloads need any connection. The screens hand over the application context when
 * they are created (see {@link MivorioActivity}).
 */
public final class NetworkState {

    /**
     * Static, so every caller shares the one application context; it is null until setContext is
     * called.
     */
    private static Context context;

    private NetworkState() {
    }

    static void setContext(Context applicationContext) {
        context = applicationContext;
    }

    /**
     * @return true while the active network is a connected Wi-Fi network.
     */
    public static boolean isWifi() {
        NetworkInfo network = getActiveNetwork();
        return network != null && network.isConnected() && network.getType() == ConnectivityManager.TYPE_WIFI;
    }

    /**
     * @return true while any network is connected, so queued downloads may start.
     */
    public static boolean isDownloadAllowed() {
        NetworkInfo network = getActiveNetwork();
        return network != null && network.isConnected();
    }

    private static NetworkInfo getActiveNetwork() {
        // getActiveNetworkInfo returns null when there is no active network, and both queries read
        // that as false.
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return manager.getActiveNetworkInfo();
    }
}
