/*
 * Drives the split billing screens: blocking dialogs that return the user's billing choice, the
 * tutorial screen, and the status bar data plan icon. Each show…Dialog method holds this
 * singleton's monitor, posts the dialog build to the UI thread of the chosen activity, and then
 * waits on that same monitor. A button listener stores result, dismisses the dialog and notifies,
 * which wakes the caller so it returns result. The icon methods record a flag and post notifier
 * calls to the main looper. The tutorial opens at once when authorized, or else after the
 * onAuthorized callback from the listener it registers.
 */
package com.solmetro.gd.ui.splitbilling;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Handler;
import android.os.Looper;
import android.widget.CompoundButton;

import com.solmetro.gd.GDStateListener;
import com.solmetro.gd.R;
import com.solmetro.gd.client.AuthorizationState;
import com.solmetro.gd.ndkproxy.GDLog;
import com.solmetro.gd.ndkproxy.ui.GDLibraryUI;
import com.solmetro.gd.ndkproxy.ui.GDSplitBillingUI;
import com.solmetro.gd.service.BackgroundMonitor;
import com.solmetro.gd.ui.UiManager;

import java.util.Map;

public final class SplitBillingHandler implements GDStateListener {

    /**
     * The listeners reach fields through getInstance(), which is this same object, so they share
     * its monitor and result.
     */
    private final static SplitBillingHandler instance = new SplitBillingHandler();

    private boolean dataPlanIconShown = false; // true if data plan notification icon is shown on the screen
    private boolean dontShowAgain = false; // true if user chooses "don't show again" option

    private TutorialState tutorialState = TutorialState.GD_TUTORIAL_VIEW_START;
    /**
     * Set when showTutorialView has to wait for authorization; onAuthorized reads it to decide
     * whether to retry.
     */
    private boolean tutorialPending = false;

    /* The result value of the GDSplitBillingUI Dialog. */
    protected GDSplitBillingUI.BillingChoice result;

    public static SplitBillingHandler getInstance() {
        return SplitBillingHandler.instance;
    }

    /**
     * Return the tutorial view state.
     * 
     */
    public final TutorialState getTutorialState() {
        return this.tutorialState;
    }

    public final void setTutorialState(TutorialState state) {
        this.tutorialState = state;
    }

    /**
     * Return whether a the data plan icon is being shown or not.
     * 
     */
    public final boolean isDataPlanIconShown() {
        return dataPlanIconShown;
    }

    /** ********************************** DIALOGS *********************************************** */

