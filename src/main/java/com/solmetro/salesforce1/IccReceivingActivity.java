/*
 * Activity for receiving inter-app messages, with all behavior inherited from
 * GDIccReceivingActivity.
 */
package com.solmetro.salesforce1;

import com.solmetro.gd.GDIccReceivingActivity;

public class IccReceivingActivity extends GDIccReceivingActivity {
}
