/*
 * Tracks whether the active network is connected and what type it is, and posts each change on the
 * EventBus under "network_availability_state" (a Boolean) and "network_type_changed" (an int).
 * register must run first: it fetches the ConnectivityManager, records the starting state and
 * subscribes to connectivity broadcasts, and each broadcast runs the same check. getInstance hands
 * out one shared instance.
 */
package com.solmetro.launcher.comms;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.solmetro.launcher.utils.EventBus;
import com.solmetro.launcher.utils.Logger;

public class ConnectivityMonitor extends BroadcastReceiver {
    private static ConnectivityMonitor instance = null;
    private ConnectivityManager cm = null;
    private boolean connected = false;
    private int networkType = ConnectivityManager.TYPE_DUMMY;

    public static synchronized ConnectivityMonitor getInstance() {
        if (instance == null) {
            instance = new ConnectivityMonitor();
        }
        return instance;
    }

    /**
     * Compares a fresh reading with the cached fields and stores the new values before posting, so
     * a listener that calls isConnected reads the new state. No active network counts as
     * disconnected, with TYPE_DUMMY as its type.
     */
    private void checkConnectionChange() {
        boolean connected = false;
        NetworkInfo currentNetwork = this.cm.getActiveNetworkInfo();
        if (currentNetwork != null && currentNetwork.isConnected()) {
            connected = true;
        }
        int networkType = currentNetwork != null ? currentNetwork.getType() : ConnectivityManager.TYPE_DUMMY;
        boolean connectivityChanged = connected != this.connected;
        boolean networkTypeChanged = networkType != this.networkType;
        if (connectivityChanged) {
            Logger.info(this, "checkConnectionChange: " + this.connected + " => " + connected);
        }
        if (networkTypeChanged) {
            Logger.info(this, "checkConnectionChange: " + Logger.describeNetwork(currentNetwork));
        }
        this.connected = connected;
        this.networkType = networkType;
        if (connectivityChanged) {
            EventBus.post(this.connected, "network_availability_state");
        }
        if (networkTypeChanged) {
            EventBus.post(this.networkType, "network_type_changed");
        }
    }

    public void register(Context context) {
        context = context.getApplicationContext();
        this.cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Reading the state before registering gives the cached fields a real starting value; a
        // connected device posts its first false-to-true change right here.
        this.checkConnectionChange();
        context.registerReceiver(this, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    public boolean isConnected() {
        // Only a cached true is checked again against the system; a cached false is returned as it
        // is and changes only through a broadcast or register.
        if (this.connected) {
            this.checkConnectionChange();
        }
        return this.connected;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        this.checkConnectionChange();
    }
}
