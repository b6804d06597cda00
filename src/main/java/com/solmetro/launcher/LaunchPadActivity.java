/*
 * Shows the launchpad screen, but only while HostingApp reports the user as authorized. It holds a
 * profile fragment, a pager of app pages, settings and close controls, and on phones a "NEW" tab
 * when quick actions exist. onCreate fills the TabHolder list and sets currentTab, then calls
 * setupViewPager and initTabs. After that, onTouch routes each press to close, to the settings
 * callback, or to tab activation. The currentTab, paused and restoringState fields are shared by
 * onCreate, onTouch and TabHolder.setActive, and together they decide whether touching the current
 * tab switches back to the apps landing.
 */
package com.solmetro.launcher;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.os.Bundle;
import android.support.v13.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;

import com.solmetro.gd.GDAndroid;
import com.solmetro.launcher.controller.LaunchpadController;
import com.solmetro.launcher.controller.UpdateListener;
import com.solmetro.launcher.utils.DeviceUtils;
import com.solmetro.launcher.utils.EventBus;
import com.solmetro.launcher.view.SectionsPager;
import com.solmetro.launcher.view.SectionsPager.SectionsPageIndicatorView;

import java.util.LinkedList;

public class LaunchPadActivity extends Activity implements View.OnTouchListener, UpdateListener {
    /**
     * Phones add a "NEW" holder only when quick actions exist; tablets add a single "APPS" holder.
     */
    private final LinkedList<TabHolder> tabs = new LinkedList<TabHolder>();
    private LaunchpadController controller;
    private SectionsPager.PageIndicator pageIndicator;
    private ViewPager viewPager;
    private FragmentPagerAdapter pagerAdapter;
    /**
     * Set in onPause and cleared in onResume and initTabs; while true, setActive re-activates the
     * current tab instead of switching it back to landing.
     */
    private boolean paused;
    /**
     * True only from a restoring onCreate until the end of initTabs, so that re-activating the
     * saved tab there does not switch it off.
     */
    private boolean restoringState;
    /**
     * Read in finish: back and the close button set it, so the slide-out animation plays;
     * onUserLeaveHint clears it.
     */
    private boolean animateExit;
    /**
     * Zero means not yet computed, or that the grid capacity came back as zero.
     */
    private int pageCount = 0;
    private String currentTab;
    /**
     * Registered in onCreate and unregistered in onDestroy.
     */
    private final EventBus.EventListener authListener = new AuthStateListener(this);

    private void showDetails(Fragment fragment, int id) {
        findViewById(R.id.section_landing).setVisibility(View.INVISIBLE);
        findViewById(R.id.section_details).setVisibility(View.VISIBLE);
        showFragment(fragment, id);
    }

    private void showFragment(Fragment fragment, int id) {
        FragmentManager fm = getFragmentManager();
        // Skips the transaction when this same fragment object already fills the container.
        if (fm.findFragmentById(id) != fragment) {
            fm.beginTransaction().replace(id, fragment).commit();
        }
    }

    private void initGDAndroid() {
        GDAndroid.getInstance().activityInit(this);
    }

    private void initController() {
        controller = LaunchpadController.getInstance();
        controller.setChangeListener(this);
    }

    /**
     * Needs the tabs list and currentTab from onCreate. For example, after restoring with "NEW",
     * restoringState is still true, so setActive shows the NEW details instead of falling back to
     * landing.
     */
    private void initTabs() {
        if (DeviceUtils.isTablet(this)) {
            findViewById(R.id.section_details).setVisibility(View.VISIBLE);
        } else if (currentTab.equals("APPS")) {
            showLanding();
        }

        for (TabHolder holder : tabs) {
            holder.setActive(holder.tabName.equals(currentTab));
        }

        restoringState = false;
        paused = false;

        // The close button fades in from fully transparent and forwards its presses to onTouch.
        View closeBtn = findViewById(R.id.launchpad_close);
        closeBtn.setOnTouchListener(this);
        closeBtn.setAlpha(0f);
        closeBtn.animate().alpha(1f);
    }

    private Fragment createNewFragment() {
        CreateNewFragment fragment = new CreateNewFragment();
        fragment.setAdapter(controller.getQuickActionAdapter());
        return fragment;
    }

    private void showLanding() {
        findViewById(R.id.section_landing).setVisibility(View.VISIBLE);
        findViewById(R.id.section_details).setVisibility(View.INVISIBLE);
    }

