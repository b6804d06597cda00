/*
 * Read-only About screen showing the product version and build number, the GDAndroid library
 * version and the HostingApp launcher version. onCreate inflates the layout and keeps the three
 * text views, and onResume fills them again on each return to the foreground.
 */
package com.solmetro.gdsf.ui;

import android.os.Bundle;
import android.widget.TextView;

import com.solmetro.gd.GDAndroid;
import com.solmetro.gdsf.logging.SystemInfoLog;
import com.solmetro.launcher.HostingApp;
import com.salesforce.androidsdk.R;

public class AboutActivity extends com.solmetro.gdsf.ui.SettingsBaseActivity {
	
	private TextView tv_product=null;
	private TextView tv_sdk=null;
	private TextView tv_launcher=null;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setActionBar(true);
		setTitle(R.string.gdsf_settings_about);
		setContentView(R.layout.gdsf_about);
		
		tv_product = (TextView) findViewById(R.id.product_version);
		tv_sdk = (TextView) findViewById(R.id.gd_version);
		tv_launcher = (TextView) findViewById(R.id.launcherlib_version);

		GdsfDroidGapActivityHelper.gdActivityInit(this);

	}

	@Override
	protected void onResume() {
		super.onResume();
		
		String versionName = null;
	    String buildNumber = null;
		// One catch covers both lookups: if the first throws, neither value is set, and if the
		// second throws, only the build number stays null. Either way the nulls go into the format
		// and the other two versions still show.
		try {
			versionName = SystemInfoLog.getProductVersion();
			buildNumber = SystemInfoLog.sharedInstance().getProductBuildNumber();
		} catch (Exception e) {
			e.printStackTrace();
		}

		String version = getString(R.string.product_name_version);
		String versionSDK = getString(R.string.gd_version);
		String versionLauncher = getString(R.string.launcher_version);
		
		tv_product.setText(String.format(version, versionName, buildNumber));
		tv_sdk.setText(String.format(versionSDK, GDAndroid.getVersion()));
		tv_launcher.setText(String.format(versionLauncher, HostingApp.getInstance().getVersion()));

	}
}
