/*
 * Runs the launchpad screen under Robolectric with native graphics, so views are really drawn and
 * can be saved as PNG screenshots. The first test sets up the world through LauncherTestSupport in
 * a fixed order: reset the singletons, start the enterprise web services with presence and
 * directory data, install GD apps, then initialize an authorized HostingApp. It then walks one
 * LaunchPadActivity through its profile header, paged app grid, quick-action tab, settings tab,
 * close button and the container locking. The second test exercises CreateNewFragment alone, with
 * its adapter given only after the fragment is attached.
 */
package com.solmetro.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.solmetro.enterprise.EnterpriseWebServices;
import com.solmetro.launcher.controller.LaunchTarget;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LaunchPadActivityTest {
    /**
     * Only the first test starts the web services; the field lets tearDown stop that server so it
     * does not outlive the test.
     */
    private EnterpriseWebServices services;

    @After
    public void tearDown() {
        // The null check covers the second test, which never starts the services.
        if (services != null) services.stop();
    }

    /**
     * Sends only an ACTION_DOWN at (1, 1) straight to the activity's onTouch, so these taps rely
     * on the activity acting on the down event alone.
     */
    private static void tap(LaunchPadActivity activity, int id) {
        long now = SystemClock.uptimeMillis();
        View view = activity.findViewById(id);
        activity.onTouch(view, MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
    }

    /**
     * Needs a laid-out decor view, since Bitmap.createBitmap rejects a zero width or height; the
     * file lands under target/screens relative to the working directory.
     */
    private static void screenshot(LaunchPadActivity activity, String name) throws Exception {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File dir = new File("target/screens");
        dir.mkdirs();
        FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"));
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
    }

    @Test
    public void launchpadShowsProfileAppPagesAndQuickActionsAndAnswersSettingsAndClose() throws Exception {
        LauncherTestSupport.resetLauncher();
        services = LauncherTestSupport.startServices(new JSONObject()
                .put("presence", new JSONObject().put(LauncherTestSupport.USER, new JSONObject().put("availability", 3500)
                        .put("message", "In Lisbon this week")))
                .put("directory", new JSONObject().put(LauncherTestSupport.USER, new JSONObject()
                        .put("DisplayName", "Jane Doe").put("GivenName", "Jane").put("Surname", "Doe"))));
        // Fourteen plain apps with no section or featured metadata, each giving a single grid
        // entry.
        for (int i = 1; i <= 14; i++) {
            LauncherTestSupport.installGdApp("com.example.app" + i, "App " + i, null, null);
        }
        // The one app with sections: its items string yields the Email and Calendar entries, and
        // its featured string the New Email quick action.
        LauncherTestSupport.installGdApp("com.solmetro.gcs", "Work", "email=Email;calendar=Calendar", "compose=New Email");
        HostingApp.getInstance().initialize(RuntimeEnvironment.getApplication());
        HostingApp.getInstance().setAuthorized(true);
        // An array so the lambda can flip the flag that the settings-tab check reads later.
        final boolean[] settingsCommand = {false};
        HostingApp.getInstance().setOnCommandCallback(() -> settingsCommand[0] = true);

        final LaunchPadActivity activity = Robolectric.buildActivity(LaunchPadActivity.class).setup().get();
        final TextView name = activity.findViewById(R.id.profileName);
        // The profile arrives from the web services off the main thread, so the test pumps the
        // looper until the name and the presence icon appear.
        LauncherTestSupport.waitFor(() -> "Jane Doe".contentEquals(name.getText())
                && activity.findViewById(R.id.presenceIcon).getVisibility() == View.VISIBLE);
        assertEquals("In Lisbon this week", ((TextView) activity.findViewById(R.id.personalMessage)).getText().toString());

        // 17 entries (2 sections, 14 apps and the hosting app) over pages of the grid's capacity
        ViewPager pager = activity.findViewById(R.id.viewPager);
        int perPage = GridSizeCalculator.computeItemCapacity(activity);
        // Ceiling division of 17 entries by the page capacity: with 12 per page, (17 + 11) / 12 =
        // 2 pages; with 20 per page, (17 + 19) / 20 = 1.
        assertEquals((17 + perPage - 1) / perPage, pager.getAdapter().getCount());
        GridView grid = activity.findViewById(R.id.sectionsGridView);
        // The first page holds min(capacity, 17) entries, for example 12 when the capacity is 12
        // and 17 when it is 20.
        assertEquals(Math.min(perPage, 17), grid.getAdapter().getCount());
        assertEquals("Email", ((TextView) grid.getChildAt(0).findViewById(R.id.text)).getText().toString());
        screenshot(activity, "launchpad");

        // the "new" tab shows the quick actions
        assertEquals(View.VISIBLE, activity.findViewById(R.id.launchpad_tab_new).getVisibility());
        // Idling runs the work the tap posted to the main looper before the section details are
        // checked.
        tap(activity, R.id.launchpad_tab_new);
        LauncherTestSupport.idle();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.section_details).getVisibility());
        ListView quickActions = activity.findViewById(R.id.create_new_list);
        assertEquals("New Email", ((TextView) quickActions.getAdapter().getView(0, null, quickActions)
                .findViewById(R.id.quickActionItemText)).getText().toString());
        screenshot(activity, "launchpad_new");

        // The settings tab finishes the launchpad with result code 100 and fires the hosting app's
        // command callback set above.
        tap(activity, R.id.launchpad_tab_settings);
        LauncherTestSupport.idle();
        assertEquals(100, shadowOf(activity).getResultCode());
        assertTrue(activity.isFinishing());
        assertTrue(settingsCommand[0]);

        // A fresh activity is built because the first one is already finishing.
        LaunchPadActivity second = Robolectric.buildActivity(LaunchPadActivity.class).setup().get();
        tap(second, R.id.launchpad_close);
        assertTrue(second.isFinishing());

        // the container locks: the launchpad goes
        LaunchPadActivity third = Robolectric.buildActivity(LaunchPadActivity.class).setup().get();
        // No idle comes between revoking authorization and the check, so the open launchpad must
        // finish synchronously.
        HostingApp.getInstance().setAuthorized(false);
        assertTrue(third.isFinishing());
    }

    @Test
    public void quickActionsGivenAfterTheListIsShownLaunchWhenTapped() throws Exception {
        final Activity[] launched = {null};
        // An anonymous subclass whose launch only records the activity it was given, so the tap
        // can be checked without starting anything.
        LaunchTarget compose = new LaunchTarget(null, "New Email", "com.solmetro.gcs", null) {
            public void launch(Activity activity) { launched[0] = activity; }
        };
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        CreateNewFragment fragment = new CreateNewFragment();
        // commitNow attaches the fragment and creates its views at once, so setAdapter below runs
        // after the list already exists.
        activity.getFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        fragment.setAdapter(new ArrayAdapter<LaunchTarget>(activity, android.R.layout.simple_list_item_1,
                new LaunchTarget[]{compose}));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.create_new_text).getVisibility());
        ListView list = activity.findViewById(R.id.create_new_list);
        // A null view and position 0 select the adapter's first item, the compose target.
        list.performItemClick(null, 0, 0);
        assertEquals(activity, launched[0]);
    }
}