    private void setupViewPager() {
        BaseAdapter adapter = controller.getSectionAdapter();
        viewPager = (ViewPager) findViewById(R.id.viewPager);
        pageIndicator = (SectionsPageIndicatorView) findViewById(R.id.indicator);

        if (adapter != null && viewPager != null && pageIndicator != null)
            attachPagerAdapter();
    }

    /**
     * Computes the count lazily on first use and caches it in pageCount.
     */
    private int getPageCount() {
        if (pageCount == 0) computePageCount();
        return pageCount;
    }

    private void computePageCount() {
        int itemsPerPage = GridSizeCalculator.computeItemCapacity(this);
        int itemCount = controller.getSectionAdapter().getCount();

        if (itemsPerPage > 0) {
            // This is a ceiling division: 25 items at 12 per page give 2 + 1 = 3 pages, and 24
            // items give 2.
            pageCount = (itemCount / itemsPerPage) + (itemCount % itemsPerPage > 0 ? 1 : 0);
        }
    }

    /**
     * Builds a new adapter each time and rebinds the indicator to the pager; setActive also calls
     * it when returning to APPS.
     */
    private void attachPagerAdapter() {
        pagerAdapter = new TabPagerAdapter(getFragmentManager());
        viewPager.setAdapter(pagerAdapter);
        pageIndicator.setViewPager(viewPager);
    }

    @Override
    public void onUpdate() {
        // Recomputes the count before notifyDataSetChanged, so getCount reports the new number of
        // pages.
        computePageCount();
        if (pagerAdapter != null) {
            pagerAdapter.notifyDataSetChanged();
        }
    }

    public LaunchpadController getController() {
        return controller;
    }

    @Override
    public void finish() {
        super.finish();
        if (animateExit) {
            // Called after super.finish so the exit animation replaces the default; the 0 leaves
            // the incoming screen with no animation.
            overridePendingTransition(0, R.anim.dock_bottom_exit);
        }
    }

    @Override
    public void onBackPressed() {
        animateExit = true;
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        HostingApp app = HostingApp.getInstance();
        // Finishes before any layout or controller setup, so controller stays null and onDestroy
        // must cope with that.
        if (!app.isAuthorized()) {
            finish();
            return;
        }

        setContentView(R.layout.launchpad_activity);

        initGDAndroid();
        initController();

        EventBus.register(authListener, Boolean.class, "gd_authorized_state_changed");

        View tabNew = null;

        // Reads back the tab stored by onSaveInstanceState, falling back to "APPS" on a fresh
        // start or when nothing was saved.
        restoringState = savedInstanceState != null;
        currentTab = restoringState ? savedInstanceState.getString("CURRENT_TAB") : null;
        if (currentTab == null) currentTab = "APPS";

        showFragment(new ProfileFragment(), R.id.profile_row);

        View settingsView = findViewById(R.id.launchpad_tab_settings);
        settingsView.setOnTouchListener(this);

        // The NEW tab on phones, or the inline panel on tablets, is shown only when the controller
        // reports at least one quick action.
        boolean showNewTab = (controller.getQuickActionCount() != 0);

        if (!DeviceUtils.isTablet(this)) {
            tabNew = findViewById(R.id.launchpad_tab_new);
            if (showNewTab) {
                tabNew.setVisibility(View.VISIBLE);
                tabNew.setOnTouchListener(this);

                Fragment fragment = createNewFragment();
                tabs.add(new TabHolder(fragment, "NEW", tabNew));
            } else {
                tabNew.setVisibility(View.GONE);
                // With the NEW tab gone, settings is re-anchored: left and vertically centred in
                // landscape, top and horizontally centred in portrait.
                FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) settingsView.getLayoutParams();
                params.gravity = DeviceUtils.isLandscape(this) ? Gravity.CENTER_VERTICAL | Gravity.LEFT : Gravity.CENTER_HORIZONTAL | Gravity.TOP;
                settingsView.requestLayout();
            }
        } else {
            // Tablets show the quick-action fragment inline in the create_new container instead of
            // as a tab.
            View createNew = findViewById(R.id.create_new);
            if (showNewTab) {
                createNew.setVisibility(View.VISIBLE);
                Fragment fragment = createNewFragment();
                showFragment(fragment, R.id.create_new);
            } else {
                createNew.setVisibility(View.INVISIBLE);
            }

            View appsTabBody = findViewById(R.id.launchpad_tab_apps_layout);
            appsTabBody.setOnTouchListener(this);

            tabs.add(new TabHolder(null, "APPS", appsTabBody));

        }

