/*
 * Estimates how many launcher grid items fit on one page from the display size, dimension
 * resources and font scale. computeItemCapacity divides an available grid width and height by a
 * cell size and rounds each quotient with a 0.9 threshold. The available area is the display minus
 * fixed paddings, bars and panels, with the formula chosen by DeviceUtils.isPortraitLayout and
 * DeviceUtils.hasNavigationBar. Grid widths, grid heights and status-bar heights are stored in
 * static fields on first computation, and no method here clears them, so later calls reuse the
 * first values.
 */
package com.solmetro.launcher;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.solmetro.launcher.utils.DeviceUtils;

public class GridSizeCalculator {
    /**
     * One slot per layout variant, where null means not yet computed; the primary width and
     * with-profile height serve portrait and the other two serve landscape, so after a rotation a
     * different slot is read.
     */
    private static Integer cachedPrimaryGridWidth, cachedSecondaryGridWidth, cachedHeightWithProfile, cachedHeightWithoutProfile,
    cachedStatusBarHeightPortrait, cachedStatusBarHeightLandscape;
    /**
     * Fractional part at or above which a row or column count is rounded up; any lower fraction is
     * dropped.
     */
    private static float roundingThreshold;

    static {
        roundingThreshold = 0.9F;
    }

    /**
     * Truncates toward zero, then adds one only when the fraction reaches the threshold: 3.95
     * becomes 4 and 3.85 stays 3. A negative value has a negative remainder, so it is only
     * truncated.
     */
    private static int roundWithThreshold(float value, float threshold) {
        int i = (int)value;
        if(value % 1.0F >= threshold) {
            ++i;
        }
        return i;
    }

    /**
     * Example: a 1000 px grid with 240 px cells gives 4.17 columns, rounded to 4; a 900 px height
     * with 200 px cells gives 4.5 rows, rounded to 4; the capacity is 16.
     */
    public static int computeItemCapacity(Context context) {
        float columns = GridSizeCalculator.getGridWidth(context) / (float) GridSizeCalculator.getGridCellWidth(context);
        float rows = GridSizeCalculator.getGridHeight(context) / (float) GridSizeCalculator.getGridCellHeight(context);
        int columnCount = GridSizeCalculator.roundWithThreshold(columns, roundingThreshold);
        int rowCount = GridSizeCalculator.roundWithThreshold(rows, roundingThreshold);
        return columnCount * rowCount;
    }

    /**
     * The horizontal gap is added to every cell, so it is counted once per column, including the
     * last one.
     */
    public static int getGridCellWidth(Context context) {
        Resources resources = context.getResources();
        return resources.getDimensionPixelSize(R.dimen.launchpad_apps_grid_item_width) + resources.getDimensionPixelSize(R.dimen.launchpad_apps_grid_item_horizontal_spacing);
    }

    /**
     * Only the label part grows with font scale and the icon part stays fixed. Example: icon
     * 60+8=68 and item height 100 leave a label of 32; at scale 1.3 the cell is 68+41.6, truncated
     * to 109.
     */
    public static int getGridCellHeight(Context context) {
        Resources resources = context.getResources();
        int icon = resources.getDimensionPixelSize(R.dimen.launchpad_sections_icon_height) + resources.getDimensionPixelSize(R.dimen.launchpad_sections_icon_margin_bottom);
        int label = resources.getDimensionPixelSize(R.dimen.launchpad_apps_grid_item_height) - icon;
        float scale = resources.getConfiguration().fontScale;
        float multiplier = 1.0F;
        // Scales below 1 are ignored, so small fonts do not shrink the cell below the resource
        // height.
        if(scale > 1.0F) {
            multiplier = scale;
        }

        return (int)(icon + label * multiplier);
    }

    /**
     * Landscape layouts use the secondary width and portrait layouts use the primary width.
     */
    private static int getGridWidth(Context context) {
        return !DeviceUtils.isPortraitLayout(context) ? GridSizeCalculator.getSecondaryGridWidth(context) : GridSizeCalculator.getPrimaryGridWidth(context);
    }

    /**
     * The portrait height reserves room for the profile panel and the action bar; the landscape
     * height reserves neither.
     */
    private static int getGridHeight(Context context) {
        return !DeviceUtils.isPortraitLayout(context) ? GridSizeCalculator.computeHeightWithoutProfile(context) : GridSizeCalculator.computeHeightWithProfile(context);
    }

