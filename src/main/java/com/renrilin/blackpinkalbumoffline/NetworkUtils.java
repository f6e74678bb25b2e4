/*
 * Tells callers whether the device's active network is connected, asking the connectivity service
 * obtained through the application context.
 */
package com.renrilin.blackpinkalbumoffline;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

final class NetworkUtils {
    private NetworkUtils() {
    }

    /** Whether the active network is connected. */
    static boolean isAvailable() {
        final ConnectivityManager manager = (ConnectivityManager) AudioApplication.getContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        final NetworkInfo network = manager.getActiveNetworkInfo();
        // With no active network the info is null, which reads as unavailable.
        return network != null && network.isConnected();
    }
}
