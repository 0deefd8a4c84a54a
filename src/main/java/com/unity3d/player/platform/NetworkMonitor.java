/*
 * Reports what kind of network connection is active, through a ConnectivityManager looked up once
 * at construction.
 */
package com.unity3d.player.platform;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.util.Log;

import com.unity3d.player.UnityPlayerActivity;

public class NetworkMonitor
{
    public final ConnectivityManager connectivityManager;

    public NetworkMonitor(final Context context) {
        connectivityManager = (ConnectivityManager)context.getSystemService(UnityPlayerActivity.adjustValue("0D1F030F0B02130C04070414"));
        // A missing service is only logged; getNetworkType then returns 0 on every call.
        if (connectivityManager == null) {
            Logger.Log(Log.ERROR, UnityPlayerActivity.adjustValue("2015191601130C261D001E08021A08110C06174A4D22010F0900111A191B081A182A041C0F1708134E0F081152081F180F0A"));
        }
    }

    /**
     * Returns 0 when there is no manager, no active network, or no capabilities for it; 1 when the
     * active network uses a cellular transport; 2 for any other transport such as Wi-Fi or
     * Ethernet.
     */
    public int getNetworkType() {
        if (connectivityManager == null) {
            return 0;
        }
        final Network activeNetwork = connectivityManager.getActiveNetwork();
        if (activeNetwork == null) {
            return 0;
        }
        final NetworkCapabilities networkCapabilities = connectivityManager.getNetworkCapabilities(activeNetwork);
        if (networkCapabilities != null) {
            return networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ? 1 : 2;
        }
        return 0;
    }

    public void onStop() {
    }
}
