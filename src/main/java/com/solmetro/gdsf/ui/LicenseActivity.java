/*
 * Settings sub-screen with an action bar, titled with the license string and showing the
 * gdsf_activity_license layout; gdActivityInit runs before the content view is set.
 */
package com.solmetro.gdsf.ui;

import android.os.Bundle;

import com.salesforce.androidsdk.R;

public class LicenseActivity extends SettingsBaseActivity {

    

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        GdsfDroidGapActivityHelper.gdActivityInit(this);
        
        setActionBar(true);
        setTitle(R.string.settings_license);
        setContentView(R.layout.gdsf_activity_license);


    }
}
