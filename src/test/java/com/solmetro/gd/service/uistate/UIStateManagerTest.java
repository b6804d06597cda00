/*
 * Tests the UI state stack: which views are shown, requested or refused, and how closing changes
 * the current view. Each test gets a new UIStateManager with the runtime's ServiceStateManager and
 * a Recorder registered as listeners. The Recorder collects the obj of each message it handles on
 * the main looper, so after idle() the test sees, in order, what the UI was told. freshUiState is
 * public and static so other tests can set up the same state.
 */
package com.solmetro.gd.service.uistate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.solmetro.gd.service.ServiceStateManager;
import com.solmetro.gd.utils.ComponentHolder;
import com.solmetro.gd.utils.ComponentHolder.ScreenType;
import com.solmetro.gd.utils.ReflectionUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class UIStateManagerTest {
    /** What a UI handler registered with the UI state receives. */
    public static final class Recorder extends Handler {
        public final List<Object> got = new ArrayList<>();

        public Recorder() {
            // Bound to the main looper, so messages reach got only when a test idles it.
            super(Looper.getMainLooper());
        }

        @Override
        public void handleMessage(Message msg) {
            if (msg.obj != null) {
                got.add(msg.obj);
            }
        }
    }

    private UIStateManager ui;
    private Recorder recorder;

    /** A fresh UI state with the runtime's handler and a UI handler registered. */
    public static UIStateManager freshUiState(Handler uiHandler) throws Exception {
        // Nulling the singleton field makes getInstance build a new manager, with no stack or
        // listeners from earlier tests.
        ReflectionUtils.setField(UIStateManager.class, null, "instance", null);
        UIStateManager ui = UIStateManager.getInstance();
        ui.addListener(ServiceStateManager.getInstance());
        ui.addListener(uiHandler);
        return ui;
    }

    @Before
    public void setUp() throws Exception {
        recorder = new Recorder();
        ui = freshUiState(recorder);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void viewsAreShownRequestedAndClosedThroughTheStack() {
        // After showView, the view is current at once, and the recorder gets the same object as
        // its first message after the looper runs.
        ComponentHolder.ComponentState welcome = new ComponentHolder.ComponentState(ScreenType.UI_SCREEN_WELCOME, 5);
        assertTrue(ui.showView(welcome));
        idle();
        assertSame(welcome, ui.currentView());
        assertEquals(1, recorder.got.size());
        assertSame(welcome, recorder.got.get(0));

        // a more important view replaces it; a less important one is refused
        ComponentHolder.DisclaimerInstruction disclaimer = new ComponentHolder.DisclaimerInstruction(3, 7L);
        assertTrue(ui.showView(disclaimer));
        assertFalse(ui.showView(new ComponentHolder.ComponentState(ScreenType.UI_SCREEN_LEARN_MORE, 8)));
        idle();
        assertSame(disclaimer, ui.currentView());
        assertSame(disclaimer, recorder.got.get(1));

        // A conditional request is refused with false and accepted with true. A count of 4 after
        // idling means two entries after the disclaimer, matching the two accepted calls.
        assertFalse(ui.requestView(new ComponentHolder.ConditionalRequest(ScreenType.UI_SCREEN_WELCOME, false)));
        assertTrue(ui.requestView(new ComponentHolder.ConditionalRequest(ScreenType.UI_SCREEN_WELCOME, true)));
        assertTrue(ui.requestViewIfAllowed(new ComponentHolder.TopViewRequest(ScreenType.UI_SCREEN_DISCLAIMER)));
        idle();
        assertEquals(4, recorder.got.size());

        // closing another screen leaves the stack; closing the top one empties it and the UI is told
        ui.closeView(new ComponentHolder.CloseRequest(ScreenType.UI_SCREEN_WELCOME));
        assertSame(disclaimer, ui.currentView());
        ui.closeView(new ComponentHolder.CloseRequest(ScreenType.UI_SCREEN_DISCLAIMER));
        idle();
        assertEquals(null, ui.currentView());
        // Closing the top view empties the stack, and the last message the UI received is the
        // close request for the disclaimer screen.
        Object last = recorder.got.get(recorder.got.size() - 1);
        assertEquals(ScreenType.UI_SCREEN_DISCLAIMER, ((ComponentHolder.CloseRequest) last).screen);
    }

    @Test
    public void pkcsPasswordViewStaysWhenAMoreImportantViewComes() {
        ComponentHolder.ComponentState pkcs = new ComponentHolder.ComponentState(ScreenType.UI_SCREEN_SMIME_PKCS12_PASSWORD, 6);
        assertTrue(ui.showView(pkcs));
        // The block state is accepted over the PKCS password view, yet after reopenCurrentView the
        // PKCS state is current again.
        assertTrue(ui.showView(new ComponentHolder.ComponentState(ScreenType.UI_SCREEN_BLOCK, 2)));
        ui.reopenCurrentView();
        idle();
        assertSame(pkcs, ui.currentView());
    }
}
