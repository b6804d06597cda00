/*
 * Keeps IccSession objects in a lazily created process-wide singleton, keyed by string id.
 * register refuses an id that is already present by throwing DuplicateSessionException instead of
 * replacing the session. getSession and removeSession return null for unknown ids.
 */
package com.solmetro.gt.ndkproxy.icc;

import com.solmetro.gt.ndkproxy.util.GTLog;

import java.util.HashMap;

final class SessionRegistrar {

    public final class DuplicateSessionException extends Exception {
    }

    private static SessionRegistrar instance;

    /**
     * Synchronized so that concurrent first calls create just one instance.
     */
    static synchronized SessionRegistrar getInstance() {
        if (instance == null) {
            instance = new SessionRegistrar();
        }
        return instance;
    }

    private HashMap<String, IccSession> sessions = new HashMap<String, IccSession>(4);

    protected SessionRegistrar() {
        GTLog.write(16, "IccSessionRegistrar::", "IccSessionRegistrar()\n");
    }

    public final void register(String requestId, IccSession session) throws DuplicateSessionException {
        if (sessions.containsKey(requestId)) {
            throw new DuplicateSessionException();
        }
        sessions.put(requestId, session);
    }

    public final IccSession getSession(String id) {
        return sessions.get(id);
    }

    public final IccSession removeSession(String id) {
        return sessions.remove(id);
    }

}
