/*
 * Bridges GDRuntime push callbacks to a PushChannelListener. connect registers this object with
 * the runtime, onOpen and onClose keep the token that disconnect needs, and each event is reposted
 * to the main looper so that the listener runs on the main thread. The listener has to be set
 * before events arrive, since each posted runnable calls it without a null check.
 */
package com.solmetro.gd.push;

import android.os.Handler;
import android.os.Looper;

import com.solmetro.gd.runtime.GDRuntime;

/**
 * A push channel through the GD runtime: an application server sends messages to its token.
 */
public class PushChannel implements GDRuntime.PushReceiver {

    private final Handler main = new Handler(Looper.getMainLooper());
    private PushChannelListener listener;
    /**
     * Set by onOpen and cleared by onClose; disconnect does nothing while it is null.
     */
    private String token;

    public void setListener(PushChannelListener listener) {
        this.listener = listener;
    }

    public void connect() {
        GDRuntime.getInstance().openPushChannel(this);
    }

    public void disconnect() {
        // Before onOpen or after onClose there is no token, so nothing is closed.
        if (token != null) {
            GDRuntime.getInstance().closePushChannel(token);
        }
    }

    @Override
    public void onOpen(final String token) {
        // Stored on the thread the runtime calls from, before the listener hears of it on the main
        // thread.
        this.token = token;
        main.post(new Runnable() {
            public void run() {
                listener.onChannelOpen(token);
            }
        });
    }

    @Override
    public void onMessage(final String message) {
        main.post(new Runnable() {
            public void run() {
                listener.onChannelMessage(message);
            }
        });
    }

    @Override
    public void onClose(final String token) {
        // Cleared before the post, so a later disconnect does nothing; the listener still gets the
        // closed token through the final parameter.
        this.token = null;
        main.post(new Runnable() {
            public void run() {
                listener.onChannelClose(token);
            }
        });
    }

    @Override
    public void onError(final int code) {
        main.post(new Runnable() {
            public void run() {
                listener.onChannelError(code);
            }
        });
    }
}