    private static int getPrimaryGridWidth(Context context) {
        if(cachedPrimaryGridWidth != null ) {
            return cachedPrimaryGridWidth;
        }

        // The navigation-bar check runs only on the first call, and its result stays in the cached
        // width.
        if (DeviceUtils.hasNavigationBar(context)) {
            cachedPrimaryGridWidth = GridSizeCalculator.computeWidthWithNav(context);
        } else {
            cachedPrimaryGridWidth = GridSizeCalculator.computeWidthNoNav(context);
        }

        return cachedPrimaryGridWidth;
    }

    private static int computeHeightWithProfile(Context context) {
        if(cachedHeightWithProfile != null ) {
            return cachedHeightWithProfile;
        }
        Resources resources = context.getResources();
        // Screen height minus top and bottom padding, profile panel height, section padding and
        // margin, status bar, page indicator and action bar height.
        int screenAvailableHeight = GridSizeCalculator.getScreenHeight(context) - (resources.getDimensionPixelSize(R.dimen.launchpad_layout_padding_top) + resources.getDimensionPixelSize(R.dimen.launchpad_profile_layout_height) + resources.getDimensionPixelSize(R.dimen.launchpad_sections_layout_padding_top) + resources.getDimensionPixelSize(R.dimen.launchpad_sections_container_margin_top) + GridSizeCalculator.getStatusBarHeight(context) + (resources.getDimensionPixelSize(R.dimen.launchpad_page_indicator_height) + resources.getDimensionPixelSize(R.dimen.launchpad_action_bar_layout_height) + resources.getDimensionPixelSize(R.dimen.launchpad_layout_padding_bottom)));
        return cachedHeightWithProfile = screenAvailableHeight;
    }

    private static int getSecondaryGridWidth(Context context) {
        if(cachedSecondaryGridWidth != null ) {
            return cachedSecondaryGridWidth;
        }

        // With a navigation bar, the navigation panel and action bar widths are subtracted;
        // without one, the profile panel and action bar widths are subtracted.
        if ( DeviceUtils.hasNavigationBar(context)) {
            cachedSecondaryGridWidth = GridSizeCalculator.computeWidthWithNavAndActionBar(context);
        } else {
            cachedSecondaryGridWidth = GridSizeCalculator.computeWidthWithProfile(context);
        }

        return cachedSecondaryGridWidth;
    }

    private static int computeHeightWithoutProfile(Context context) {
        if (cachedHeightWithoutProfile != null) {
            return cachedHeightWithoutProfile;
        }
        Resources resources = context.getResources();
        // Same subtraction as the portrait height, but without the profile panel and action bar
        // heights.
        int screenAvailableHeight = GridSizeCalculator.getScreenHeight(context) - (resources.getDimensionPixelSize(R.dimen.launchpad_layout_padding_top) + resources.getDimensionPixelSize(R.dimen.launchpad_sections_layout_padding_top) + resources.getDimensionPixelSize(R.dimen.launchpad_sections_container_margin_top) + GridSizeCalculator.getStatusBarHeight(context) + (resources.getDimensionPixelSize(R.dimen.launchpad_page_indicator_height) + resources.getDimensionPixelSize(R.dimen.launchpad_layout_padding_bottom)));
        return cachedHeightWithoutProfile = screenAvailableHeight;
    }

    private static int computeWidthNoNav(Context context) {
        Resources resources = context.getResources();
        // The container margin is subtracted twice, once for each side, as in each width formula
        // below.
        int screenAvailableWidth = GridSizeCalculator.getScreenWidth(context) - (resources.getDimensionPixelSize(R.dimen.launchpad_layout_padding_left) + resources.getDimensionPixelSize(R.dimen.launchpad_sections_container_margin) + (resources.getDimensionPixelSize(R.dimen.launchpad_sections_container_margin) + resources.getDimensionPixelSize(R.dimen.launchpad_layout_padding_right)));
        return screenAvailableWidth;
    }