        // The pager needs the controller from initController; initTabs runs last because it
        // activates holders from the filled tabs list.
        setupViewPager();
        initTabs();
    }

    @Override
    protected void onDestroy() {
        EventBus.unregister(authListener);
        // Detaches this activity as the controller's change listener and drops the reference; the
        // check covers the early finish for an unauthorized user.
        if (controller != null) {
            controller.clearChangeListener(this);
            controller = null;
        }
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Marks the pause so onResume knows to re-sync the tab activation.
        paused = true;
        EventBus.post(true, "launcher_visibility_change");

    }

    @Override
    protected void onResume() {
        super.onResume();

        if (tabs != null) {
            // Re-applies activation from currentTab while paused is still true, so the current tab
            // stays active.
            if (paused) {
                for (TabHolder holder : tabs) {
                    holder.setActive(holder.tabName.equals(currentTab));
                }
            }
        }
        paused = false;
        EventBus.post(false, "launcher_visibility_change");
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        savedInstanceState.putString("CURRENT_TAB", currentTab);
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        boolean result = false;
        // Only ACTION_DOWN is consumed; every other action returns false.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            result = true;
            int id = view.getId();
            if (id == R.id.launchpad_close) {
                animateExit = true;
                finish();
            } else if (id == R.id.launchpad_tab_settings) {
                // Sets result code 100, then asks HostingApp to post the settings callback to the
                // main thread if one is set, then closes.
                setResult(100);
                HostingApp.getInstance().dispatchCommandCallback();
                finish();
            } else {

            // Update the accessibility description of the "new" tab according to its activated state
            if (id == R.id.launchpad_tab_new) {
                boolean isActive = false;

                // Reads the activated state as it is at touch time, before the loop below changes
                // it, to pick the content description.
                for (int drawableState : view.getDrawableState()) {
                    if (drawableState == android.R.attr.state_activated) {
                        isActive = true;
                        break;
                    }
                }

                view.setContentDescription(
                        view.getResources().getString(
                                isActive ? R.string.accessibility_launchpad_tab_new
                                        : R.string.accessibility_launchpad_tab_close));

                view.sendAccessibilityEvent(AccessibilityEvent.TYPE_TOUCH_EXPLORATION_GESTURE_END);
            }


            // Activates the holder whose view was touched and deactivates the rest; touching the
            // current tab on a phone switches back to APPS.
            for (TabHolder holder : tabs) {
                holder.setActive(holder.viewId == id);
            }
            }
        }
        return result;

    }

    @Override
    protected void onUserLeaveHint() {
        super.onUserLeaveHint();
        // Finishes without the exit animation when the user leaves, for example via home.
        animateExit = false;
        finish();
    }

    /**
     * Pairs a tab's view, cached view id, name and optional fragment; only the phone "NEW" holder
     * carries a fragment.
     */
    private class TabHolder {
        final View view;
        final int viewId;
        private final Fragment fragment;
        private final String tabName;

        private TabHolder(Fragment fragment, String tabName, View view) {
            this.fragment = fragment;
            this.tabName = tabName;
            this.view = view;
            this.viewId = view.getId();
        }

        void setActive(boolean active) {
            if (active) {
                // Touching the tab that is already current on a phone, outside a restore or pause,
                // switches it off: landing is shown, currentTab becomes "APPS" and a new pager
                // adapter is attached.
                if (tabName.equals(currentTab) &&
                        !DeviceUtils.isTablet(getApplicationContext()) &&
                        !restoringState &&
                        !paused) {
                    view.setActivated(false);
                    showLanding();
                    currentTab = "APPS";
                    attachPagerAdapter();
                } else {
                    // Otherwise the tab becomes active and current; on phones the NEW tab's
                    // fragment fills the details section.
                    view.setActivated(true);
                    if (!DeviceUtils.isTablet(getApplicationContext())) {
                        if (tabName == "NEW")
                            showDetails(fragment, R.id.section_details);
                    }
                    currentTab = tabName;
                }
            } else view.setActivated(false);
        }
    }

    /**
     * Supplies one LaunchpadAppsFragment per page index, with the page total taken from
     * getPageCount.
     */
    private class TabPagerAdapter extends FragmentPagerAdapter {
        public TabPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            return getPageCount();
        }

        @Override
        public Fragment getItem(int position) {
            return LaunchpadAppsFragment.newInstance(position);
        }
    }
}
