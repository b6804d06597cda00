package com.solmetro.gdsf.ui;

import android.app.ActionBar;
import android.app.Activity;
import android.view.MenuItem;

/**
 * Base of the settings screens: an action bar whose home button goes back.
 */
public class SettingsBaseActivity extends Activity {

	protected void setActionBar(boolean homeAsUp) {
		ActionBar actionBar = getActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(homeAsUp);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
