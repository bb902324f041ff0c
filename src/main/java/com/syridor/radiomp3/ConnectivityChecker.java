/*
 * Answers whether the active network is connected, getting the Context from
 * ActivityThread.currentApplication so that callers need not pass one.
 */
package com.syridor.radiomp3;

import android.app.ActivityThread;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells whether the device's active network is connected.
 */
public class ConnectivityChecker {
    public static boolean isConnected() {
        Context context = ActivityThread.currentApplication();
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing ConnectivityManager and a missing active network both count as not connected.
        NetworkInfo network = manager != null ? manager.getActiveNetworkInfo() : null;
        return network != null && network.isConnected();
    }
}