    /** This method shows the data limit dialog and waits for the user's choice. */
    public final synchronized GDSplitBillingUI.BillingChoice showDataLimitDialog() {
        // getUiActivity tries the top activity first, then the main activity if it is visible,
        // then the last one.
        final Activity activity = getUiActivity();
        if (activity == null) {
            GDLog.log(16, "showDataPlanIcon was unsuccessful - no UI activity found");
            // With no activity, nothing is shown and the caller gets SB_AGREE straight away.
            return GDSplitBillingUI.BillingChoice.SB_AGREE;
        }

        // The caller must not be on the UI thread. runOnUiThread would build the dialog inline,
        // and wait() would then block the thread that has to deliver the click, so notify would
        // never come.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                buildDataLimitDialog(activity);
            }
        });
        // wait() releases the monitor this synchronized method holds, so notifyDialogDone on the
        // UI thread can take it.
        waitForDialog();
        return result;
    }

    private void buildDataLimitDialog(Activity activity) {
        // This dialog has agree, disable and don't-show-again controls, so its result can be
        // SB_AGREE, SB_AGREE_DONT_SHOW_AGAIN or SB_DISABLE_DATA.
        DataLimitDialog dialog = new DataLimitDialog();
        dialog.setPositiveListener(agreeListener);
        dialog.setNegativeListener(disableDataListener);
        dialog.setCheckedChangeListener(dontShowCheckListener);
        dialog.show(activity);
    }

    /**
     * This method shows the roaming data limit dialog and waits for the user's choice.
     */
    public final synchronized GDSplitBillingUI.BillingChoice showRoamingDataLimitDialog() {
        final Activity activity = getUiActivity();
        if (activity == null) {
            GDLog.log(16, "showDataPlanIcon was unsuccessful - no UI activity found");
            return GDSplitBillingUI.BillingChoice.SB_AGREE;
        }

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                buildRoamingDataLimitDialog(activity);
            }
        });
        waitForDialog();
        return result;
    }

    private void buildRoamingDataLimitDialog(Activity activity) {
        // No checkbox listener is set here, but agreeListener still reads dontShowAgain as left by
        // any earlier dialog.
        RoamingDataLimitDialog dialog = new RoamingDataLimitDialog();
        dialog.setPositiveListener(agreeListener);
        dialog.setNegativeListener(disableDataListener);
        dialog.show(activity);
    }

    /**
     * This method shows the roaming blocked dialog and waits until it is closed.
     */
    public final synchronized void showRoamingBlockedDialog() {
        final Activity activity = getUiActivity();
        if (activity == null) {
            GDLog.log(16, "showDataPlanIcon was unsuccessful - no UI activity found");
            return;
        }

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                buildRoamingBlockedDialog(activity);
            }
        });
        // Returns with no result, because the roaming blocked dialog only informs and offers no
        // choice.
        waitForDialog();
    }

    private void buildRoamingBlockedDialog(Activity activity) {
        RoamingBlockedDialog dialog = new RoamingBlockedDialog();
        // The only button notifies the handler directly and leaves result as it was.
        dialog.setPositiveListener(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // notify requires owning the monitor, so it is called inside a block synchronized
                // on the handler.
                synchronized (SplitBillingHandler.getInstance()) {
                    SplitBillingHandler.getInstance().notify();
                    dialog.dismiss();
                }
            }
        });
        dialog.show(activity);
    }

    /**
     * This method shows the no roaming dialog and waits for the user's choice.
     */
    public final synchronized GDSplitBillingUI.BillingChoice showNoRoamingDialog() {
        final Activity activity = getUiActivity();
        if (activity == null) {
            GDLog.log(16, "showDataPlanIcon was unsuccessful - no UI activity found");
            return GDSplitBillingUI.BillingChoice.SB_AGREE;
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                buildNoRoamingDialog(activity);
            }
        });
        waitForDialog();
        return result;
    }

    private void buildNoRoamingDialog(Activity activity) {
        NoRoamingDialog dialog = new NoRoamingDialog();
        dialog.setPositiveListener(agreeListener);
        dialog.setNegativeListener(disableDataListener);
        dialog.show(activity);
    }

    /**
     * This method shows the no data plan dialog and waits for the user's choice.
     */
    public final synchronized GDSplitBillingUI.BillingChoice showNoDataPlanDialog() {
        final Activity activity = getUiActivity();
        if (activity == null) {
            GDLog.log(16, "showDataPlanIcon was unsuccessful - no UI activity found");
            return GDSplitBillingUI.BillingChoice.SB_AGREE;
        }

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                buildNoDataPlanDialog(activity);
            }
        });
        waitForDialog();
        return result;
    }

    private void buildNoDataPlanDialog(Activity activity) {
        GDLog.log(16, "GDSplitBillingHandler displayNoDataPlanAlert");
        NoDataPlanDialog dialog = new NoDataPlanDialog();
        dialog.setPositiveListener(agreeListener);
        dialog.setCheckedChangeListener(dontShowCheckListener);
        dialog.setNegativeListener(disableDataListener);
        dialog.show(activity);
    }

    /**
     * This method opens the split billing tutorial screen, or defers it
     * until the application is authorized.
     */
    public final synchronized void showTutorialView() {
        // Runs from the onAuthorized callback as well as from direct calls.
        GDLog.log(16, "GDSplitBillingHandler.showTutorialView");
        if (AuthorizationState.getInstance().isAuthorized()) {
            // The tutorial screen is opened from the main looper, whatever thread called this
            // method.
            Handler handler = new Handler(Looper.getMainLooper());  // Get main looper handler
            handler.post(new Runnable() {
                @Override
                public void run() {
                    openTutorialScreen();
                }
            });
            tutorialPending = false;
        } else {
            // onAuthorized then calls this method again, and it posts the screen and clears
            // tutorialPending; the listener is removed only in onTutorialFinished.
            AuthorizationState.getInstance().addListener(this);  // register for authorization event
            tutorialPending = true;
        }
    }

    /**
     * Undoes the tutorial setup: resets the state to start, closes the screen, drops the
     * authorization listener and restores orientation on the given activity.
     */
    public final void onTutorialFinished(Activity activity) {
        setTutorialState(TutorialState.GD_TUTORIAL_VIEW_START);
        GDLibraryUI.getInstance().closeSplitBillingTutorialScreen();
        AuthorizationState.getInstance().removeListener(this);
        unlockOrientation(activity);
    }

    private static void openTutorialScreen() {
        GDLibraryUI.getInstance().openSplitBillingTutorialScreen();
    }

    /** ********************************** DATA PLAN ICON *********************************************** */
    /**
     * This method shows data plan notification icon on the status bar.
     */
    public final synchronized void showDataPlanIcon() {
        GDLog.log(16, "GDSplitBillingHandler.showDataPlanIcon\n");

        // The flag is set before the background check, so it records the request even when no
        // notification is posted.
        dataPlanIconShown = true;
        // While the app is in the background only the flag changes and no notifier call is made.
        if (BackgroundMonitor.getInstance().isInBackground()) {
            // app is in the background
            GDLog.log(16, "GDSplitBillingHandler.showDataPlanIcon isInBackground\n");
        } else {
            // show icon now
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    SplitBillingNotifier.getInstance().showBillingNotification();
                }
            });
        }
    }

    /**
     * This method hides data plan notification icon on the status bar.
     */
    public final synchronized void hideDataPlanIcon() {
        GDLog.log(16, "GDSplitBillingHandler.hideDataPlanIcon\n");
        dataPlanIconShown = false;
        // Unlike showing, hiding is posted whether or not the app is in the background.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                SplitBillingNotifier.getInstance().hideBillingNotification();
            }
        });
    }

    /** ********************************** HELPER METHODS *********************************************** */

    private static Activity getUiActivity() {
        // May return null when the UI manager has no top, visible main, or last activity.
        Activity activity = null;
        UiManager uiManager = UiManager.getInstance();
        if (uiManager.getTopActivity() != null) {
            activity = uiManager.getTopActivity();
        } else if (uiManager.getMainActivity() != null && uiManager.isMainActivityVisible()) {
            activity = uiManager.getMainActivity();
        } else if (uiManager.getLastActivity() != null) {
            activity = uiManager.getLastActivity();
        }
        return activity;
    }

    /**
     * Builds the dialog on the calling thread without waiting for a choice, so it needs to run on
     * the UI thread. A null activity is passed through to the builders unchanged.
     */
    public final void showAlert(AlertType dialog) {
        final Activity activity = getUiActivity();
        switch (dialog) {
        case GD_NO_DATA_PLAN_ALERT:
            buildNoDataPlanDialog(activity);
            break;
        case GD_NO_ROAMING_ALERT:
            buildNoRoamingDialog(activity);
            break;
        case GD_ROAMING_BLOCKED_ALERT:
            buildRoamingBlockedDialog(activity);
            break;
        case GD_SHOW_DATA_LIMIT_ALERT:
            buildDataLimitDialog(activity);
            break;
        case GD_SHOW_ROAMING_DATA_LIMIT_ALERT:
            buildRoamingDataLimitDialog(activity);
            break;
        case GD_YOU_ARE_COVERED_ALERT:
            // The you-are-covered alert has no dialog and opens the tutorial screen instead.
            openTutorialScreen();
            break;
        default:
            // Unreachable in practice, since the cases above cover all six AlertType constants.
            throw new Error("Impossible case");
        }
    }

    /**
     * Callers already hold this monitor through their synchronized methods, which wait() requires.
     * If the thread is interrupted, the error is logged and the method returns before any button
     * is pressed.
     */
    private void waitForDialog() {
        try {
            wait();
        } catch (InterruptedException e) {
            GDLog.log(12, "GDSplitBillingUI android - unable to lock monitor");
        }
    }

    private void notifyDialogDone() {
        synchronized (this) {
            // notify wakes one waiting thread, and it resumes only after this synchronized block
            // exits.
            notify();
        }
    }

    /**
     * Used as the positive button by all dialogs except roaming blocked. It maps the checkbox
     * state to the two agree results.
     */
    private final DialogInterface.OnClickListener agreeListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            if (SplitBillingHandler.getInstance().dontShowAgain) {
                SplitBillingHandler.getInstance().result = GDSplitBillingUI.BillingChoice.SB_AGREE_DONT_SHOW_AGAIN;
            } else {
                SplitBillingHandler.getInstance().result = GDSplitBillingUI.BillingChoice.SB_AGREE;
            }
            // Dismissal happens before notify, so the dialog is already closing when the waiting
            // caller resumes.
            dialog.dismiss();
            SplitBillingHandler.this.notifyDialogDone();
        }
    };

    private final CompoundButton.OnCheckedChangeListener dontShowCheckListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // Holds the last checkbox state, which agreeListener reads when it builds the result.
            SplitBillingHandler.getInstance().dontShowAgain = isChecked;
        }
    };

    private final DialogInterface.OnClickListener thisTimeOnlyListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            SplitBillingHandler.getInstance().result = GDSplitBillingUI.BillingChoice.SB_AGREE_THIS_TIME_ONLY;
            dialog.dismiss();
            SplitBillingHandler.this.notifyDialogDone();
        }
    };

    /**
     * Used as the negative button. It records SB_DISABLE_DATA, opens the system data roaming
     * settings, and then releases the waiting caller.
     */
    private final DialogInterface.OnClickListener disableDataListener = new DialogInterface.OnClickListener() {
        /**
         * Disable the data by User choice option.
         */
        @Override
        public void onClick(DialogInterface dialog, int which) {
            SplitBillingHandler.getInstance().result = GDSplitBillingUI.BillingChoice.SB_DISABLE_DATA; // User wants to disable data
            Intent i = new Intent(android.provider.Settings.ACTION_DATA_ROAMING_SETTINGS);
            // The settings screen starts from whatever activity getUiActivity chooses now, which
            // need not be the one that shows the dialog.
            SplitBillingHandler.getUiActivity().startActivity(i);
            dialog.dismiss();
            SplitBillingHandler.this.notifyDialogDone();
        }
    };

    /**
     * Tutorial view states.
     */
    public static enum TutorialState {
        GD_TUTORIAL_VIEW_START,
        GD_TUTORIAL_VIEW_END
    }

    /**
     * GD Split billing dialog types.
     * 
     */
    public static enum AlertType {
        GD_NO_DATA_PLAN_ALERT,
        GD_NO_ROAMING_ALERT,
        GD_ROAMING_BLOCKED_ALERT,
        GD_SHOW_DATA_LIMIT_ALERT,
        GD_SHOW_ROAMING_DATA_LIMIT_ALERT,
        GD_YOU_ARE_COVERED_ALERT
    }

    @Override
    public final void onAuthorized() {
        // Acts only if a tutorial request was deferred, and ignores other authorization events.
        if (tutorialPending)
            showTutorialView();
    }

    @Override
    public final void onLocked() {
        // Do nothing
    }

    @Override
    public final void onWiped() {
        // Do nothing
    }

    @Override
    public final void onUpdatePolicy(Map<String, Object> updatedPolicy) {
    }

    @Override
    public final void onUpdateConfig(Map<String, Object> updatedConfig) {
    }

    @Override
    public final void onUpdateEntitlements() {
        // Do nothing
    }

    @Override
    public final void onUpdateServices() {
        // Do nothing
    }

    @Override
    public final void onUpdateDataPlan() {
        // Do nothing
    }

    /**
     * Forces portrait only when the resource marks the tutorial as portrait-only and portrait is
     * not already requested.
     */
    public static void setPortraitOrientation(Activity activity) {
        if (!allowsLandscape(activity) && (activity.getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT))
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    /**
     * Resets to unspecified only in the portrait-only setup, which undoes setPortraitOrientation.
     */
    private static void unlockOrientation(Activity activity) {
        if (!allowsLandscape(activity))
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
    }

    private static boolean allowsLandscape(Activity activity) {
        // Reads the gd_sb_tutorial_portrait_only boolean resource; true there means landscape is
        // not allowed.
        return !activity.getResources().getBoolean(R.bool.gd_sb_tutorial_portrait_only);
    }

}
