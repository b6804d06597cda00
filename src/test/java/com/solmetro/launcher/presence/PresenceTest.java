/*
 * Exercises the presence code against the enterprise web services that LauncherTestSupport starts,
 * seeded with one presence entry for USER. The covered paths are status updates reaching a
 * subscriber, the actions taken on server error codes, a response with no listener, switching the
 * push handler off and on, closing an invalidated push token, and routing updates by subscriber
 * id. setUp resets the launcher, starts the server, then initializes and authorizes the container
 * before every test. Tests wait on background work with LauncherTestSupport.waitFor and read back
 * the requests the server recorded, in order.
 */
package com.solmetro.launcher.presence;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.solmetro.enterprise.EnterpriseWebServices;
import com.solmetro.gd.runtime.GDRuntime;
import com.solmetro.launcher.HostingApp;
import com.solmetro.launcher.LauncherTestSupport;
import com.solmetro.launcher.R;
import com.solmetro.launcher.comms.PresenceClient;
import com.solmetro.launcher.comms.RequestDispatcher;
import com.solmetro.launcher.comms.ServiceRequest;
import com.solmetro.launcher.utils.NetworkUtils;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PresenceTest {
    /**
     * Shared with LauncherTestSupport, so the seeded entry and the subscriptions name the same id.
     */
    private static final String USER = LauncherTestSupport.USER;
    /**
     * A new server is started in setUp and stopped in tearDown; tests push presence changes
     * through it and read its recorded requests.
     */
    private EnterpriseWebServices services;

    @Before
    public void setUp() throws Exception {
        // The reset runs before the server starts and the app initializes, so it cannot undo their
        // setup.
        LauncherTestSupport.resetLauncher();
        // The only presence entry on the server, with availability 3500 and a message; the first
        // test expects it to arrive as the online icon and that message.
        services = LauncherTestSupport.startServices(new JSONObject().put("presence", new JSONObject().put(USER,
                new JSONObject().put("availability", 3500).put("message", "Working from Lisbon"))));
        HostingApp.getInstance().initialize(RuntimeEnvironment.getApplication());
        HostingApp.getInstance().setAuthorized(true);
    }

    @After
    public void tearDown() {
        // Every test's server is stopped here, and the next setUp starts another.
        services.stop();
    }

    @Test
    public void subscriptionGivesStatusAndAPushedChangeIsPolled() throws Exception {
        // The listener appends in call order, so index 0 is the first status and the last index is
        // the newest update.
        final List<PresenceInfo> results = new ArrayList<PresenceInfo>();
        SubscriptionListener listener = results::add;
        PresenceManager.initialize(RuntimeEnvironment.getApplication());
        PresenceManager.getInstance().addSubscription(Collections.singletonList(USER), listener);
        // Both conditions must hold before the presence below is changed, so that a push
        // subscriber exists on the server when the change is made.
        LauncherTestSupport.waitFor(() -> !results.isEmpty() && services.hasPushSubscriber());
        assertEquals(R.drawable.presence_status_online, results.get(0).getStatusIconRes());
        assertEquals("Working from Lisbon", results.get(0).getStatusMessage());

        // the server pushes a change through the push channel; the handler polls for it at once (no timer runs)
        services.setPresence(USER, new JSONObject().put("availability", 6500).put("secondarypresence", "in-a-meeting")
                .put("message", "Quarterly review"));
        // Earlier results stay in the list, so only the newest one is checked for the busy icon.
        LauncherTestSupport.waitFor(() -> results.get(results.size() - 1).getStatusIconRes() == R.drawable.presence_status_busy, false);
        // The secondary presence "in-a-meeting" is expected to appear in toString as the words In
        // a meeting.
        assertTrue(results.get(results.size() - 1).toString().contains(" In a meeting "));
        assertEquals("Quarterly review", results.get(results.size() - 1).getStatusMessage());
        List<String> requests = services.getRequests();
        assertEquals("POST /presence/subscriptions", requests.get(0));
        // "GET /presence/subscriptions/" is 28 characters, so substring(0, 28) keeps that prefix
        // and drops the id after it; a last request shorter than 28 characters would throw
        // instead.
        assertEquals("GET /presence/subscriptions/", requests.get(requests.size() - 1).substring(0, 28));
    }

    @Test
    public void serverErrorCodesLeadToTheirActions() throws Exception {
        // The recorder appends one name per callback, so the joined string at the end shows the
        // actions in the order they were reported.
        final List<String> actions = new ArrayList<String>();
        PresenceManager.initialize(RuntimeEnvironment.getApplication());
        PresenceClient servers = new PresenceClient("com.solmetro.gdservice.enterprise.presence");
        PresenceRecorder recorder = new PresenceRecorder(actions);
        // A subscriber is registered through PresenceService for the duration of the test; it is
        // removed again on the last line.
        SubscriptionListener contact = info -> { };
        PresenceService.getInstance().subscribe(Collections.singletonList(USER), contact);
        // The manager reports each server outcome to the recorder.
        SubscriptionManager manager = new SubscriptionManager(servers, recorder);
        String token = NetworkUtils.getAuthToken(servers.getCurrentServerUrl());

        assertFalse(manager.isQueueBusy());
        manager.updateSubscription(token);   // never subscribed: 2001
        // The queue turns busy as soon as the call returns, so updateSubscription only queues its
        // request and the answer arrives later.
        assertTrue(manager.isQueueBusy());
        // Each wait holds the next call until the previous action is recorded, which keeps the
        // four actions in call order.
        LauncherTestSupport.waitFor(() -> actions.size() == 1);
        manager.requestSubscription("forged");   // 3001
        LauncherTestSupport.waitFor(() -> actions.size() == 2);
        PushChannelManager.getInstance().setActive(false, recorder);
        // Turning the channel off and then reporting it open with a chosen token gives the next
        // subscription a known push token.
        PushChannelManager.getInstance().onChannelOpen("stale-push-token");
        manager.requestSubscription(token);
        LauncherTestSupport.waitFor(() -> actions.size() == 3);
        services.setPresence(USER, new JSONObject().put("availability", 15500));   // its push fails
        manager.updateSubscription(token);   // the failed push token comes again: 3002, and the token is dropped
        LauncherTestSupport.waitFor(() -> actions.size() == 4);
        assertEquals("[notFound, badAuthToken, subscribed, badGnpToken]", actions.toString());
        // After badGnpToken the channel has no current token.
        assertNull(PushChannelManager.getInstance().getCurrentToken());
        PresenceService.getInstance().unsubscribe(contact);
    }

    @Test
    public void aResponseWithNoListenerSetLeavesTheDispatcherIdle() throws Exception {
        // A new dispatcher, with no response listener ever set on it.
        final RequestDispatcher dispatcher = new RequestDispatcher();
        String server = new PresenceClient("com.solmetro.gdservice.enterprise.presence").getCurrentServerUrl();
        assertTrue(dispatcher.dispatch(new ServiceRequest("poll", ServiceRequest.HttpMethod.GET,
                server + "/presence/subscriptions/nobody", null, null)));
        // The request is the only one in this test, so a single recorded request shows it reached
        // the server.
        LauncherTestSupport.waitFor(() -> services.getRequests().size() == 1);
        // The dispatcher is expected to go back to idle even though nobody takes the response.
        LauncherTestSupport.waitFor(dispatcher::isIdle);
    }

    @Test
    public void disabledHandlerRunsNoActionUntilEnabledAgain() throws Exception {
        PresenceManager.initialize(RuntimeEnvironment.getApplication());
        PresenceHandler handler = new PresenceHandler(RuntimeEnvironment.getApplication());
        handler.setEnabled(false);
        handler.onMessage("presence");   // a push message asks for a poll
        // Runs the main looper, so any work the message posted runs while the handler is disabled.
        LauncherTestSupport.idle();
        handler.setEnabled(true);
        LauncherTestSupport.waitFor(() -> !services.getRequests().isEmpty());
        // The first request comes only after re-enabling, and it is the subscription POST.
        assertEquals("POST /presence/subscriptions", services.getRequests().get(0));
        handler.setEnabled(false);
    }

    @Test
    public void aBadPushTokenClosesItsChannelBeforeReconnecting() throws Exception {
        PresenceRecorder recorder = new PresenceRecorder(new ArrayList<String>());
        final PushChannelManager push = PushChannelManager.getInstance();
        push.setActive(false, recorder);
        // Switching off and then on again makes the manager obtain a new token, which the next
        // line waits for.
        push.setActive(true, recorder);
        LauncherTestSupport.waitFor(() -> push.getCurrentToken() != null);
        String token = push.getCurrentToken();
        push.invalidateToken(token);
        // pushMessage returns false for the invalidated token, because its channel is closed.
        assertFalse(GDRuntime.getInstance().pushMessage(token, "presence"));
        push.setActive(false, recorder);
    }

    @Test
    public void updatesReachTheCurrentSubscribersWhateverTheCaseOfTheirIds() throws Exception {
        PresenceManager.initialize(RuntimeEnvironment.getApplication());
        final List<PresenceInfo> results = new ArrayList<PresenceInfo>();
        SubscriptionListener listener = results::add;
        PresenceService service = PresenceService.getInstance();
        // The subscribed id is in mixed case; the second update below uses the same id in lower
        // case.
        service.subscribe(Collections.singletonList("John.Roe@Solmetro.com"), listener);
        service.updatePresence(new JSONObject().put("id", "John.Roe@Solmetro.com").put("availability", 6500));
        LauncherTestSupport.idle();
        assertEquals(1, results.size());
        assertEquals(R.drawable.presence_status_busy, results.get(0).getStatusIconRes());

        // a secondary presence alone keeps the availability
        service.updatePresence(new JSONObject().put("id", "john.roe@solmetro.com").put("secondarypresence", "in-a-meeting"));
        LauncherTestSupport.idle();
        // The lower-case id still reaches the listener, and the busy icon from the first update
        // stays.
        assertEquals(2, results.size());
        assertEquals(R.drawable.presence_status_busy, results.get(1).getStatusIconRes());

        // subscribed to another id instead: the first one's updates no longer come
        service.subscribe(Collections.singletonList("max.poe@solmetro.com"), listener);
        service.updatePresence(new JSONObject().put("id", "john.roe@solmetro.com").put("availability", 3500));
        LauncherTestSupport.idle();
        assertEquals(2, results.size());
        service.unsubscribe(listener);
    }

    /**
     * The recorder serves both as the SubscriptionManager's action listener and as the push
     * channel callback; only the action methods record, and the callback methods do nothing.
     */
    private static class PresenceRecorder implements PresenceActionListener, PresenceCallback {
        final List<String> actions;

        PresenceRecorder(List<String> actions) {
            this.actions = actions;
        }

        /**
         * Both arguments are ignored; only the action's name is kept.
         */
        public void onSubscribed(boolean pushToken, int expiry) { actions.add("subscribed"); }
        public void onSubscriptionNotFound() { actions.add("notFound"); }
        public void onBadGnpToken() { actions.add("badGnpToken"); }
        public void onBadAuthToken() { actions.add("badAuthToken"); }
        public void onRetryNeeded() { actions.add("retry"); }
        public void onMessage(String data) { }
        public void onError(int errorCode) { }
        public void onTokenChange(String token) { }
        public void onPingFail(int errorCode) { }
    }
}
