/*
 * Robolectric tests for the split billing alerts, the data plan status icon and the billing
 * tutorial, driven the way the runtime drives them. An alert is raised through GDRuntimeUI on a
 * single-thread executor, and that call stays pending until a button in the dialog is clicked.
 * Meanwhile the test thread idles the main looper until the dialog held by the SplitBillingUITag
 * fragment shows, then clicks and reads the value the call returned. setUp resets process state
 * through AppRun and initialises GDAndroid with a plain activity. tearDown stops the executor and
 * restores the US locale that one test changes.
 */
package com.solmetro.gd.ui.splitbilling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.solmetro.gd.GDAndroid;
import com.solmetro.gd.R;
import com.solmetro.gd.Screens;
import com.solmetro.gd.ndkproxy.ui.GDSplitBillingUI;
import com.solmetro.gd.runtime.GDRuntime;
import com.solmetro.gd.runtime.GDRuntimeUI;
import com.solmetro.gd.service.GDService;
import com.solmetro.gd.service.uistate.UIStateManager;
import com.solmetro.gd.ui.BillingTutorialView;
import com.solmetro.gd.ui.GDInternalActivity;
import com.solmetro.gd.utils.ComponentHolder;
import com.solmetro.salesforce1.AppRun;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.Locale;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SplitBillingTest {
    private Activity activity;
    /**
     * There is only one background thread, so the alerts a test raises run in order and never on
     * the main looper that the test thread drives.
     */
    private final ExecutorService runtime = Executors.newSingleThreadExecutor();

    @Before
    public void setUp() {
        // Clears state kept from earlier tests before a new activity is set up.
        AppRun.freshProcess();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        GDAndroid.getInstance().activityInit(activity);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void tearDown() {
        runtime.shutdownNow();
        // One test switches the default locale, and putting it back keeps the English texts that
        // other tests expect.
        Locale.setDefault(Locale.US);
    }

    /** The runtime raises one of the split billing alerts on its own thread. */
    private Future<Object> runtimeCalls(final String alert) {
        return runtime.submit(new Callable<Object>() {
            @Override
            public Object call() {
                // The alert is named by a string, and the result is whatever the dialog hands back
                // once a button is clicked.
                return GDRuntimeUI.getInstance().alert(alert);
            }
        });
    }

    /** Runs the main looper until a split billing dialog is up. */
    private Dialog shownDialog() throws Exception {
        // Polls up to 500 times, 10 ms apart (about five seconds), because the dialog is requested
        // from the executor thread and may not be queued yet at the first idle.
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            DialogHolder holder = (DialogHolder) activity.getFragmentManager().findFragmentByTag("SplitBillingUITag");
            // The fragment can exist before its dialog is created or shown, so all three checks
            // are needed.
            if (holder != null && holder.getDialog() != null && holder.getDialog().isShowing()) {
                return holder.getDialog();
            }
            Thread.sleep(10);
        }
        throw new AssertionError("no split billing dialog shown");
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    private Object answer(Future<Object> call) throws Exception {
        // Keeps idling the main looper for up to 500 rounds of 10 ms while the call is pending,
        // then falls through to get(), which blocks if the call is still not done.
        for (int i = 0; i < 500 && !call.isDone(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        return call.get();
    }

    @Test
    public void dataLimitAlertReturnsTheUsersChoice() throws Exception {
        Future<Object> call = runtimeCalls("showDataLimitAlert");
        Dialog dialog = shownDialog();
        Screens.save(dialog.getWindow().getDecorView(), "gd_split_billing_data_limit");
        assertEquals("Covered data limit reached", text(dialog, R.id.gd_split_billing_title_text));
        assertEquals("CONTINUE", text(dialog, R.id.gd_split_billing_positive_button));
        assertEquals("DISABLE DATA", text(dialog, R.id.gd_split_billing_cancel_button));

        ((CheckBox) dialog.findViewById(R.id.gd_split_billing_check_box)).setChecked(true);
        // With the don't-show-again box checked, CONTINUE yields SB_AGREE_DONT_SHOW_AGAIN; the
        // value returned is that choice's ordinal plus one, not the ordinal itself.
        dialog.findViewById(R.id.gd_split_billing_positive_button).performClick();
        assertEquals(GDSplitBillingUI.BillingChoice.SB_AGREE_DONT_SHOW_AGAIN.ordinal() + 1, answer(call));
        ((CheckBox) dialog.findViewById(R.id.gd_split_billing_check_box)).setChecked(false);
    }

    @Test
    public void eachAlertShowsItsLocalizedTextsAndDisablingDataOpensTheSettings() throws Exception {
        // Each alert title below is expected in German, and tearDown restores the US locale
        // afterwards.
        Locale.setDefault(Locale.GERMANY);
        String[][] alerts = {
                {"showNoDataPlanAlert", "Kein übernommener Datentarif"},
                {"showNoRoamingAlert", "Roaming nicht übernommen"},
                {"showRoamingDataLimitAlert", "Limit für übernommenes Roaming erreicht"}};
        for (String[] alert : alerts) {
            Future<Object> call = runtimeCalls(alert[0]);
            Dialog dialog = shownDialog();
            assertEquals(alert[1], text(dialog, R.id.gd_split_billing_title_text));
            // DISABLE DATA returns SB_DISABLE_DATA's ordinal plus one and also starts the data
            // roaming settings screen, as the next check reads.
            dialog.findViewById(R.id.gd_split_billing_cancel_button).performClick();
            assertEquals(GDSplitBillingUI.BillingChoice.SB_DISABLE_DATA.ordinal() + 1, answer(call));
            assertEquals(android.provider.Settings.ACTION_DATA_ROAMING_SETTINGS,
                    shadowOf(activity).getNextStartedActivity().getAction());
            // Idled between alerts so the previous dialog's work finishes before the next alert is
            // raised.
            shadowOf(Looper.getMainLooper()).idle();
        }
        Future<Object> blocked = runtimeCalls("showRoamingDataBlockedAlert");
        Dialog dialog = shownDialog();
        assertEquals("Roaming-Daten gesperrt", text(dialog, R.id.gd_split_billing_title_text));
        dialog.findViewById(R.id.gd_split_billing_cancel_button).performClick();
        // Dismissing the blocked-roaming alert returns null rather than a choice value.
        assertNull(answer(blocked));
        Locale.setDefault(Locale.FRANCE); // no French strings: English
        // LocaleUtils is asked directly, with no dialog, for the text under the alert title's key.
        assertEquals("Roaming data blocked", com.solmetro.gd.utils.LocaleUtils.getString("GDRoamingDataBlockedAlert Title"));
    }

    /**
     * Skips other started services until one for GDService is found; if none is left, started is
     * null and the loop throws a NullPointerException.
     */
    private Intent nextGDServiceStart() {
        Intent started;
        do {
            started = shadowOf(activity.getApplication()).getNextStartedService();
        } while (!GDService.class.getName().equals(started.getComponent().getClassName()));
        return started;
    }

    @Test
    public void dataPlanIconGoesToTheStatusBarThroughTheService() throws Exception {
        GDRuntimeUI.getInstance().updateDataPlanIcon(); // not covered
        shadowOf(Looper.getMainLooper()).idle();
        // The default given here is true, so an intent that lacks the extra fails this check, and
        // only an explicit false passes.
        assertTrue(!nextGDServiceStart().getBooleanExtra("gd_should_show_notification", true));
        GDRuntime.getInstance().setDataPlanCovered(true);
        GDRuntimeUI.getInstance().updateDataPlanIcon();
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = nextGDServiceStart();
        assertTrue(started.getBooleanExtra("gd_should_show_notification", false));
        // The recorded intent is delivered to a real GDService, which must go to the foreground
        // with the covered-data notification.
        GDService service = Robolectric.buildService(GDService.class, started).create().startCommand(0, 1).get();
        Notification shown = shadowOf(service).getLastForegroundNotification();
        assertNotNull(shown);
        assertEquals("Data usage is covered", shown.extras.getString(Notification.EXTRA_TITLE));

        GDRuntime.getInstance().setDataPlanCovered(false);
        GDRuntimeUI.getInstance().updateDataPlanIcon();
        shadowOf(Looper.getMainLooper()).idle();
        Intent stop = nextGDServiceStart();
        // The third start intent is delivered to the same service object, whose foreground state
        // must then end.
        service.onStartCommand(stop, 0, 2);
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void tutorialFromTheAlertOpensInGDInternalActivityOnceAuthorizedAndDoneClosesIt() throws Exception {
        AppRun.startApp(AppRun.launcherIntent());
        // The tutorial is requested while the runtime is locked, so no screen may open until
        // authorize is called.
        GDRuntime.getInstance().lock();
        answer(runtimeCalls("showTutorialView"));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(AppRun.nextStarted());
        GDRuntime.getInstance().authorize();
        shadowOf(Looper.getMainLooper()).idle();
        // AppRun.start turns the intent recorded on authorize into a running activity.
        Activity screen = AppRun.start(AppRun.nextStarted());
        assertTrue(screen instanceof GDInternalActivity);
        // UIStateManager's current view records which screen type is up, here the split billing
        // tutorial.
        assertEquals(ComponentHolder.ScreenType.UI_SCREEN_SPLIT_BILLING_TUTORIAL,
                ((ComponentHolder.ComponentState) UIStateManager.getInstance().currentView()).screen);

        // The tutorial view is the first child of the activity's content frame.
        BillingTutorialView view = (BillingTutorialView) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("Data usage is covered", ((TextView) view.findViewById(R.id.gt_text_covered)).getText().toString());
        AppRun.screenshot(screen, "gd_split_billing_tutorial");
        // Next moves the pager to page 1 and sets the handler's tutorial state to
        // GD_TUTORIAL_VIEW_END.
        view.findViewById(R.id.gd_sb_tutorial_next).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, ((ViewPager) view.findViewById(R.id.gd_sb_view_pager)).getCurrentItem());
        assertSame(SplitBillingHandler.TutorialState.GD_TUTORIAL_VIEW_END, SplitBillingHandler.getInstance().getTutorialState());
        // Done clears the current UI state and finishes the hosting activity.
        view.findViewById(R.id.gd_sb_tutorial_done).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(UIStateManager.getInstance().currentView());
        assertTrue(screen.isFinishing());
    }
}
