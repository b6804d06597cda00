package com.solmetro.gd.client;

import com.solmetro.gd.GDStateListener;
import com.solmetro.gd.runtime.GDRuntime;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Whether the container is authorized, and the library's own listeners of GD state changes.
 */
public final class AuthorizationState {

    private static final AuthorizationState INSTANCE = new AuthorizationState();

    private final CopyOnWriteArrayList<GDStateListener> listeners = new CopyOnWriteArrayList<GDStateListener>();

    public static AuthorizationState getInstance() {
        return INSTANCE;
    }

    public boolean isAuthorized() {
        return GDRuntime.getInstance().isAuthorized();
    }

    public void addListener(GDStateListener listener) {
        listeners.addIfAbsent(listener);
    }

    public void removeListener(GDStateListener listener) {
        listeners.remove(listener);
    }

    /** The listeners registered now; one may remove itself while being called. */
    public List<GDStateListener> getListeners() {
        return listeners;
    }

    private AuthorizationState() {
    }
}
