/*
 * Wraps one configured server as an entry that can be compared by value, and turns its host and
 * port into a URL that is built once and then reused. ServerList stores these entries by priority,
 * and PresenceClient matches their URLs when it drops a failed server.
 */
package com.solmetro.launcher.comms;

import com.solmetro.gd.GDAppServer;
import com.solmetro.launcher.utils.UserIdProvider;

import java.util.Locale;

public class AppServerEntry extends GDAppServer {
    /**
     * Set on the first getUrl call; an entry made with the copy constructor starts with null here
     * and builds its own.
     */
    private String resolvedUrl;

    public AppServerEntry(String server, int port, int priority) {
        super(server, port, priority);
    }

    public AppServerEntry(AppServerEntry entry) {
        this(entry.server, entry.port, entry.priority);
    }

    // Appends the port to the server name and adds an https scheme when none is given
    private String buildUrl() {
        String server = this.server;
        if (!UserIdProvider.hasPort(server) && this.port > 0) {
            server = server + ":" + this.port;
        }
        server = server.trim().toLowerCase(Locale.US);
        if (!UserIdProvider.hasScheme(server)) {
            server = "https://" + server;
        }

        return server;
    }

    public synchronized String getUrl() {
        if (this.resolvedUrl == null) {
            this.resolvedUrl = this.buildUrl();
        }
        return this.resolvedUrl;
    }

    public boolean sameAs(AppServerEntry entry) {
        // All three fields must match; equals reaches this only after an instanceof check, so null
        // gives false there.
        return this.server.equals(entry.server) && this.port == entry.port && this.priority == entry.priority;
    }

    @Override
    public boolean equals(Object object) {
        return object instanceof AppServerEntry && this.sameAs((AppServerEntry) object);
    }

    @Override
    public String toString() {
        if (UserIdProvider.hasPort(this.server)) {
            return String.format("(priority: %d) %s", this.priority, this.server);
        }
        return String.format("(priority: %d) %s:%d", this.priority, this.server, this.port);
    }
}