    private static int computeWidthWithProfile(Context context) {
        Resources resources = context.getResources();
        // Removes the profile panel, a separator line and the action bar width, besides the side
        // paddings and margins.
        int screenAvailableWidth = GridSizeCalculator.getScreenWidth(context) - (resources.getDimensionPixelSize(R.dimen.launchpad_layout_padding_left) + resources.getDimensionPixelSize(R.dimen.launchpad_profile_layout_width) + resources.getDimensionPixelSize(R.dimen.launchpad_vertical_separator_line_width) + resources.getDimensionPixelSize(R.dimen.launchpad_sections_container_margin) + (resources.getDimensionPixelSize(R.dimen.launchpad_sections_container_margin) + resources.getDimensionPixelSize(R.dimen.launchpad_action_bar_layout_width) + resources.getDimensionPixelSize(R.dimen.launchpad_layout_padding_right)));
        return screenAvailableWidth;
    }

    private static int computeWidthWithNav(Context context) {
        Resources resources = context.getResources();
        // Removes the navigation panel and a separator line, and reserves no action bar width.
        int screenAvailableWidth = GridSizeCalculator.getScreenWidth(context) - (resources.getDimensionPixelSize(R.dimen.launchpad_layout_padding_left) + resources.getDimensionPixelSize(R.dimen.launchpad_navigation_bar_layout_width) + resources.getDimensionPixelSize(R.dimen.launchpad_vertical_separator_line_width) + resources.getDimensionPixelSize(R.dimen.launchpad_sections_container_margin) + (resources.getDimensionPixelSize(R.dimen.launchpad_sections_container_margin) + resources.getDimensionPixelSize(R.dimen.launchpad_layout_padding_right)));
        return screenAvailableWidth;
    }

    private static int computeWidthWithNavAndActionBar(Context context) {
        Resources resources = context.getResources();
        // Same as the navigation variant, but it also reserves the action bar width.
        int screenAvailableWidth = GridSizeCalculator.getScreenWidth(context) - (resources.getDimensionPixelSize(R.dimen.launchpad_layout_padding_left) + resources.getDimensionPixelSize(R.dimen.launchpad_navigation_bar_layout_width) + resources.getDimensionPixelSize(R.dimen.launchpad_vertical_separator_line_width) + resources.getDimensionPixelSize(R.dimen.launchpad_sections_container_margin) + (resources.getDimensionPixelSize(R.dimen.launchpad_sections_container_margin) + resources.getDimensionPixelSize(R.dimen.launchpad_action_bar_layout_width) + resources.getDimensionPixelSize(R.dimen.launchpad_layout_padding_right)));
        return screenAvailableWidth;
    }

    /**
     * Fills a new metrics object for the default display on each call, through the window service.
     */
    private static DisplayMetrics getDisplayMetrics(Context context) {
        WindowManager windowManager = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics displayMetrics = new DisplayMetrics();
        windowManager.getDefaultDisplay().getMetrics(displayMetrics);
        return displayMetrics;
    }

    private static int getScreenWidth(Context context) {
        return GridSizeCalculator.getDisplayMetrics(context).widthPixels;
    }

    private static int getScreenHeight(Context context) {
        return GridSizeCalculator.getDisplayMetrics(context).heightPixels;
    }

    /**
     * The status bar height is cached per orientation; any orientation other than portrait uses
     * the landscape slot.
     */
    private static int getStatusBarHeight(Context context) {
        Resources resources = context.getResources();
        int orientation = resources.getConfiguration().orientation;
        if(orientation == Configuration.ORIENTATION_PORTRAIT && cachedStatusBarHeightPortrait != null) {
            return cachedStatusBarHeightPortrait;
        }

        if(orientation == Configuration.ORIENTATION_LANDSCAPE && cachedStatusBarHeightLandscape != null) {
            return cachedStatusBarHeightLandscape;
        }

        // Looks up the height by name among the platform's own dimensions; an id of 0 means not
        // found and gives a height of 0.
        int resourceId = resources.getIdentifier("status_bar_height", "dimen", "android");
        int statusBarHeight = resourceId > 0 ? resources.getDimensionPixelSize(resourceId) : 0;
        if(orientation == Configuration.ORIENTATION_PORTRAIT) {
            cachedStatusBarHeightPortrait = statusBarHeight;
        } else {
            cachedStatusBarHeightLandscape = statusBarHeight;
        }

        return statusBarHeight;
    }
}
