/*
 * Runs the MDM agent service and a consumer in one Robolectric process. startAgent makes a key
 * pair and certificate, initializes the provider control with the agent listener and that private
 * key, builds the service it started, and registers the service's binder so the consumer's bind
 * reaches it. checkStatus asks the consumer for status against one certificate, records what the
 * callback gets, and idles the main looper so the callback runs before the asserts. The agent
 * listener and the status callback both append to results, so each test asserts the whole sequence
 * in order.
 */
package com.solmetro.gt.consumer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.solmetro.gt.MDMProvider.MDMConstants;
import com.solmetro.gt.MDMProvider.MDMProvider;
import com.solmetro.gt.MDMProvider.MDMProviderControl;
import com.solmetro.gt.MDMProvider.MDMProviderListener;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/** The MDM agent (provider) and a GD app (consumer) checking it; the agent is this app. */
@RunWith(RobolectricTestRunner.class)
public class MDMConsumerTest {
    private Application app;
    private byte[] certificate;
    private final List<Object> results = new ArrayList<>();

    /**
     * Always reports status as on, and records each enrollment key as a list of its three strings.
     */
    private final MDMProviderListener agent = new MDMProviderListener() {
        @Override
        public boolean onStatusRequest() {
            return true;
        }

        @Override
        public void onEnrollmentKey(String enrollmentString, String cert, String eccdata) {
            results.add(Arrays.asList(enrollmentString, cert, eccdata));
        }
    };

    @Before
    public void startAgent() {
        app = RuntimeEnvironment.getApplication();
        // One generated map gives both the certificate the consumer checks against and the private
        // key that initialize signs with.
        HashMap<?, ?> keys = MDMProviderControl.getInstance().generateKeyPairAndCert(app);
        certificate = (byte[]) keys.get(MDMConstants.CERT_B64);
        MDMProviderControl.getInstance().initialize(app, agent, (byte[]) keys.get(MDMConstants.PRIVATE_KEY));
        // initialize started the provider service; the test builds that service itself and runs
        // one start command on it.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(MDMProvider.class.getName(), started.getComponent().getClassName());
        MDMProvider provider = Robolectric.buildService(MDMProvider.class, started).create().startCommand(0, 1).get();
        // From here on, binds to MDMProvider receive this provider's binder.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MDMProvider.class), provider.onBind(started));
        MDMConsumer.getInstance().setContext(app);
    }

    private void checkStatus(byte[] cert) {
        // checkStatus must accept the request at once; the result comes later, on the main looper.
        assertTrue(MDMConsumer.getInstance().checkStatus(new byte[][] {cert},
                (valid, token, enforce) -> results.add(Arrays.asList(valid, token, enforce)), app.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void agentsSignedStatusIsValidOnlyForItsCertificate() {
        checkStatus(certificate);
        // A certificate from a second, new key pair, which did not sign the agent's status.
        byte[] otherAgent = (byte[]) MDMProviderControl.getInstance().generateKeyPairAndCert(app).get(MDMConstants.CERT_B64);
        checkStatus(otherAgent);
        // Status checked against the agent's own certificate is valid with 0 as its second value;
        // against the other certificate it is invalid with -1. The third value is false both
        // times.
        assertEquals(Arrays.asList(Arrays.asList(true, 0, false), Arrays.asList(false, -1, false)), results);
    }

    @Test
    public void certificateMadeWhereTheLocaleHasOtherDigitsIsValid() {
        Locale locale = Locale.getDefault();
        // The certificate is made under a locale whose default number formatting uses non-ASCII
        // digits, and the default is restored even if startAgent throws.
        Locale.setDefault(new Locale("fa", "IR"));
        try {
            // A second run of startAgent, so this certificate replaces the one made in @Before.
            startAgent();
        } finally {
            Locale.setDefault(locale);
        }
        checkStatus(certificate);
        assertEquals(Arrays.asList(Arrays.asList(true, 0, false)), results);
    }

    @Test
    public void statusIsSignedWithTheKeyAndListenerOfTheLastInitialize() {
        // After shutdown, a new key and initialize; a valid status against the new certificate
        // shows that the last key is the one used.
        MDMProviderControl.getInstance().shutdown(app);
        HashMap<?, ?> keys = MDMProviderControl.getInstance().generateKeyPairAndCert(app);
        MDMProviderControl.getInstance().initialize(app, agent, (byte[]) keys.get(MDMConstants.PRIVATE_KEY));
        checkStatus((byte[]) keys.get(MDMConstants.CERT_B64));
        assertEquals(Arrays.asList(Arrays.asList(true, 0, false)), results);
    }

    @Test
    public void agentStartedAgainBeforeInitializeAnswersStatusOff() {
        MDMProviderControl.getInstance().shutdown(app);
        // Built with no start intent and no initialize since shutdown, the provider answers that
        // status is off.
        MDMProvider provider = Robolectric.buildService(MDMProvider.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MDMProvider.class), provider.onBind(null));
        checkStatus(certificate);
        assertEquals(Arrays.asList(Arrays.asList(false, -1, false)), results);
    }

    @Test
    public void enrollmentKeyReachesTheAgent() {
        // The email, password and activation code arrive at onEnrollmentKey in the same order.
        MDMConsumer.getInstance().enroll("user@example.com", "s3cret", "ACT-1", app.getPackageName());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList(Arrays.asList("user@example.com", "s3cret", "ACT-1")), results);
    }
}
