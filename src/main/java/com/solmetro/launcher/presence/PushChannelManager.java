/*
 * Owns at most one push channel and keeps it open while presence is active and push connectivity
 * is reported. setActive, called by PresenceHandler, records the wish to connect and the callback,
 * and the "push_connection_available" event supplies availability. The token of an open channel is
 * held in currentToken for SubscriptionManager's request headers. It is dropped, with a reconnect,
 * when the channel closes or the server rejects it. Channel events are forwarded to the
 * PresenceCallback.
 */
package com.solmetro.launcher.presence;

import com.solmetro.gd.push.PushChannel;
import com.solmetro.gd.push.PushChannelListener;
import com.solmetro.launcher.utils.EventBus;
import com.solmetro.launcher.utils.Logger;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

public class PushChannelManager implements PushChannelListener, EventBus.EventListener {

    /**
     * Replaced on every setActive call. The channel events call it, so they rely on setActive
     * having run first.
     */
    private PresenceCallback callback;
    /**
     * Starts false, so reconnect leaves the channel closed until the availability event arrives.
     */
    private boolean connectionAvailable = false;
    private AtomicBoolean wantConnected = new AtomicBoolean(false);

    /**
     * Token of the open channel, or null while none is open.
     */
    private AtomicReference currentToken = new AtomicReference();
    private AtomicReference channel = new AtomicReference();
    private static final PushChannelManager INSTANCE = new PushChannelManager();
    private static final AtomicReference lastToken = new AtomicReference();

    private PushChannelManager() {
        EventBus.register(this, Boolean.class, "push_connection_available");
    }

    public static PushChannelManager getInstance() {
        return INSTANCE;
    }

    private boolean isClientError(int errorCode) {
        return errorCode >= 200 && errorCode <= 499;
    }

    private boolean isServerError(int errorCode) {
        return errorCode >= 500 && errorCode <= 599;
    }

    /**
     * Only the call that installs a new channel sets the listener and connects, so repeated calls
     * while a channel exists do not open a second one.
     */
    private void connect() {
        Logger.info(this, "Presence Service", "connect: channel=" + channel.get());
        if (channel.compareAndSet(null, new PushChannel())) {
            ((PushChannel) channel.get()).setListener(this);
            ((PushChannel) channel.get()).connect();
            Logger.info(this, "Presence Service", "connect: channel connect requested.");
        }
    }

    private void disconnect() {
        // getAndSet lets exactly one caller take the channel, and the token is cleared with it.
        PushChannel c = (PushChannel) channel.getAndSet(null);
        if (c != null) {
            c.disconnect();
            currentToken.set(null);
        }
        Logger.info(this, "Presence Service", "disconnect: channel disconnected.");
    }

    private void reconnect() {
        Logger.info(this, "Presence Service", "reconnect");
        currentToken.set(null);
        disconnect();
        if (connectionAvailable) {
            connect();
        }
    }

    /**
     * A change to unavailable does not disconnect an open channel; only a change to available with
     * wantConnected set connects.
     */
    public void onConnectionAvailableChanged(Boolean connectionAvailable) {
        Logger.info(this, "Presence Service", "notifyObserver(" + connectionAvailable + ")");
        this.connectionAvailable = connectionAvailable;

        if (this.connectionAvailable && wantConnected.get()) {
            connect();
        }
    }

    public void onEvent(Object data) {
        onConnectionAvailableChanged((Boolean) data);
    }

    void invalidateToken(String token) {
        // Only the current token triggers a reconnect. A token from an older request is ignored,
        // so a channel opened since then is kept.
        if (currentToken.compareAndSet(token, null)) {
            Logger.info(this, "Presence Service", "invalidateToken: reconnect channel");
            reconnect();
        }
    }

    /**
     * Only a real change of wantConnected connects or disconnects, and connect here does not check
     * connectionAvailable.
     */
    void setActive(boolean active, PresenceCallback callback) {
        this.callback = callback;
        if (active) {
            if (wantConnected.compareAndSet(false, true)) {
                connect();
            }
        } else {
            if (wantConnected.compareAndSet(true, false)) {
                disconnect();
            }
        }
    }

    String getCurrentToken() {
        return (String) currentToken.get();
    }

    public void onChannelClose(String oldToken) {
        Logger.info(this, "Presence Service", "onChannelClose");
        // A close for the current token reopens the channel; a close for any other token is only
        // reported through onTokenChange.
        if (currentToken.compareAndSet(oldToken, null)) {
            reconnect();
        } else {
            Logger.info(this, "Presence Service", "onChannelClose: wrong token, ignoring");
            callback.onTokenChange(oldToken);
        }
    }

    public void onChannelError(int errorCode) {
        String errorString;
        // 0 and the two ranges only choose the log text: 404 logs "Internal error." and 503 logs
        // "Internal server error." Every code reaches the callback.
        switch (errorCode) {
            case 0:
                errorString = "Push is not currently connected.";
                break;
            default:
                errorString = (this.isClientError(errorCode) ? "Internal error." : (this.isServerError(errorCode) ? "Internal server error." : "Unknown error."));
        }
        Logger.error(this, "Presence Service", "onChannelError error #" + errorCode + ": " + errorString);
        callback.onError(errorCode);
    }

    public void onChannelMessage(String msg) {
        Logger.info(this, "Presence Service", "onChannelMessage(): " + msg);
        callback.onMessage(msg);
    }

    public void onChannelOpen(String token) {
        Logger.info(this, "Presence Service", "onChannelOpen");
        // Stored before notifying, so both the callback and later requests see the new token.
        currentToken.set(token);
        callback.onTokenChange((String) currentToken.get());
    }


    public void onChannelPingFail(int errorCode) {
        Logger.info(this, "Presence Service", "onChannelPingFail error #" + errorCode);
        callback.onPingFail(errorCode);
    }
}
