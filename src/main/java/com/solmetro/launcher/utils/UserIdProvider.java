package com.solmetro.launcher.utils;

import com.solmetro.gd.runtime.GDRuntime;

import java.util.List;
import java.util.regex.Pattern;

/**
 * The user's id and the servers the enterprise configured for a service, as the GD runtime holds them.
 */
public class UserIdProvider {
    private static final Pattern PORT_PATTERN = Pattern.compile("^([a-zA-Z][a-zA-Z0-9+.-]*://)?[^/:]+:\\d+(/.*)?$");

    public static String getUserId() {
        return GDRuntime.getInstance().getUserId();
    }

    public static List getServers(String serviceId) {
        return GDRuntime.getInstance().getServers(serviceId);
    }

    public static boolean hasPort(String server) {
        return server != null && PORT_PATTERN.matcher(server.trim()).matches();
    }

    public static boolean hasScheme(String server) {
        return server != null && server.contains("://");
    }
}
