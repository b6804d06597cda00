/*
 * Runnable that turns an incoming Intent into side-channel data for IccManager. run sets the
 * manager's state to 2. It then parses the Intent together with the calling component and hands
 * the parsed service, channel, timestamp, signature, nonce and raw JSON to onSideChannelData. When
 * that call returns false, the original Intent is passed to dispatchIntent instead. An Intent that
 * does not parse sets the state back to 0.
 */
package com.solmetro.gt.ndkproxy.icc;

import android.content.ComponentName;
import android.content.Intent;

import com.solmetro.gt.common.ApiIntent;
import com.solmetro.gt.common.ApiIntentParser;
import com.solmetro.gt.transport.sender.MessageSender;
import com.solmetro.gt.ndkproxy.util.GTLog;

public final class ConnectionTask
        implements Runnable {

    private static final String TAG = ConnectionTask.class.getName();
    final Intent intent;
    final IccManager iccManager;
    final ComponentName callingActivity;
    final MessageSender sideChannel;

    public ConnectionTask(Intent intent, IccManager iccManager, ComponentName callingActivity, MessageSender sideChannel) {
        this.intent = intent;
        this.iccManager = iccManager;
        this.callingActivity = callingActivity;
        this.sideChannel = sideChannel;
    }

    @Override
    public final void run() {

        // Set before parsing, so the state is 2 for the whole run; within this method only the
        // parse-failure branch changes it again.
        iccManager.setIccManagerState(2);

        GTLog.log(16, TAG, "run() IN: sideChannel:" + sideChannel + ", callingActivity:" + callingActivity + "\n");

        ApiIntent apiIntent = ApiIntentParser.parse(intent, callingActivity);

        if (apiIntent != null) {

            String serviceId = apiIntent.serviceId;
            String channelId = apiIntent.channelId;
            String timeStamp = apiIntent.timeStamp;
            String applicationId = apiIntent.applicationId;

            if (!iccManager.onSideChannelData(serviceId,channelId,timeStamp,apiIntent.signature,apiIntent.nonce,apiIntent.rawJsonData)) {
                GTLog.log(16, TAG, "run(): sideChannel: queuing for later processing: " + sideChannel + ", callingActivity:" + callingActivity + "\n");
                iccManager.dispatchIntent(intent, callingActivity);
            }
        } else {
            iccManager.setIccManagerState(0);
        }

        GTLog.log(16, TAG, "run() OUT\n");
    }

}
