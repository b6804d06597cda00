/*
 * Covers the floating launcher button that LauncherButton puts into HostActivity, the only class
 * in its Inclusive targeting list. A single test follows one button through authorization, the
 * first-run coach mark, its default corner, a drag and drop, the position carried to a second
 * screen, hiding while locked, and a tap opening the launchpad. Between steps, settle runs the
 * main looper a second ahead, so posted and delayed tasks finish before each check. The dragged
 * position is checked both as margins and as the fraction LauncherConfig saves.
 */
package com.solmetro.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.PointF;
import android.os.Looper;
import android.os.SystemClock;
import android.view.DragEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.solmetro.launcher.config.LauncherConfig;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class LauncherButtonTest {
    /**
     * An empty activity that exists only to be named in the targeting list.
     */
    public static class HostActivity extends Activity {
    }

    @Before
    public void setUp() throws Exception {
        // Resetting first clears the coach-mark record, so the mark shows again for this test.
        LauncherTestSupport.resetLauncher();
        LauncherButton.initForApplication(RuntimeEnvironment.getApplication(),
                Collections.singletonList(HostActivity.class), LauncherButton.ActivitiesTargetingMethod.Inclusive);
    }

    private static void settle() {
        // idleFor moves the looper clock forward one second, running tasks posted with a delay as
        // well as those due now.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /**
     * Down time and event time are the same instant, and no meta keys are set.
     */
    private static MotionEvent touch(int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        return MotionEvent.obtain(now, now, action, x, y, 0);
    }

    private static ViewGroup.MarginLayoutParams margins(View v) {
        return (ViewGroup.MarginLayoutParams) v.getLayoutParams();
    }

    @Test
    public void buttonFollowsAuthorizationShowsCoachMarkOnceKeepsDraggedPositionAndOpensLaunchpad() throws Exception {
        HostActivity activity = Robolectric.buildActivity(HostActivity.class).setup().get();
        settle();
        // Before authorization no button is added at all.
        assertNull(activity.findViewById(R.id.launchpad_button));

        HostingApp.getInstance().setAuthorized(true);
        settle();
        View button = activity.findViewById(R.id.launchpad_button);
        ViewGroup container = (ViewGroup) button.getParent();
        // first run: the coach mark covers the screen and the button waits behind it
        assertEquals(View.INVISIBLE, button.getVisibility());
        // The coach mark is the container's last child; clicking its first child dismisses it.
        ViewGroup coachMark = (ViewGroup) container.getChildAt(container.getChildCount() - 1);
        coachMark.getChildAt(0).performClick();
        settle();
        assertEquals(View.VISIBLE, button.getVisibility());
        assertFalse(CoachMarks.shouldShow(1));
        // starts at the bottom right corner
        int inset = activity.getResources().getDimensionPixelSize(R.dimen.launcher_button_padding);
        int size = activity.getResources().getDimensionPixelSize(R.dimen.launcher_button_size);
        // The default margins put the button one inset from the right and bottom edges: a
        // 480-pixel-wide container, a 56-pixel button and a 16-pixel inset give a left margin of
        // 408.
        assertEquals(container.getWidth() - size - inset, margins(button).leftMargin);
        assertEquals(container.getHeight() - size - inset, margins(button).topMargin);

        // drag and drop at (200, 300): the button's centre lands there
        View.OnTouchListener handler = shadowOf(button).getOnTouchListener();
        // Reads the touch handler's private dragToken so the drop below can carry it as the
        // event's local state, the object a drag started from the down event would carry.
        Field token = handler.getClass().getDeclaredField("dragToken");
        token.setAccessible(true);
        // The same handler also serves as the container's drag listener, hence the cast on the
        // next line.
        handler.onTouch(button, touch(MotionEvent.ACTION_DOWN, 5, 5));
        ((View.OnDragListener) handler).onDrag(container, DragEvent.obtain(DragEvent.ACTION_DROP, 200, 300, 0, 0, 0,
                token.get(handler), null, null, null, null, false));
        settle();
        // The button is centred on the drop point: a 56-pixel button dropped at x 200 gets a left
        // margin of 172.
        int left = 200 - button.getWidth() / 2, top = 300 - button.getHeight() / 2;
        assertEquals(left, margins(button).leftMargin);
        assertEquals(top, margins(button).topMargin);
        PointF saved = LauncherConfig.getPosition();
        // x is stored as a fraction of the travel range: (172 - 16) / (480 - 56 - 32) = 156 / 392,
        // about 0.398, for the sizes above.
        assertEquals((left - inset) / (float) (container.getWidth() - size - 2 * inset), saved.x, 0.001f);

        // another screen: same place, no coach mark
        ActivityController<HostActivity> second = Robolectric.buildActivity(HostActivity.class).setup();
        settle();
        View button2 = second.get().findViewById(R.id.launchpad_button);
        assertEquals(left, margins(button2).leftMargin);
        assertEquals(top, margins(button2).topMargin);
        assertEquals(View.VISIBLE, button2.getVisibility());

        // locked: the lock screen comes over the activity and the button stays hidden until authorized again
        HostingApp.getInstance().setAuthorized(false);
        // Pausing and resuming makes the button re-check authorization, leaving it hidden while
        // the container is locked.
        second.pause().resume();
        settle();
        assertEquals(View.INVISIBLE, button2.getVisibility());
        HostingApp.getInstance().setAuthorized(true);
        settle();
        assertEquals(View.VISIBLE, button2.getVisibility());

        // a tap opens the launchpad for a result
        shadowOf(button2).getOnTouchListener().onTouch(button2, touch(MotionEvent.ACTION_DOWN, 5, 5));
        shadowOf(button2).getOnTouchListener().onTouch(button2, touch(MotionEvent.ACTION_UP, 5, 5));
        ShadowActivity.IntentForResult started = shadowOf(second.get()).getNextStartedActivityForResult();
        assertEquals(LaunchPadActivity.class.getName(), started.intent.getComponent().getClassName());
        // The launchpad is started for result with request code 101.
        assertEquals(101, started.requestCode);
        // The tap starts exactly one activity.
        assertNull(shadowOf(second.get()).getNextStartedActivityForResult());
    }
}
