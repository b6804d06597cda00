/*
 * Holds one process-wide HashMap from String identifiers to IccConnection objects. getInstance
 * creates it on first use while holding the class lock.
 */
package com.solmetro.gt.ndkproxy.icc;

import com.solmetro.gt.ndkproxy.util.GTLog;

import java.util.HashMap;
import java.util.Iterator;

/**
 * Singleton registry of ICC connections. Removing a connection also drops every other key mapped to it.
 */
final class IccConnectionRegistry extends HashMap {

    private static IccConnectionRegistry instance;

    static synchronized IccConnectionRegistry getInstance() {
        if (instance == null) {
            instance = new IccConnectionRegistry();
        }
        return instance;
    }

    private IccConnectionRegistry() {
        super(4);
        GTLog.log(16, "IccConnectionRegistrar::", "IccConnectionRegistrar()\n");
    }
    @Override
    public final Object remove(Object key) {
        return removeConnection(key);
    }

    /**
     * Removes the key, then walks the key set and drops every key whose value is the same object
     * (==). It uses Iterator.remove so the walk does not hit a ConcurrentModificationException.
     * Example: "a" and "b" both map to c; remove("a") returns c and leaves neither key. Keys must
     * be Strings or the cast fails.
     */
    private IccConnection removeConnection(Object identifier) {
        IccConnection connection = (IccConnection)super.remove(identifier);
        if (connection != null) {
            Iterator iterator = keySet().iterator();
            while (iterator.hasNext()) {
                String key = (String) iterator.next();
                if (get(key) == connection) {
                    iterator.remove();
                }
            }
        }
        return connection;
    }
}
