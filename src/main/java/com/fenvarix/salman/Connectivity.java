/*
 * Keeps the application context in a static field and asks ConnectivityManager whether the active
 * network is connected.
 */
package com.fenvarix.salman;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells whether the system has a connected active network. AudioCacheService.onCreate hands it the
 * application context.
 */
final class Connectivity {

    private static Context context;

    private Connectivity() {
    }

    static void setContext(Context applicationContext) {
        context = applicationContext;
    }

    static boolean isAvailable() {
        // Before a context is set, or when the manager or active network is missing, the answer is
        // false.
        if (context == null) {
            return false;
        }
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = manager != null ? manager.getActiveNetworkInfo() : null;
        return network != null && network.isConnected();
    }
}
