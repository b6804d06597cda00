/*
 * Delivers a Runnable to a Messenger by setting it as the obj of a pooled Message. If sending
 * throws a RemoteException, it is logged and the task is dropped, and the caller gets no signal of
 * the failure.
 */
package com.solmetro.gt.interdevice_icc;

import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.solmetro.gt.ndkproxy.util.GTLog;

public class MessengerTaskSender {

    private static final String logTag = MessengerTaskSender.class.getSimpleName();

    public static void postTask(Messenger target, Runnable task) {
        Message message = Message.obtain();
        message.obj = task;
        try {
            target.send(message);
        } catch (RemoteException e) {
            GTLog.log(12, logTag, "queueTaskForExecution " + e.toString());
        }
    }

}
