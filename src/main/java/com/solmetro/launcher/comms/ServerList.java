/*
 * Keeps server entries grouped by priority in a sorted map, so the lowest priority value is always
 * the first key, and picks at random within that group. PresenceClient builds one list from
 * configuration, copies it for failover, and shrinks the copy with removeServersMatching; a
 * removal deletes any group it empties, which keeps pickServer's first group non-empty. Copies
 * hold new AppServerEntry objects and new lists, so changing a copy leaves its source as it was.
 */
package com.solmetro.launcher.comms;

import android.text.TextUtils;

import com.solmetro.gd.GDAppServer;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.SortedMap;
import java.util.TreeMap;

public class ServerList {
    /**
     * Shared by every list; used only to choose an index in pickServer.
     */
    private static SecureRandom random = new SecureRandom();
    /**
     * Maps an Integer priority to an ArrayList of AppServerEntry; an entry added twice sits in its
     * group twice and is picked twice as often.
     */
    private SortedMap servers;

    public ServerList() {
        this.servers = new TreeMap();
    }

    public ServerList(ServerList serverList) {
        this();
        // Walks the source in ascending priority and keeps the order within each group, so the
        // copy equals the source.
        Iterator priorityIter = serverList.servers.keySet().iterator();
        while (priorityIter.hasNext()) {
            Iterator entryIter = ((ArrayList) serverList.servers.get(priorityIter.next())).iterator();
            while (entryIter.hasNext()) {
                this.addEntry(new AppServerEntry((AppServerEntry) entryIter.next()));
            }
        }
    }

    /**
     * A priority's list is created only when its first entry arrives, so adding never stores an
     * empty group.
     */
    private void insertEntry(AppServerEntry entry) {
        ArrayList serverByPriority = (ArrayList)this.servers.get(entry.priority);
        if (serverByPriority == null) {
            serverByPriority = new ArrayList();
            this.servers.put(entry.priority, serverByPriority);
        }
        serverByPriority.add(entry);
    }

    public synchronized void addServer(GDAppServer server) {
        if (server != null) {
            // Only server, port and priority are copied from the GDAppServer.
            this.insertEntry(new AppServerEntry(server.server, server.port, server.priority));
        }
    }

    public synchronized void addEntry(AppServerEntry entry) {
        if (entry != null) {
            this.insertEntry(entry);
        }
    }

    public synchronized boolean isEmpty() {
        return this.servers.isEmpty();
    }

    public synchronized boolean removeServersMatching(String serverToMatch) {
        boolean success = false;
        // Null or empty text matches nothing and returns false.
        if (!TextUtils.isEmpty(serverToMatch) && !this.isEmpty()) {
            Iterator priorityIter = this.servers.keySet().iterator();
            while (priorityIter.hasNext()){
                Integer priority = (Integer) priorityIter.next();
                ArrayList serverList = (ArrayList) this.servers.get(priority);
                // Walks each group from its end, comparing every entry's built URL with the text.
                int i = serverList.size() -1;
                while (i >= 0){
                    final AppServerEntry current = (AppServerEntry) serverList.get(i);
                    if (current != null && serverToMatch.equals(current.getUrl())) {
                        serverList.remove(current);
                        success = true;
                    }
                    --i;
                }
                // Dropping an emptied group keeps isEmpty accurate and keeps pickServer away from
                // a group of size zero.
                if (serverList.isEmpty()) {
                    priorityIter.remove();
                }
            }

        }

        return success;
    }

    public synchronized void clearServers() {
        this.servers.clear();
    }

    // Picks a random entry among those with the lowest priority value
    public synchronized AppServerEntry pickServer() {
        AppServerEntry serverEntry;
        if (!this.isEmpty()){
            Integer lowPriority = (Integer) this.servers.firstKey();
            ArrayList serverByPriority = (ArrayList) this.servers.get(lowPriority);

            // nextInt can be negative, so abs folds the remainder back: nextInt -7 with 3 entries
            // gives -7 % 3 = -1 and index 1. The remainder's magnitude stays below the size, so
            // the index is in range.
            int ix = Math.abs(random.nextInt() % serverByPriority.size());
            serverEntry = (AppServerEntry) serverByPriority.get(ix);
        } else {
            serverEntry = null;
        }
        return serverEntry;
    }

    @Override
    public boolean equals(Object o) {
        // Equal when both maps hold the same priorities and their lists match entry by entry, in
        // the same order.
        return o instanceof ServerList && this.servers.equals(((ServerList) o).servers);
    }

    @Override
    public String toString() {
        String entriesList;
        if (this.isEmpty()){
            entriesList = "ServerList is empty!";
        } else {
            final StringBuilder listBuilder = new StringBuilder();

            Iterator keyIter = this.servers.keySet().iterator();
            while (keyIter.hasNext()){
                Integer key = (Integer) keyIter.next();
                ArrayList serverList = (ArrayList) this.servers.get(key);

                Iterator listIter = serverList.iterator();
                while (listIter.hasNext()){
                    AppServerEntry entry = (AppServerEntry) listIter.next();
                    if(entry != null){
                        listBuilder.append(entry);
                        listBuilder.append(", ");
                    }
                }
            }

            // Deletes the comma of the last separator, so "A, B, " becomes "A, B " and keeps the
            // trailing space.
            final int length = listBuilder.length();
            int lastPairIndex = listBuilder.lastIndexOf(", ");

            if( (length - ", ".length()) == lastPairIndex){
                listBuilder.delete(length - ", ".length(), length - ", ".length()+1);
            }
            entriesList = listBuilder.toString();
        }
        return entriesList;
    }

}
