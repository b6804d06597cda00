/*
 * Lists the settings actions in a fixed order: about, license, send log, refresh page, clear
 * cache, change password and logout. Each row holds a SettingListItem whose action constant tells
 * SettingsActivity what to run. getSettingItem maps a clicked position back to its item, and
 * isEnabled lets each item decide whether its row can be clicked.
 */
package com.solmetro.gdsf.ui;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.salesforce.androidsdk.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The rows of the settings screen, one per action of {@link SettingsActivity}.
 */
public class SettingsAdapter extends BaseAdapter {

	private final SettingsActivity mActivity;
	private final List<SettingListItem> mItems = new ArrayList<SettingListItem>();

	public SettingsAdapter(SettingsActivity activity) {
		mActivity = activity;
		// The order of these adds is the order on screen, and positions 0 to 6 index them.
		mItems.add(new SettingListItem.Item(R.string.gdsf_settings_about, true, SettingsActivity.ACTION_ABOUT_THIS_APP));
		mItems.add(new SettingListItem.Item(R.string.settings_license, true, SettingsActivity.ACTION_LICENSE));
		mItems.add(new SettingListItem.Item(R.string.gdsf_send_log, true, SettingsActivity.ACTION_UPLOAD_LOGS));
		mItems.add(new SettingListItem.Item(R.string.gdsf_refresh_page, true, SettingsActivity.ACTION_RELOAD));
		mItems.add(new SettingListItem.Item(R.string.settings_clear_cache, true, SettingsActivity.ACTION_CLEAR_CACHE));
		mItems.add(new SettingListItem.Item(R.string.settings_change_password, true, SettingsActivity.ACTION_CHANGE_PWD));
		mItems.add(new SettingListItem.Item(R.string.settings_logout, true, SettingsActivity.ACTION_LOGOUT));
	}

	public SettingListItem getSettingItem(int position) {
		return mItems.get(position);
	}

	@Override
	public int getCount() {
		return mItems.size();
	}

	@Override
	public Object getItem(int position) {
		return getSettingItem(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are positions, which stay valid because the list never changes after construction.
		return position;
	}

	@Override
	public boolean isEnabled(int position) {
		return getSettingItem(position).isEnabled();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		if (view == null) {
			view = mActivity.getLayoutInflater().inflate(R.layout.gdsf_settings_item, parent, false);
		}
		ListItemViewHolder holder = ListItemViewHolder.get(view);
		SettingListItem item = getSettingItem(position);
		holder.title.setText(item.getTitleResource());
		holder.description.setText(item.getDescription());
		// Visibility is set both ways because a recycled row may still carry the state of another
		// item's description.
		holder.description.setVisibility(item.getDescription() == null ? View.GONE : View.VISIBLE);
		return view;
	}
}
