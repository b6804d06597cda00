/*
 * A lazily created singleton that follows the app's activities through ActivityLifecycleCallbacks.
 * init registers it once per application context and records the first activity as main. The
 * resume and pause callbacks keep currentActivity, which is null between a pause and the next
 * resume, and lastActivity, which survives pauses and is cleared only on destroy. Start and stop
 * of the main activity set mainActivityVisible, and the getters expose these fields to callers
 * such as BackgroundMonitor.
 */
package com.solmetro.gd.ui;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

/**
 * Follows the application's activities for the GD UI: which one is in front, which was the
 * main (first) one, which was seen last.
 */
public final class UiManager implements Application.ActivityLifecycleCallbacks
{
  private static UiManager instance;
  private Context context;
  private Activity mainActivity;
  /**
   * Non-null only between onActivityResumed and onActivityPaused of the same activity.
   */
  private Activity currentActivity;
  /**
   * Survives pauses; cleared only when that activity is destroyed.
   */
  private Activity lastActivity;
  private boolean mainActivityVisible;
  /**
   * Toggled only by onSplitBillingDialogShown and onSplitBillingDialogsDismissed.
   */
  private boolean splitBillingDialogShown;

  public static synchronized UiManager getInstance()
  {
    if (instance == null) {
      instance = new UiManager();
    }
    return instance;
  }

  /** Called by each activity at the runtime start: follows the application's activities from the first on. */
  public final synchronized void init(Activity activity)
  {
    // Skipped when the application context is unchanged, so calling init from each activity
    // registers the callbacks only once and keeps the first activity as main.
    if (context != activity.getApplicationContext())
    {
      context = activity.getApplicationContext();
      activity.getApplication().registerActivityLifecycleCallbacks(this);
      mainActivity = activity;
    }
    // The activity may already have been resumed before the callbacks existed; an attached window
    // shows this, so it is recorded as current by hand.
    if (activity.getWindow().getDecorView().getWindowToken() != null) {
      onActivityResumed(activity);
    }
  }

  public final Context getContext()
  {
    return context;
  }

  public final Activity getCurrentActivity()
  {
    // Falls back to lastActivity between a pause and the next resume, e.g. while switching from
    // one activity to another.
    return currentActivity != null ? currentActivity : lastActivity;
  }

  public final Activity getTopActivity()
  {
    return currentActivity;
  }

  public final Activity getMainActivity()
  {
    return mainActivity;
  }

  public final boolean isMainActivityVisible()
  {
    return mainActivityVisible;
  }

  public final Activity getLastActivity()
  {
    return lastActivity;
  }

  public final void onSplitBillingDialogShown()
  {
    splitBillingDialogShown = true;
  }

  public final void onSplitBillingDialogsDismissed()
  {
    splitBillingDialogShown = false;
  }

  @Override
  public final void onActivityCreated(Activity activity, Bundle savedInstanceState)
  {
    // Fills main only when it is empty, so after the main activity is destroyed the next activity
    // created becomes main.
    if (mainActivity == null) {
      mainActivity = activity;
    }
  }

  @Override
  public final void onActivityStarted(Activity activity)
  {
    if (activity == mainActivity) {
      mainActivityVisible = true;
    }
  }

  @Override
  public final void onActivityResumed(Activity activity)
  {
    currentActivity = activity;
    lastActivity = activity;
  }

  @Override
  public final void onActivityPaused(Activity activity)
  {
    // Checked so that a pause of A arriving after B was resumed doesn't clear B.
    if (currentActivity == activity) {
      currentActivity = null;
    }
  }

  @Override
  public final void onActivityStopped(Activity activity)
  {
    if (activity == mainActivity) {
      mainActivityVisible = false;
    }
  }

  @Override
  public final void onActivitySaveInstanceState(Activity activity, Bundle outState) {}

  @Override
  public final void onActivityDestroyed(Activity activity)
  {
    // Drops references to destroyed activities; currentActivity was already cleared by that
    // activity's pause.
    if (activity == mainActivity) {
      mainActivity = null;
    }
    if (activity == lastActivity) {
      lastActivity = null;
    }
  }
}
