/*
 * Tracks which contact ids listeners want presence for and fans out server presence updates to
 * them through a Handler. subscribe records a listener's id set, links it to a shared
 * PresenceEntry per lowercased id, and may return cached presence at once. updatePresence applies
 * a JSON update to the entry for its id and posts a NotifyTask to each subscriber whose listener
 * still exists. Listeners are held weakly, both as WeakHashMap keys and inside records. New or
 * changed subscriptions set a dirty flag, and getSubscribedIds then rebuilds the index before
 * returning the tracked ids.
 */
package com.solmetro.launcher.presence;

import android.os.Handler;

import java.lang.ref.WeakReference;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import com.solmetro.launcher.utils.Logger;

import org.json.JSONObject;

public class PresenceService
{

    private static PresenceService instance = null;

    /**
     * Creates the single instance when the class is initialized.
     */
    static
    {
        instance = new PresenceService();
    }

    /**
     * The no-argument Handler binds to the Looper of the thread that initializes this class, and
     * every listener callback runs on that Looper.
     */
    private final Handler handler = new Handler();

    /**
     * Maps each listener to its SubscriptionRecord; weak keys let a listener be collected without
     * calling unsubscribe, and its mapping then drops out.
     */
    private final Map subscriptions = new WeakHashMap();

    /**
     * Lowercased ids that rebuildIndex will not create entries for; whenever one of a record's ids
     * yields presence, the record's other ids are added here.
     */
    private final Set unknownIds = new HashSet();

    /**
     * Maps each lowercased id to its PresenceEntry; several ids share one entry when subscribe
     * creates it for a whole record at once.
     */
    private final Map entriesById = new HashMap();

    /**
     * Raised when subscribe stores a new or changed record; cleared when getSubscribedIds starts a
     * rebuild.
     */
    private final AtomicBoolean dirty = new AtomicBoolean(false);

    /**
     * State for one tracked id: the latest PresenceInfo, null until the first update, and the
     * records to notify.
     */
    private static class PresenceEntry
    {
        public final Set subscribers = new HashSet();

        public PresenceInfo presence;

        PresenceEntry()
        {
        }
    }

    /**
     * One listener's requested ids, kept as given for change detection and lowercased for lookups,
     * with the listener held through a weak reference.
     */
    private static class SubscriptionRecord
    {
        private final Set ids;

        private final Set lowerCaseIds;

        private final WeakReference listenerRef;

        SubscriptionRecord( Collection collectionOfIds, SubscriptionListener listener )
        {
            listenerRef = new WeakReference( listener );
            ids = new HashSet( collectionOfIds );

            // Lowercasing can merge ids that differ only in case, so this set can be smaller than
            // ids.
            lowerCaseIds = new HashSet( collectionOfIds.size() );
            for ( String id : (Collection<String>) collectionOfIds )
            {
                lowerCaseIds.add( id.toLowerCase() );
            }
        }

        Set getIds()
        {
            return ids;
        }

        Set getLowerCaseIds()
        {
            return lowerCaseIds;
        }

        /**
         * Returns null once the listener has been garbage collected.
         */
        SubscriptionListener getListener()
        {
            return (SubscriptionListener) listenerRef.get();
        }
    }

    private PresenceService()
    {
    }

    public static PresenceService getInstance()
    {
        return instance;
    }

    /**
     * Runs on the handler's thread through NotifyTask; any Throwable from the listener is logged
     * and swallowed, so it does not propagate out of the Handler.
     */
    void notifySubscriber( SubscriptionListener listener, PresenceInfo presence )
    {
        try
        {
            listener.onSubscriptionResult( presence );
        } catch ( Throwable t )
        {
            Logger.warn( this, "Presence Service",
                    "updateSubscriber: error in notifySubscriber call: " + t );
        }
    }

    /**
     * Delivery is deferred to the handler's thread instead of calling the listener while the
     * service lock is held.
     */
    private void postNotification( SubscriptionListener listener, PresenceInfo presence )
    {
        handler.post( new NotifyTask( this, listener, presence ) );
    }

    /**
     * Re-links every record to the entries for its lowercased ids and creates entries for ids that
     * are neither tracked nor in unknownIds, then prunes as described below.
     */
    private synchronized void rebuildIndex()
    {
        Iterator iter = subscriptions.values().iterator();
        while ( iter.hasNext() )
        {
            SubscriptionRecord record = (SubscriptionRecord) iter.next();
            Set recordIds = record.getLowerCaseIds();
            Iterator recordIter = recordIds.iterator();
            while ( recordIter.hasNext() )
            {
                String id = (String) recordIter.next();

                PresenceEntry entry = (PresenceEntry) entriesById.get( id );
                // An existing entry gains the record; subscribers is a set, so adding the same
                // record twice leaves one copy.
                if ( entriesById.containsKey( id ) )
                {
                    entry.subscribers.add( record );
                } else if ( !unknownIds.contains( id ) )
                {
                    entry = new PresenceEntry();
                    entry.subscribers.add( record );
                    entriesById.put( id, entry );
                }
            }
        }

        /*
         * Keep the number of tracked ids bounded: beyond 60 entries, drop entries that no
         * longer have any subscribers.
         */
        int excess = entriesById.size() - 60;
        // Example: with 63 entries excess is 3, and iteration stops after removing the first three
        // entries without subscribers in hash order, or at the end if there are fewer.
        if ( excess > 0 )
        {
            Iterator entryIter = entriesById.entrySet().iterator();
            while ( entryIter.hasNext() && excess > 0 )
            {
                Map.Entry pair = (Map.Entry) entryIter.next();
                PresenceEntry entry = (PresenceEntry) pair.getValue();
                if ( entry.subscribers.isEmpty() )
                {
                    entryIter.remove();
                    excess--;
                }
            }
        }
    }

