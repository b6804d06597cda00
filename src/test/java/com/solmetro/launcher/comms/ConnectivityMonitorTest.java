/*
 * Checks that ConnectivityMonitor posts network availability as Boolean events on the EventBus
 * topic "network_availability_state". HostingApp's initialization posts the starting state, and
 * then connectivity broadcasts, each followed by an active-network change in Robolectric's
 * ConnectivityManager, post the changes. The expected list shows that a broadcast repeating the
 * current state posts nothing.
 */
package com.solmetro.launcher.comms;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.solmetro.launcher.HostingApp;
import com.solmetro.launcher.LauncherTestSupport;
import com.solmetro.launcher.utils.EventBus;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ConnectivityMonitorTest {
    @Test
    public void availabilityChangesArePosted() throws Exception {
        // Unregistered before the reset drops the instance, so the monitor registered at
        // application start does not also post to the bus.
        RuntimeEnvironment.getApplication().unregisterReceiver(ConnectivityMonitor.getInstance()); // the app's start registered it
        LauncherTestSupport.resetLauncher();
        Context app = RuntimeEnvironment.getApplication();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        final List<Object> posted = new ArrayList<Object>();
        EventBus.register(posted::add, Boolean.class, "network_availability_state");
        // Initialization posts the starting state, true with Robolectric's default active network.
        HostingApp.getInstance().initialize(RuntimeEnvironment.getApplication());
        assertEquals("[true]", posted.toString());

        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        LauncherTestSupport.idle();
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // The second broadcast with an unchanged connected network adds nothing, so the list ends
        // with a single true.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        LauncherTestSupport.idle();
        assertEquals("[true, false, true]", posted.toString());
    }
}
