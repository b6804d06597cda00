/*
 * Checks the order of PushChannel listener callbacks over one lifecycle. A connect before the
 * runtime is authorized reports error 0. A connect after it opens and hands over a token, and a
 * message the runtime pushes for that token is delivered. Disconnect then reports a close with the
 * same token. The listener records each callback as a string, so the whole sequence is checked in
 * one equality.
 */
package com.solmetro.gd.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.solmetro.gd.runtime.GDRuntime;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PushChannelTest {
    final List<String> heard = new ArrayList<String>();
    String token;

    final PushChannelListener listener = new PushChannelListener() {
        public void onChannelOpen(String t) { token = t; heard.add("open"); }
        public void onChannelMessage(String m) { heard.add("message " + m); }
        public void onChannelError(int code) { heard.add("error " + code); }
        // Records only whether the closing token equals the one from open, so the expected text
        // never depends on the token's value.
        public void onChannelClose(String t) { heard.add("close " + t.equals(token)); }
        public void onChannelPingFail(int code) { heard.add("ping " + code); }
    };

    @Test
    public void channelOpensCarriesPushedMessagesAndCloses() {
        GDRuntime.getInstance().reset();
        PushChannel early = new PushChannel();
        early.setListener(listener);
        early.connect();
        GDRuntime.getInstance().authorize();
        PushChannel channel = new PushChannel();
        channel.setListener(listener);
        channel.connect();
        // Callbacks are posted to the main looper; idling delivers them before the push and before
        // the final check.
        shadowOf(Looper.getMainLooper()).idle();
        // pushMessage returns true here, showing the runtime matched the token of the open
        // channel.
        assertTrue(GDRuntime.getInstance().pushMessage(token, "{\"presence\":1}"));
        channel.disconnect();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[error 0, open, message {\"presence\":1}, close true]", heard.toString());
    }
}