    /**
     * Keeps the old record when the requested ids are equal to its ids, otherwise replaces it.
     * Then it walks the lowercased ids in set order and stops at the first one that has an entry:
     * the record joins that entry and the entry's presence, possibly null, is returned. If no id
     * has an entry, one new entry is shared by all of them and null is returned.
     */
    public synchronized PresenceInfo subscribe( Collection collectionOfIds,
            SubscriptionListener listener )
    {
        SubscriptionRecord record = (SubscriptionRecord) subscriptions.get( listener );
        // The comparison uses the ids as given, so a change only in letter case still counts as a
        // new subscription.
        if ( record == null || !( record.getIds().equals( new HashSet( collectionOfIds ) ) ) )
        {
            // Detaches the old record from its entries before the new one is stored, so the old
            // record is not notified.
            unsubscribe( listener );
            record = new SubscriptionRecord( collectionOfIds, listener );
            subscriptions.put( listener, record );
            dirty.set( true );
        }

        PresenceInfo presence = null;
        Set recordIds = record.getLowerCaseIds();
        Iterator iter = recordIds.iterator();
        while ( iter.hasNext() )
        {
            String id = (String) iter.next();
            PresenceEntry entry = (PresenceEntry) entriesById.get( id );
            if ( entry == null )
            {
                continue;
            } else
            {
                entry.subscribers.add( record );
                if ( entry.presence != null )
                {
                    presence = entry.presence;
                    // The record's other ids go into unknownIds so rebuildIndex will not create
                    // entries for them; the id that supplied presence is taken back out.
                    unknownIds.addAll( record.getLowerCaseIds() );
                    unknownIds.remove( id );
                }
                return presence;
            }
        }

        PresenceEntry entry = new PresenceEntry();
        entry.subscribers.add( record );
        iter = recordIds.iterator();
        while ( iter.hasNext() )
        {
            String id = (String) iter.next();
            entriesById.put( id, entry );
        }

        return presence;
    }

    /**
     * Removes the listener's record and detaches it from each entry reached through its ids; the
     * entries stay until rebuildIndex prunes empty ones past the size limit.
     */
    public synchronized void unsubscribe( SubscriptionListener listener )
    {
        SubscriptionRecord record = (SubscriptionRecord) subscriptions.remove( listener );
        if ( record != null )
        {
            Set recordIds = record.getLowerCaseIds();
            Iterator iter = recordIds.iterator();
            while ( iter.hasNext() )
            {
                String id = (String) iter.next();

                PresenceEntry entry = (PresenceEntry) entriesById.get( id );
                if ( entry != null )
                {
                    entry.subscribers.remove( record );
                    continue;
                }
            }
        }
    }

    /**
     * Applies one JSON update to the entry for its lowercased id and notifies the entry's
     * subscribers if applyJson reports a change. An update with no id is ignored, and one for an
     * id without an entry is logged and dropped.
     */
    public synchronized void updatePresence( JSONObject userPresence )
    {
        String id = userPresence.optString( "id", null );
        if ( id == null )
            return;
        id = id.toLowerCase();

        PresenceEntry entry = (PresenceEntry) entriesById.get( id );
        if ( entry == null )
        {
            Logger.info( this, "Presence Service",
                    "updateSubscribersWithNewPresenceInfo: no record, ignoring" );

            return;
        }

        PresenceInfo presence = entry.presence;
        // The first update for a tracked id creates the PresenceInfo that later callers of
        // subscribe get back.
        if ( presence == null )
        {
            presence = new PresenceInfo();
            entry.presence = presence;
        }

        if ( presence.applyJson( userPresence ) )
        {

            Iterator iter = entry.subscribers.iterator();
            while ( iter.hasNext() )
            {
                SubscriptionRecord record = (SubscriptionRecord) iter.next();

                SubscriptionListener listener = record.getListener();
                // Records whose listener has been collected are removed from the entry here.
                if ( listener == null )
                {
                    iter.remove();
                    continue;
                }

                unknownIds.addAll( record.getLowerCaseIds() );
                unknownIds.remove( id );
                postNotification( listener, presence );
            }
        }
    }

    public boolean isDirty()
    {
        return dirty.get();
    }

    public boolean hasNoSubscribers()
    {
        return subscriptions.isEmpty();
    }

    /**
     * compareAndSet lets just one caller rebuild each time the flag is raised; the returned key
     * set is a live view of entriesById, not a copy.
     */
    public Collection getSubscribedIds()
    {
        if ( dirty.compareAndSet( true, false ) )
        {
            rebuildIndex();
        }

        return entriesById.keySet();
    }
}
