/*
 * Caches one GD auth token per server host. It fetches the token from the runtime on the first
 * request and drops it on clear, so the next request fetches a new one. A launch request reaches
 * another GD application by finding it among the providers of the launch service and sending it a
 * "launch" call through the GD service client.
 */
package com.solmetro.launcher.utils;

import android.net.Uri;

import com.solmetro.gd.GDAndroid;
import com.solmetro.gd.GDAppDetail;
import com.solmetro.gd.GDServiceProvider;
import com.solmetro.gd.icc.GDICCForegroundOptions;
import com.solmetro.gd.icc.GDServiceClient;
import com.solmetro.gd.icc.GDServiceClientListener;
import com.solmetro.gd.icc.GDServiceException;
import com.solmetro.gd.runtime.GDRuntime;
import com.solmetro.launcher.HostingApp;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * GD auth tokens for the enterprise servers, and the ICC launch request to other GD applications.
 */
public class NetworkUtils {
    // the challenge the launcher's tokens are made for; the enterprise services check tokens against it
    public static final String AUTH_TOKEN_CHALLENGE = "launcher";
    /**
     * The same service id and version pair is used both to find a provider and to address the
     * request.
     */
    private static final String LAUNCH_SERVICE = "com.solmetro.gdservice.launch";
    private static final String LAUNCH_SERVICE_VERSION = "1.0.0.0";

    private static final Map<String, String> tokens = new ConcurrentHashMap<String, String>();

    private static String hostOf(String url) {
        // A string with no host, such as a bare name without a scheme, is used whole as the cache
        // key.
        String host = url != null ? Uri.parse(url).getHost() : null;
        return host != null ? host : url;
    }

    public static String getAuthToken(String url) {
        String host = hostOf(url);
        if (host == null) return null;
        String token = tokens.get(host);
        if (token == null) {
            token = GDRuntime.getInstance().getAuthToken(AUTH_TOKEN_CHALLENGE, host);
            // A null token is not cached, so a later call asks the runtime again.
            if (token != null) tokens.put(host, token);
        }
        return token;
    }

    public static void clearAuthToken(String url) {
        String host = hostOf(url);
        if (host != null) tokens.remove(host);
    }

    // a token can be had once the container is authorized
    public static boolean requestAuthToken() {
        return HostingApp.getInstance().isAuthorized();
    }

    public static GDServiceProvider getServiceProvider(String packageName) {
        for (GDAppDetail detail : GDAndroid.getInstance().getApplicationDetailsForService(LAUNCH_SERVICE, LAUNCH_SERVICE_VERSION)) {
            // packageName must not be null. The first provider whose application id equals it is
            // returned, and null comes back when none does.
            if (packageName.equals(detail.getApplicationId())) {
                return new GDServiceProvider(detail.getApplicationId(), detail.getAddress());
            }
        }
        return null;
    }

    // the reply reaches the application's own GDServiceClientListener, which stays in place
    public static void sendMessage(String packageName, Map params, GDServiceProvider provider,
                                   GDServiceClientListener listener) throws GDServiceException {
        Logger.info(NetworkUtils.class, "LAUNCHER_LIB", "Sending launch request to " + packageName);
        // The provider must not be null. PreferPeerInForeground asks that the receiving
        // application be put in the foreground.
        GDServiceClient.sendTo(provider.getAddress(), LAUNCH_SERVICE, LAUNCH_SERVICE_VERSION, "launch", params, null,
                GDICCForegroundOptions.PreferPeerInForeground);
    }
}
