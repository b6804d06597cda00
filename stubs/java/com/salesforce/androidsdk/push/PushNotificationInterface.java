// Stands in for the Salesforce Mobile SDK fork: PushNotificationInterface, the app's handler of push messages.
package com.salesforce.androidsdk.push;

import android.content.Context;
import android.os.Bundle;

public interface PushNotificationInterface {

    void onPushMessageReceived(Bundle message);

    void set_ctx(Context ctx);

    int getNotificationID();
}
