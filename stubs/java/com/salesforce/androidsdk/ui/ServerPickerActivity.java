// Stands in for the Salesforce Mobile SDK fork: ServerPickerActivity, the login host chooser (a plain screen here).
package com.salesforce.androidsdk.ui;

import android.app.Activity;

public class ServerPickerActivity extends Activity {
}
