/*
 * Checks how PresenceClient picks a presence server from the GD settings: the lowest priority
 * number first, moving to the next on each markCurrentFailed, then null once all have failed. A
 * host without a scheme becomes a lower-cased https URL with its port appended, while an entry
 * that already has a scheme and port 0 is used as given. Posting true on the network-availability
 * topic starts over from the first server.
 */
package com.solmetro.launcher.comms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.solmetro.launcher.LauncherTestSupport;
import com.solmetro.launcher.utils.EventBus;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PresenceClientTest {
    @Test
    public void lowestPriorityServerFirstFailedOnesSkippedUntilTheNetworkComesBack() throws Exception {
        LauncherTestSupport.resetLauncher();
        // The priority-2 server is listed first, so the choice follows priority rather than list
        // order.
        LauncherTestSupport.settings(new JSONObject().put("com.solmetro.gdservice.enterprise.presence", new JSONArray()
                .put(new JSONObject().put("server", "Presence2.Example.com").put("port", 8443).put("priority", 2))
                .put(new JSONObject().put("server", "http://127.0.0.1:8080").put("port", 0).put("priority", 1))));
        PresenceClient client = new PresenceClient("com.solmetro.gdservice.enterprise.presence");
        assertEquals("http://127.0.0.1:8080", client.getCurrentServerUrl());
        client.markCurrentFailed();
        assertEquals("https://presence2.example.com:8443", client.getCurrentServerUrl());
        client.markCurrentFailed();
        assertNull(client.getCurrentServerUrl());

        EventBus.post(true, "network_availability_state");
        assertEquals("http://127.0.0.1:8080", client.getCurrentServerUrl());
    }
}
