/*
 * Sends one ServiceRequest at a time to an HttpFetchHandler running on its own HandlerThread, and
 * passes each reply to a ResponseCallback. The dispatcher is itself the reply handler, so
 * callbacks run on the Looper of the thread that created it.
 */
package com.solmetro.launcher.comms;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

public class RequestDispatcher extends Handler{

    private ResponseCallback listener = null;
    private ServiceRequest pendingRequest = null;
    private HandlerThread workerThread;
    private HttpFetchHandler workerHandler;

    public RequestDispatcher() {
        workerThread = new HandlerThread("HttpHandler");
        workerThread.start();
        workerHandler = new HttpFetchHandler(workerThread.getLooper(), this);
    }


    public void setListener(ResponseCallback listener){
        this.listener = listener;
    }

    public synchronized boolean isIdle() {
        return workerHandler != null && pendingRequest == null;
    }

    /**
     * Returns false and queues nothing while a request is pending, so the caller must try again
     * later.
     */
    public synchronized boolean dispatch(ServiceRequest request) {
        if (isIdle()) {
            this.pendingRequest = request;
            workerHandler.sendMessage(Message.obtain(workerHandler, 0, request));
            return true;
        }
        return false;
    }

    @Override
    public void handleMessage(Message msg) {
        ServiceRequest request = pendingRequest;
        // Cleared before the callback, so onResponse can dispatch the next request straight away.
        pendingRequest = null;
        if(listener != null){
            listener.onResponse(request, (ServiceResponse) msg.obj);
        }
    }
}
