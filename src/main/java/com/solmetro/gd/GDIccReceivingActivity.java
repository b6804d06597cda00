package com.solmetro.gd;

import com.solmetro.gt.ndkproxy.icc.IccActivity;

/**
 * Receives the ICC intents other GD applications send to this one and hands them to the ICC controller
 * (which <code>GDAndroid.activityInit</code> starts).
 */
public class GDIccReceivingActivity extends IccActivity {
}
