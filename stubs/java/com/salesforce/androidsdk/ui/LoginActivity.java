// Stands in for the Salesforce Mobile SDK fork: LoginActivity, the OAuth sign-in screen (a plain screen here).
package com.salesforce.androidsdk.ui;

import android.app.Activity;

public class LoginActivity extends Activity {
}
