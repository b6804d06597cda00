/*
 * Robolectric tests with native graphics that render GD views in a GDInternalActivity, check their
 * state and save screenshots through Screens.save. setUp builds a fresh activity and initialises
 * the UiManager singleton with it before each test, because WelcomeView is built with that
 * manager. show sets a view as the content, idles the main looper so layout and posted work run,
 * and returns the decor view for the screenshot. The tests cover the welcome branding, the waiting
 * dialog, two chained access-key boxes with their listener callbacks, and a scroll view that
 * ignores drags.
 */
package com.solmetro.gd.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.solmetro.gd.R;
import com.solmetro.gd.Screens;
import com.solmetro.gd.client.GDClient;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GDViewsTest {
    private Activity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(GDInternalActivity.class).setup().get();
        // UiManager is a singleton, so it is pointed at each test's new activity here.
        UiManager.getInstance().init(activity);
    }

    private View show(View view) {
        activity.setContentView(view);
        // The main looper is paused under Robolectric, so layout and posted Runnables only run
        // when it is idled.
        shadowOf(Looper.getMainLooper()).idle();
        return activity.getWindow().getDecorView();
    }

    @Test
    public void welcomeViewShowsTheApplicationsBranding() throws Exception {
        // configureUI stores a background drawable and a brand colour on the GDClient singleton,
        // and the banner is expected to take that colour; the test sets both back to null at its
        // end so later tests see no branding.
        GDClient.getInstance().configureUI(new ColorDrawable(Color.WHITE), Color.rgb(0, 90, 160));
        WelcomeView welcome = new WelcomeView(activity, UiManager.getInstance());
        Screens.save(show(welcome), "gd_welcome_view");


        // The name shown comes from the application's label resource.
        assertEquals("Salesforce1", ((TextView) welcome.findViewById(R.id.gd_application_name)).getText().toString());
        assertEquals(Color.rgb(0, 90, 160), ((ColorDrawable) welcome.findViewById(R.id.gd_welcome_banner).getBackground()).getColor());
        assertEquals(View.VISIBLE, welcome.findViewById(R.id.gd_secure_logo).getVisibility());

        // an application label given as plain text, not as a resource
        activity.getApplicationInfo().labelRes = 0;
        // With labelRes set to 0 there is no label resource, so WelcomeView must fall back to the
        // plain nonLocalizedLabel text.
        activity.getApplicationInfo().nonLocalizedLabel = "Acme Sales";
        WelcomeView plainLabel = new WelcomeView(activity, UiManager.getInstance());
        assertEquals("Acme Sales", ((TextView) plainLabel.findViewById(R.id.gd_application_name)).getText().toString());
        GDClient.getInstance().configureUI(null, null);
    }

    @Test
    public void waitingDialogSpins() throws Exception {
        WaitingDialog dialog = new WaitingDialog(activity);
        dialog.show();
        // show() only queues the window, so idling lets it attach before its decor view is saved.
        shadowOf(Looper.getMainLooper()).idle();
        Screens.save(dialog.getWindow().getDecorView(), "gd_waiting_dialog");
        ProgressBar spinner = (ProgressBar) dialog.findViewById(R.id.gd_spinner);
        assertEquals(View.VISIBLE, spinner.getVisibility());
        assertTrue(dialog.isShowing());
    }

    /**
     * Counts the two PinStateListener callbacks so the access-key test can check that typing and
     * deleting both fire them.
     */
    private static final class Counting implements PinStateListener {
        int changed;
        int editing;

        @Override
        public void notifyChanged() {
            changed++;
        }

        @Override
        public void notifyEditing() {
            editing++;
        }
    }

    @Test
    public void accessKeyBoxesFillOnTypingAndClearOnDelete() throws Exception {
        LinearLayout boxes = new LinearLayout(activity);
        boxes.setOrientation(LinearLayout.VERTICAL);
        GDPinBoxView first = new GDPinBoxView(activity, null);
        GDPinBoxView second = new GDPinBoxView(activity, null);
        second.setVisibility(View.GONE);
        boxes.addView(first);
        boxes.addView(second);
        Counting listener = new Counting();
        // Both boxes share the first box and the one listener; the first box names the second as
        // the box after it, while the second, being last, names itself.
        first.attachWatcher(first, first, second, listener);
        second.attachWatcher(first, second, second, listener);
        show(boxes);
        first.requestFocus();

        // Five characters fill the first box, and the watcher then shows the hidden second box and
        // moves focus to it, as the checks after idling confirm.
        for (char c : "ABCDE".toCharArray()) {
            first.getText().append(c);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, second.getVisibility());
        assertTrue(second.hasFocus());
        // a sixth character goes on into the next box
        first.setSelection(5);
        first.getText().append('F');
        second.getText().append('G');
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("ABCDE", first.getText().toString());
        assertEquals("FG", second.getText().toString());
        Screens.save(activity.getWindow().getDecorView(), "gd_pin_box_view");

        // pasting several characters at once is refused unless allowed
        second.getText().append("XYZ");
        // The three characters were appended in one edit, so the unchanged text shows that
        // multi-character inserts are refused by default.
        assertEquals("FG", second.getText().toString());

        // Deleting G and then F empties the second box, which hides it again and hands focus back
        // to the first box.
        second.getText().delete(1, 2);
        second.getText().delete(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, second.getVisibility());
        assertTrue(first.hasFocus());
        // Only lower bounds are checked; the test made nine accepted edits in all, namely five
        // letters, F, G and two deletes.
        assertTrue(listener.editing >= 8);
        assertTrue(listener.changed >= 8);
    }

    @Test
    public void scrollViewIgnoresTheUsersDrag() throws Exception {
        // The 200 lines make the text much taller than the screen, so a drag would scroll an
        // ordinary ScrollView.
        GDScrollView scroll = new GDScrollView(activity);
        TextView text = new TextView(activity);
        StringBuilder lines = new StringBuilder();
        for (int i = 0; i < 200; i++) {
            lines.append("Line ").append(i).append('\n');
        }
        text.setText(lines);
        scroll.addView(text);
        Screens.save(show(scroll), "gd_scroll_view");

        long t = SystemClock.uptimeMillis();
        // A drag 400 pixels upward, from y 500 to y 100, must leave scrollY at 0.
        scroll.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 500, 0));
        scroll.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 100, 100, 0));
        scroll.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 100, 100, 0));
        assertEquals(0, scroll.getScrollY());
        // Scrolling from code still works, so only touch input is ignored.
        scroll.scrollTo(0, 300);
        assertEquals(300, scroll.getScrollY());
    }
}
