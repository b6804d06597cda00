package com.solmetro.gd.push;

/**
 * Receives the events of a <code>PushChannel</code>, on the main thread.
 */
public interface PushChannelListener {

    /** The channel is open; the token is what the application server sends messages to. */
    void onChannelOpen(String token);

    void onChannelMessage(String message);

    /** 0: push is not connected; 200-499 client errors; 500-599 server errors. */
    void onChannelError(int errorCode);

    void onChannelClose(String token);

    void onChannelPingFail(int errorCode);
}
