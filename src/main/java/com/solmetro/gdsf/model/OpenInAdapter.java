/*
 * Feeds a chooser list with a fixed snapshot of apps. Each row is a one-line text item showing the
 * app's label with its icon on the left. Rows are recycled through convertView, so getView
 * rewrites the text and the icon on every call.
 */
package com.solmetro.gdsf.model;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * The apps of an "Open in" chooser: each row shows the app's label and icon.
 */
public class OpenInAdapter extends BaseAdapter {

    private final Activity mActivity;
    private final List<App> mApps;

    public OpenInAdapter(Activity activity, Set<App> apps) {
        mActivity = activity;
        // Positions follow the set's iteration order at construction, and later changes to the set
        // are not seen.
        mApps = new ArrayList<App>(apps);
    }

    public App getApp(int position) {
        return mApps.get(position);
    }

    @Override
    public int getCount() {
        return mApps.size();
    }

    @Override
    public Object getItem(int position) {
        return getApp(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView view = (TextView) convertView;
        if (view == null) {
            view = (TextView) mActivity.getLayoutInflater().inflate(android.R.layout.select_dialog_item, parent, false);
        }
        PackageManager pm = mActivity.getPackageManager();
        App app = getApp(position);
        CharSequence name = app.getName(pm);
        // Falls back to the package name when the app gives no label.
        view.setText(name == null ? app.packageName : name);
        Drawable icon = app.getIcon(pm);
        if (icon != null) {
            // The icon side is 32 density-independent pixels, e.g. 64 px at density 2.0.
            // setCompoundDrawables draws nothing without bounds.
            int size = (int) (32 * mActivity.getResources().getDisplayMetrics().density);
            icon.setBounds(0, 0, size, size);
        }
        // A null icon also clears the icon a recycled row still carries.
        view.setCompoundDrawables(icon, null, null, null);
        return view;
    }
}
