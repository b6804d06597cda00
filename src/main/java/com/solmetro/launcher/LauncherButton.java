/*
 * Overlays a draggable floating launcher button on eligible activities of an app.
 * initForApplication builds an instance and registers lifecycle callbacks. On resume, the button
 * host is spliced into the activity's decor view by moving the existing children into a
 * FrameLayout inside a CoordinatorLayout or RelativeLayout; on stop, the splice is undone.
 * Visibility, refresh and authorization events come through the event bus. Delayed runnables on
 * the container finish layout once it has a size, and a PositionTracker holds the position. A tap
 * opens LaunchPadActivity for result, and a drag past the touch slop moves the button.
 */
package com.solmetro.launcher;

import android.animation.LayoutTransition;
import android.app.Activity;
import android.app.Application;
import android.content.ClipData;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.design.widget.CoordinatorLayout;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.view.DragEvent;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.solmetro.gd.GDIccReceivingActivity;
import com.solmetro.gd.ui.GDInternalActivity;
import com.solmetro.launcher.utils.EventBus;
import com.solmetro.launcher.utils.Logger;
import com.solmetro.launcher.view.FloatingLauncherButton;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class LauncherButton {
    /**
     * Captured from the application in setApplication and exposed statically through
     * getPackageName.
     */
    private static String packageName;
    /**
     * MIME type placed in the drag ClipData; onDrag matches drags by the local-state token, not by
     * this type.
     */
    private static final String[] mimeTypes = new String[]{"com.solmetro.launcher/launcher-data"};
    /**
     * Static, so every instance shares it; any activity pause clears it, and onResume sets it
     * again once the host is authorized.
     */
    private static boolean showButton = true;

    Activity activity;
    private Application application;
    /**
     * Pixel sizes are read from dimension resources whenever a non-null activity is set, and are
     * handed to the PositionTracker when it is created.
     */
    int buttonSize;
    int buttonPadding;
    /**
     * Alpha applied to the button when it is created; setTransparency puts this default back in
     * place of zero.
     */
    private float transparency = .9f;
    /**
     * Created lazily by updateLayout once the container has a measured size.
     */
    private PositionTracker layoutHelper;

    /**
     * Listeners for the launcher_visibility_change, update_launch_button and
     * gd_authorized_state_changed bus events, registered in the constructor.
     */
    private final EventBus.EventListener visibilityListener = new ButtonStateListener(this);
    private final EventBus.EventListener updateListener = new ButtonRefreshListener(this);
    private final EventBus.EventListener authStateListener = new ButtonResumeListener(this);
    /**
     * resumeRunnable is posted by onResume and updateRunnable by scheduleRefresh.
     */
    private final Runnable resumeRunnable = new ButtonRedrawRunnable(this);
    private final Runnable updateRunnable = new ButtonLayoutRunnable(this);

    /**
     * Root that holds the button: either the container inserted into the decor view, or the
     * wrapper built by the deprecated content helpers.
     */
    ViewGroup containerView;
    /**
     * Holds the activity's original decor children while the button is attached; it is null again
     * after removal.
     */
    private ViewGroup contentFrame;
    /**
     * Built at most once per attachment by showCoachMark and dropped on removal; while it is
     * non-null, no second coach mark is built.
     */
    ViewGroup coachMarkView;
    Runnable showCoachMarkRunnable;
    private final View.OnLayoutChangeListener layoutChangeListener = new LayoutChangeListener(this);

    /**
     * Classes checked by isTargetedActivity. Under Exclusive, matching activities are skipped;
     * under Inclusive, only matching activities get the button.
     */
    private List targetActivities = new ArrayList();
    private ActivitiesTargetingMethod targetingMethod = null;

    /**
     * Registers the three bus listeners; both constructors, including the deprecated public one,
     * run this first.
     */
    private LauncherButton() {
        EventBus.register(visibilityListener, Boolean.class, "launcher_visibility_change");
        EventBus.register(updateListener, EventBus.Event.class, "update_launch_button");
        EventBus.register(authStateListener, Boolean.class, "gd_authorized_state_changed");
    }

    @Deprecated
    public LauncherButton(Activity launcherActivity) {
        this();
        // The activity is set before the application, so button sizes are already read when the
        // package name and Logger are initialized.
        setActivity(launcherActivity);
        setApplication(launcherActivity.getApplication());
    }

    /**
     * Wraps a content view in a full-size container that matches the activity type
     * (CoordinatorLayout for AppCompat activities, RelativeLayout otherwise) and hooks the shared
     * layout-change listener to it.
     */
    private ViewGroup wrapInContainer(View container) {
        ViewGroup panel;
        ViewGroup.MarginLayoutParams fillParams;

        if (activity instanceof AppCompatActivity) {
            fillParams = new CoordinatorLayout.LayoutParams(CoordinatorLayout.LayoutParams.MATCH_PARENT, CoordinatorLayout.LayoutParams.MATCH_PARENT);
            panel = new CoordinatorLayout(activity);
        } else {
            fillParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            panel = new RelativeLayout(activity);
        }
        panel.setLayoutParams(fillParams);
        panel.addView(container, fillParams);
        panel.addOnLayoutChangeListener(layoutChangeListener);

        return panel;
    }
    public static String getPackageName() {
        return packageName;
    }
    
    /**
     * Places the button through top-left margins. The LayoutParams are rebuilt as the container's
     * own type, because CoordinatorLayout and RelativeLayout each need their own params class for
     * the margins to apply.
     */
    final void setButtonMargins(int left, int top) {
        View launchPadButton = getButtonView();
        ViewGroup.MarginLayoutParams params;

        if (launchPadButton != null) {
            if (containerView instanceof CoordinatorLayout) {
                params = new CoordinatorLayout.LayoutParams(launchPadButton.getLayoutParams());
            } else {
                params = new RelativeLayout.LayoutParams(launchPadButton.getLayoutParams());
            }
            params.setMargins(left, top, 0, 0);
            launchPadButton.setLayoutParams(params);
        }

    }

    /**
     * Also called with null on removal; the size fields then keep their last values.
     */
    private void setActivity(Activity activity) {
        this.activity = activity;

        // get dimension
        if (this.activity != null) {
            Resources r = this.activity.getResources();
            buttonSize = r.getDimensionPixelSize(R.dimen.launcher_button_size);
            buttonPadding = r.getDimensionPixelSize(R.dimen.launcher_button_padding);
        }
    }

    private void setApplication(Application application) {
        this.application = application;
        LauncherButton.packageName = this.application.getPackageName();
        Logger.init(this.application);
    }

    /**
     * Stores the shared flag and recomputes the button's visibility straight away.
     */
    final void setShowButton(boolean show) {
        showButton = show;
        updateVisibility();
    }

    /**
     * Any previous host is torn down first, so this instance keeps the button on one activity at a
     * time.
     */
    private void addButtonToActivity(Activity activity) {

        Logger.info(LauncherButton.class, "LAUNCHER_LIB", "Add Launcher button to activity " + activity);

        if (this.activity != null) {
            removeButtonFromActivity();
        }

        setActivity(activity);

        ViewGroup decorView = (ViewGroup) this.activity.getWindow().getDecorView();
        // The children are copied out before removeAllViews, because they must be detached before
        // they can be re-added under the new frame.
        List children = new ArrayList();
        for (int i = 0; i < decorView.getChildCount(); ++i) {
            children.add(decorView.getChildAt(i));
        }
        decorView.removeAllViews();
        if (this.activity instanceof AppCompatActivity) {
            containerView = new CoordinatorLayout(this.activity);
        } else {
            containerView = new RelativeLayout(this.activity);
        }
        decorView.addView(containerView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        contentFrame = new FrameLayout(this.activity);
        containerView.addView(contentFrame, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        for (int i = 0; i < children.size(); ++i) {
            View v = (View) children.get(i);
            // Each original child keeps its own LayoutParams inside the FrameLayout.
            contentFrame.addView(v, v.getLayoutParams());
        }

        // Attached only to the container, so the container's size changes reach
        // LayoutChangeListener.
        containerView.addOnLayoutChangeListener(layoutChangeListener);

    }

    /**
     * Makes sure the button exists and sits directly in the current container above the content,
     * then schedules a layout pass and shows coach mark 1 if it has not been seen. A null activity
     * makes this a no-op.
     */
    final void refreshButton() {

        if (activity != null) {

            View launchPadButton = getButtonView();
            if (launchPadButton == null) {
                createButtonView();
            } else {
                // The button was found somewhere under the container; if it is nested deeper than
                // a direct child, it is moved up to be one.
                ViewGroup parent = (ViewGroup) launchPadButton.getParent();
                // it can be detached from hierarchy
                if (parent != containerView) {
                    parent.removeView(launchPadButton);
                    containerView.addView(launchPadButton, launchPadButton.getLayoutParams());
                }
                else {
                    // make sure button stays on top
                    launchPadButton.bringToFront();
                    // call requestLayout and invalidate for old devices
                    if (Build.VERSION.SDK_INT < 19) {
                        launchPadButton.requestLayout();
                        launchPadButton.invalidate();
                    }
                }
            }

            scheduleRefresh();

            if (CoachMarks.shouldShow(1)) {
                showCoachMark();
            }
        }
    }

    /**
     * Reverses addButtonToActivity. The content frame's children go back into the decor view with
     * their own LayoutParams, the container is emptied and detached, and every per-activity view
     * is cleared before the activity is set to null. Without an activity or window, it returns and
     * leaves state untouched.
     */
    private void removeButtonFromActivity() {

        if (activity == null || activity.getWindow() == null) {
            return;
        }

        Logger.info(LauncherButton.class, "LAUNCHER_LIB", "Remove Launcher button from activity " + activity);

        // The pending coach-mark runnable is cancelled first, while containerView is still set for
        // removeCallbacks.
        cancelCoachMark();

        ViewGroup decorView = (ViewGroup) activity.getWindow().getDecorView();
        List children = new ArrayList();
        for (int i = 0; i < contentFrame.getChildCount(); ++i) {
            View v = contentFrame.getChildAt(i);
            children.add(v);
        }

        contentFrame.removeAllViews();
        containerView.removeAllViews();
        containerView.removeOnLayoutChangeListener(layoutChangeListener);
        decorView.removeView(containerView);
        for (int i = 0; i < children.size(); ++i) {
            View v = (View) children.get(i);
            decorView.addView((View) children.get(i), v.getLayoutParams());
        }

        coachMarkView = null;
        contentFrame = null;
        containerView = null;

        setActivity(null);
    }

    /**
     * The view id depends on the activity type and matches the layout chosen in createButtonView.
     */
    private View getButtonView() {
        if (containerView == null) return null;

        return activity instanceof AppCompatActivity
                ? containerView.findViewById(R.id.launchpad_button_compat)
                : containerView.findViewById(R.id.launchpad_button);
    }

    private View createButtonView() {
        LayoutInflater layoutInflater = LayoutInflater.from(activity);
        View retVal;
        // we don't want it to show up because it will be moved to proper place
        // on layout listener
        if (activity instanceof AppCompatActivity) {
            retVal = layoutInflater.inflate(R.layout.launchpad_button_compat, null);
        } else {
            retVal = layoutInflater.inflate(R.layout.launchpad_button, null);
        }

        retVal.setAlpha(transparency);
        retVal.setVisibility(View.INVISIBLE);
        ViewGroup.MarginLayoutParams params;

        // The compat layout's FloatingLauncherButton gets CoordinatorLayout params with no gravity
        // and no behavior, so margins alone place it; other buttons get RelativeLayout params.
        if (retVal instanceof FloatingLauncherButton) {
            ((FloatingLauncherButton) retVal).setBackgroundTintList(null);
            params = new CoordinatorLayout.LayoutParams(CoordinatorLayout.LayoutParams.WRAP_CONTENT, CoordinatorLayout.LayoutParams.WRAP_CONTENT);
            ((CoordinatorLayout.LayoutParams) params).gravity = Gravity.NO_GRAVITY;
            ((CoordinatorLayout.LayoutParams) params).setBehavior(null);
        } else {
            params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        }

        containerView.addView(retVal, params);
        // One TouchHandler serves both touches on the button and drag events on the container, so
        // the two share drag state.
        TouchHandler td = new TouchHandler(retVal);
        retVal.setOnTouchListener(td);
        containerView.setOnDragListener(td);
        return retVal;
    }

    /**
     * Builds the overlay once per attachment, wires its dismiss listener, and schedules a runnable
     * 200 ms later.
     */
    private void showCoachMark() {
        if (coachMarkView == null) {
            coachMarkView = new RelativeLayout(activity);
            LayoutInflater layoutInflater = LayoutInflater.from(activity);
            View v = layoutInflater.inflate(R.layout.launchpad_coachmark, null);
            v.setOnClickListener(new ButtonDismissListener(this, v));
            coachMarkView.addView(v, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
            scheduleCoachMark();
        }
    }

    /**
     * Cancelling first keeps at most one coach-mark runnable pending.
     */
    private void scheduleCoachMark() {
        cancelCoachMark();
        showCoachMarkRunnable = new ButtonReattachRunnable(this);
        containerView.postDelayed(showCoachMarkRunnable, 200);
    }

    private void cancelCoachMark() {
        if (showCoachMarkRunnable != null) {
            containerView.removeCallbacks(showCoachMarkRunnable);
            showCoachMarkRunnable = null;
        }
    }

    /**
     * Initializes HostingApp, builds an instance and registers the lifecycle callbacks that drive
     * it. A null list counts as empty. Under Exclusive, GD internal, ICC-receiving and LaunchPad
     * activities are added to the list so they never get the button; under Inclusive, the list
     * alone decides.
     */
    public static void initForApplication(Application application, Collection activitiesToIgnore, ActivitiesTargetingMethod method) {

        HostingApp.getInstance().initialize(application);

        LauncherButton lb = new LauncherButton();
        lb.setApplication(application);

        if (activitiesToIgnore != null) {
            lb.targetActivities.addAll(activitiesToIgnore);
        }

        if (method == ActivitiesTargetingMethod.Exclusive) {

            lb.targetActivities.add(GDInternalActivity.class);
            lb.targetActivities.add(GDIccReceivingActivity.class);
            lb.targetActivities.add(LaunchPadActivity.class);
        }

        lb.targetingMethod = method;

        application.registerActivityLifecycleCallbacks(new LifecycleCallbacks(lb));
    }

    class ButtonLayoutTransition extends LayoutTransition {
        public ButtonLayoutTransition() {
            // Attaches a TransitionEndListener bound to this transition and the enclosing button.
            this.addTransitionListener(new TransitionEndListener(this, LauncherButton.this));
        }
    }

    public enum ActivitiesTargetingMethod {
        Exclusive,
        Inclusive;
    }

    /**
     * Ties the button to the activity lifecycle; only pause, resume and stop do any work.
     */
    private static class LifecycleCallbacks implements Application.ActivityLifecycleCallbacks {

        private final LauncherButton owner;

        public LifecycleCallbacks(LauncherButton owner) {
            this.owner = owner;
        }

        /**
         * Returns true when the activity should be skipped. For example, under Exclusive with
         * LaunchPadActivity listed, a LaunchPadActivity or subclass returns true and an unlisted
         * activity returns false; under Inclusive the results are reversed.
         */
        private boolean isTargetedActivity(Activity activity) {

            for (Object aClass : this.owner.targetActivities) {
                Class targetedActivity = (Class) aClass;
                if (targetedActivity.isAssignableFrom(activity.getClass())) {
                    return this.owner.targetingMethod == ActivitiesTargetingMethod.Exclusive;
                }
            }

            return this.owner.targetingMethod == ActivitiesTargetingMethod.Inclusive;
        }

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
        }

        @Override
        public void onActivityPaused(Activity activity) {
            // Any pause clears the shared flag, whether or not the activity is targeted; a later
            // onResume on an eligible, authorized activity sets it again.
            if (owner != null) {
                owner.setShowButton(false);
            }
        }

        @Override
        public void onActivityResumed(Activity activity) {
            if (isTargetedActivity(activity)) {
                return;
            }

            // The button is moved only when a different activity resumes; onResume then runs every
            // time to recheck authorization and refresh.
            if (owner.activity != activity) {
                owner.addButtonToActivity(activity);
            }

            owner.onResume();
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }

        @Override
        public void onActivityStarted(Activity activity) {
        }

        @Override
        public void onActivityStopped(Activity activity) {

            if (isTargetedActivity(activity)) {
                return;
            }

            // it could happen if there are multiple activities
            // and maybe some more case when activity started
            // before resumed for old activity
            if (owner.activity == activity) {
                owner.removeButtonFromActivity();
            }
        }
    }

    /**
     * Handles touches on the button and drag events on the container. A press shows the pressed
     * state after 150 ms and opens the launch pad on release. Movement past the slop cancels the
     * press and starts a platform drag, and the drop point becomes the new button position.
     */
    class TouchHandler implements Handler.Callback, View.OnDragListener, View.OnTouchListener {
        final LauncherButton button = LauncherButton.this;
        /**
         * Window locations of the container and the button, filled on ACTION_DOWN to compute
         * offsets.
         */
        private final int[] containerLocation = new int[2];
        private final int[] viewLocation = new int[2];

        /**
         * Runs on the creating thread's looper, with this class as the callback for delayed
         * presses.
         */
        private final Handler handler = new Handler(this);

        /**
         * Local state for drags started here; onDrag refuses any drag that carries a different
         * token.
         */
        private final Object dragToken = new Object();
        private final float touchSlop;
        /**
         * The button's top-left offset and center inside the container, captured at touch-down.
         */
        private float offsetX;
        private float offsetY;
        private float centerX;
        private float centerY;
        private boolean pressed;
        private float downX;
        private float downY;
        private View view;

        /**
         * Set on ACTION_DROP so ACTION_DRAG_ENDED knows a position was already applied; cleared
         * when a drag starts.
         */
        private boolean dragging;
        private float dragX;
        private float dragY;

        private TouchHandler(View btnView) {
            this.view = btnView;
            DisplayMetrics displayMetrics = activity.getResources().getDisplayMetrics();
            float touchSlopDp = 25.0F;
            // Used as a squared-distance threshold. At density 2 it is 25*2*2 = 100, so a 10 px
            // move along one axis (squared 100) starts no drag, while 11 px (121) does.
            touchSlop = (touchSlopDp * displayMetrics.density) * displayMetrics.density;
        }

        private void startDrag() {
            // The ClipData is empty apart from the private MIME type; the token passed as local
            // state is what identifies the drag.
            ClipData data = new ClipData("", mimeTypes, new ClipData.Item(""));
            view.startDrag(data, new View.DragShadowBuilder(view), dragToken, 0);
        }

        /**
         * Turns a point relative to the container into the button's new top-left. With offsetX 100
         * and width 100, centerX is 150, so a drop at x 400 gives 400 - 150 + 100 = 350.
         */
        private void updateLayoutPosition(float x, float y) {
            float newX = x - centerX;
            float newY = y - centerY;
            int roundX = Math.round(newX + offsetX);
            int roundY = Math.round(newY + offsetY);
            layoutHelper.adjustPosition(roundX, roundY);
        }

        /**
         * Removes any queued delayed press before clearing the state, so a pending message cannot
         * press the view again.
         */
        private void cancelPress(View v) {
            handler.removeMessages(1);
            v.setPressed(false);
        }

        /**
         * Keeps at most one delayed press pending; a zero delay presses at once.
         */
        private void pressAfterDelay(View v, long delayMillis) {
            handler.removeMessages(1);
            if (delayMillis == 0L) {
                v.setPressed(true);
            } else {
                Message message = handler.obtainMessage(1, v);
                handler.sendMessageDelayed(message, delayMillis);
            }

        }

        @Override
        public boolean handleMessage(Message msg) {
            // Message 1 carries the view to press; every message is reported as handled.
            switch (msg.what) {
                case 1:
                    View view = (View) msg.obj;
                    view.setPressed(true);
                default:
                    return true;
            }
        }

        @Override
        public boolean onDrag(View v, DragEvent event) {
            // Drags not started by this handler are refused.
            if (event.getLocalState() != dragToken) return false;
            boolean retVal = true;

            switch (event.getAction()) {
                case DragEvent.ACTION_DRAG_STARTED:
                    dragging = false;
                    break;
                case DragEvent.ACTION_DRAG_LOCATION:
                    this.dragX = event.getX();
                    this.dragY = event.getY();
                    break;
                case DragEvent.ACTION_DROP:
                    this.dragging = true;
                    updateLayoutPosition(event.getX(), event.getY());
                    break;
                case DragEvent.ACTION_DRAG_ENDED:
                    // not dropped on the container: use the last known drag location
                    if (!this.dragging) {
                        // Uses the last ACTION_DRAG_LOCATION point, which stays 0,0 if no location
                        // event arrived.
                        updateLayoutPosition(this.dragX, this.dragY);
                    }
                    break;
                default:
                    // ignore
                    retVal = false;
                    break;

            }

            return retVal;
        }

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            boolean retVal = true;
            switch (event.getAction()) {
                // Captures geometry for a later drag and delays the pressed state by 150 ms, so a
                // quick drag cancels the press before it shows.
                case MotionEvent.ACTION_DOWN:
                    this.pressed = true;
                    containerView.getLocationInWindow(containerLocation);
                    this.view.getLocationInWindow(this.viewLocation);
                    this.offsetX = viewLocation[0] - containerLocation[0];
                    this.offsetY = viewLocation[1] - containerLocation[1];
                    // Integer division halves the size before conversion, so a width of 101 adds
                    // 50.
                    this.centerX = this.offsetX + (float) (this.view.getWidth() / 2);
                    this.centerY = this.offsetY + (float) (this.view.getHeight() / 2);
                    this.downX = event.getX();
                    this.downY = event.getY();
                    pressAfterDelay(this.view, 150L);
                    break;
                case MotionEvent.ACTION_MOVE:
                    if (this.pressed) {
                        float dx = event.getX() - downX;
                        float dy = event.getY() - downY;
                        // Compares the squared distance to touchSlop, so no square root is needed.
                        if (dx * dx + dy * dy > touchSlop) {
                            this.pressed = false;
                            cancelPress(view);
                            startDrag();
                        }
                    }
                    break;
                case MotionEvent.ACTION_UP:
                    // Still pressed means no drag started, so the release counts as a tap.
                    if (pressed) {
                        this.pressed = false;
                        Intent intent = new Intent(activity, LaunchPadActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                        // Started for result with HostingApp's request code, so any result reaches
                        // this activity under that code.
                        activity.startActivityForResult(intent, HostingApp.getInstance()
                                .getHostingAppRequestCode());
                        // touch protection
                        activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                        // FLAG_NOT_TOUCHABLE makes the window ignore touches;
                        // ClearWindowFlagRunnable is posted on the decor view 200 ms later.
                        activity.getWindow().getDecorView().postDelayed(new ClearWindowFlagRunnable(this), 200L);
                    }
                    // The press is cleared on every release, whether or not it was a tap.
                    cancelPress(view);
                    break;
                default:
                    retVal = false;
                    break;
            }

            return retVal;
        }


    }

    /**
     * Requires a container. Removing first keeps a single pending pass, so repeated calls within
     * 100 ms push it back.
     */
    final void scheduleRefresh() {
        containerView.removeCallbacks(updateRunnable);
        containerView.postDelayed(updateRunnable, 100L);
    }

    /**
     * Reposts every 100 ms until the container is measured. Only the case where both sides are
     * zero retries; a 0 x 500 container passes through.
     */
    final void updateLayout() {
        if (containerView == null) return;
        int width = containerView.getWidth();
        int height = containerView.getHeight();

        // if view has no dimension then we should rechedule in 100ms
        if (width == 0 && height == 0) {
            scheduleRefresh();
            return;
        }

        // Created on the first measured pass and kept afterwards, so later passes only send the
        // container size again.
        if (layoutHelper == null) {
            initLayoutHelper();
        }

        layoutHelper.setContainerSize(width, height);
    }

    private void initLayoutHelper() {
        layoutHelper = new PositionTracker();
        layoutHelper.setInset(buttonPadding);
        layoutHelper.setButtonSize(buttonSize);
        layoutHelper.setListener(new PositionUpdateListener(this));
    }

    /**
     * Visible only when coach mark 1 has been seen, the shared flag is on and the tracker has a
     * position; otherwise INVISIBLE, which keeps the button's layout space.
     */
    private int computeVisibility() {
        boolean coachMarks = CoachMarks.shouldShow(1);
        boolean hasPosition = layoutHelper != null && layoutHelper.isPositionSet();
        return !coachMarks && showButton && hasPosition
                ? View.VISIBLE : View.INVISIBLE;
    }

    final void updateVisibility() {
        View launchPadButton = getButtonView();
        if (launchPadButton != null) {
            int visible = computeVisibility();
            // Skips setVisibility and the log line when the value is unchanged.
            if (launchPadButton.getVisibility() != visible) {
                Logger.info(LauncherButton.class, "LAUNCHER_LIB", "Launcher Button: set visible to " + (visible == View.VISIBLE));
                launchPadButton.setVisibility(visible);
            }
        }

    }

    /**
     * Wraps the view and returns the new container for the caller to install.
     */
    @Deprecated
    public ViewGroup addButtonToView(View view) {
        containerView = wrapInContainer(view);
        return containerView;
    }

    public float getTransparency() {
        return transparency;
    }

    /**
     * For an unauthorized host it returns at once, leaving showButton as the last pause set it.
     * Otherwise it sets the flag and posts resumeRunnable to a later main-loop turn.
     */
    public void onResume() {

        if (!HostingApp.getInstance().isAuthorized()) {
            Logger.info(LauncherButton.class, "LAUNCHER_LIB", "Launcher Button: hosting app is not authorized to show launcher button");
            return;
        }

        setShowButton(true);

        if (containerView != null) {
            containerView.post(resumeRunnable);
        } else {
            Logger.error(LauncherButton.class, "LAUNCHER_LIB", "Launcher Button: onResume: views container is not ready");
        }
    }

    @Deprecated
    public void setContentView(int resId) {
        // Needs an activity. The view is inflated without a parent, wrapped, and installed as the
        // activity's content.
        View contentView = LayoutInflater.from(activity).inflate(resId, null);
        containerView = wrapInContainer(contentView);
        activity.setContentView(containerView);
    }

    @Deprecated
    public void setContentView(View view) {
        containerView = wrapInContainer(view);
        activity.setContentView(containerView);

    }

    /**
     * The zero check runs only when the button exists; a zero set before that is stored unchanged
     * and applied when the button is next created.
     */
    public void setTransparency(float transparency) {
        this.transparency = transparency;
        View launcherButton = this.getButtonView();
        if (launcherButton != null) {
            if (this.transparency == 0.0f) {
                this.transparency = .9f;
            }
            launcherButton.setAlpha(this.transparency);
        }
    }
}
