/*
 * Chooses which configured presence server to use and fails over between them. The master list
 * holds the servers read from configuration; the available list is a copy from which
 * getCurrentServerUrl picks a lowest-priority entry, and markCurrentFailed drops every entry with
 * the current URL and records that URL as attempted. When the EventBus reports the network as
 * available, or refreshServers finds a changed configuration, the available list is rebuilt from
 * the master list.
 */
package com.solmetro.launcher.comms;

import com.solmetro.gd.GDAppServer;
import com.solmetro.launcher.utils.EventBus;
import com.solmetro.launcher.utils.Logger;
import com.solmetro.launcher.utils.UserIdProvider;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class PresenceClient implements EventBus.EventListener {
    /**
     * Key passed to UserIdProvider.getServers to read the server configuration.
     */
    private String configKey;
    private ServerList masterList;
    private ServerList availableList;
    /**
     * URLs marked failed since the last reset; describeState prints them.
     */
    private Set attemptedList;
    /**
     * URL of the chosen server as built by AppServerEntry.getUrl; null means getCurrentServerUrl
     * will pick again.
     */
    private String currentServer;

    public PresenceClient(String configKey) {
        this.configKey = configKey;
        this.masterList = new ServerList();
        this.availableList = new ServerList();
        this.attemptedList = new HashSet();
        // Loads the configuration before subscribing; when nothing is configured both lists stay
        // empty.
        this.refreshServers();
        // Receives the Boolean that ConnectivityMonitor posts, through onEvent.
        EventBus.register(this, Boolean.class, "network_availability_state");
    }

    private void handleNetworkChange(boolean available) {
        if (available) {
            Logger.info(this, "Presence Service", "networkConnectivityChanged: network available, reloading master list");
            this.resetAvailableList();
        }
    }

    private synchronized void resetAvailableList() {
        // The available list is replaced by a fresh copy of the master list with its own entry
        // objects, so removals from it never touch the master list.
        this.availableList.clearServers();
        this.availableList = new ServerList(this.masterList);
        this.attemptedList.clear();
    }

    private synchronized boolean selectNextServer() {
        // Returns false and leaves currentServer as it is once every available entry has been
        // removed; only resetAvailableList refills the list.
        AppServerEntry entry = this.availableList.pickServer();
        if (entry != null) {
            this.currentServer = entry.getUrl();
            Logger.info(this, "Presence Service", "setNextAvailableServer: new server: " + entry);
        }
        return entry != null;
    }

    private ServerList loadServersFromConfig() {
        List list = UserIdProvider.getServers(this.configKey);
        if (list != null) {
            ServerList servers = new ServerList();
            Iterator iterator = list.iterator();
            while (iterator.hasNext()) {
                // Each GDAppServer is copied into a new AppServerEntry; addServer skips null
                // elements, and a list that ends up empty is reported as null.
                servers.addServer((GDAppServer)iterator.next());
            }
            if (!servers.isEmpty()) {
                Logger.info(this, "Presence Service", "getServersFromConfiguration(): " + servers.toString());
                return servers;
            }
        }
        return null;
    }

    private String describeState() {
        return "\n  Master List: " + this.masterList + "\n  Available List: " + this.availableList + "\n  Attempted List: " + this.attemptedList + "\n";
    }

    public void reset() {
        this.resetAvailableList();
        this.currentServer = null;
    }

    public void onNetworkAvailabilityChanged(Boolean available) {
        this.handleNetworkChange(available.booleanValue());
    }

    @Override
    public void onEvent(Object object) {
        this.onNetworkAvailabilityChanged((Boolean) object);
    }

    /**
     * Returns null when nothing can be picked, and keeps doing so until the list is reset or
     * refreshed.
     */
    public String getCurrentServerUrl() {
        if (this.currentServer == null) {
            this.selectNextServer();
        }
        return this.currentServer;
    }

    public synchronized void markCurrentFailed() {
        if (this.currentServer != null) {
            this.availableList.removeServersMatching(this.currentServer);
            this.attemptedList.add(this.currentServer);
            Logger.info(this, "Presence Service", "Marking current URL as failed: " + this.currentServer);
            this.currentServer = null;
        }
    }

    public boolean hasServers() {
        return !this.masterList.isEmpty();
    }

    public boolean refreshServers() {
        boolean changed = false;
        ServerList configuredList = this.loadServersFromConfig();
        if (configuredList != null && !configuredList.isEmpty()) {
            // ServerList equality compares priority groups and entry order, so the same servers in
            // a different order within one priority count as a change and reset the failover
            // state.
            if (!this.masterList.equals(configuredList)) {
                Logger.info(this, "setServers: new server list: " + configuredList);
                this.masterList = configuredList;
                this.resetAvailableList();
                this.currentServer = null;
                changed = true;
            }
        } else {
            Logger.info(this, "Presence Service", "setServers: No servers configured.");
        }

        return changed;
    }

    @Override
    public String toString() {
        return this.getClass().getSimpleName() + "[" + this.describeState() + "]";
    }
}
