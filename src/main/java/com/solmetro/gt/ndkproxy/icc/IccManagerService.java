/*
 * Runs one background HandlerThread and a Messenger whose handler runs any Runnable placed in a
 * message's obj. onCreate starts the thread, marks the service initialized, wakes any waiters and
 * sends a GTInitRunnable as the thread's first task. onBind hands out the Messenger's binder.
 * onStartCommand blocks its caller until the initialized flag is set, then returns
 * START_NOT_STICKY. A Runnable travels only as a plain object reference, so this path works only
 * within one process.
 */
package com.solmetro.gt.ndkproxy.icc;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.Process;
import android.os.RemoteException;

import com.solmetro.gt.ndkproxy.util.GTLog;

/**
 * The ICC service: runs the ICC handler thread that IccManager sends its tasks to (same process).
 * <p>
 * It starts the handler thread and posts the GT initialization task to it.
 * </p>
 */
public class IccManagerService extends Service {

    private static final String TAG = IccManagerService.class.getSimpleName();

    /**
     * Created in startHandlerThread; onBind returns its binder.
     */
    Messenger messenger = null;

    private HandlerThread looperThread = null;

    /**
     * Guarded by the service's monitor; awaitInitialization waits on it and startHandlerThread
     * sets it and calls notifyAll.
     */
    private boolean initialized = false;

    @Override
    public void onCreate() {
        super.onCreate();
        startHandlerThread();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return awaitInitialization(intent, flags, startId);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return messenger.getBinder();
    }

    /**
     * Blocks until the handler thread is running.
     */
    final int awaitInitialization(Intent intent, int flags, int startId) {
        GTLog.write(16, TAG, "onStartCommand(" + intent + "," + " " + flags + ", " + startId + "): service is initialized, returning\n");

        // wait for service to complete initialization
        synchronized (this) {
            // The loop re-checks the flag after every wake-up, so spurious wake-ups and interrupts
            // only lead back to waiting.
            while (!initialized) {
                try {
                    wait();
                } catch (InterruptedException e) {
                    // do nothing, go to wait again
                }
            }
        }

        // we are initialized - service can process the request
        GTLog.write(16, TAG, "onStartCommand: service is initialized, returning\n");
        return Service.START_NOT_STICKY;
    }

    final void startHandlerThread() {
        GTLog.write(16, TAG, "startHandlerThread() IN");
        if (looperThread == null) {
            synchronized (this) {
                if (initialized) {
                    GTLog
                            .write(16, TAG, "******* GT ICC Service: initialization for the second time is not allowed!\n");
                    return;
                }
            }

            GTLog.write(16, TAG, "startHandlerThread() - starting handler thread");
            looperThread = new HandlerThread("GT IccManager Service", Process.THREAD_PRIORITY_BACKGROUND);
            looperThread.start();
            // getLooper blocks until the new thread has prepared its Looper, so the handler below
            // gets a live looper.
            Looper looper = looperThread.getLooper();

            synchronized (this) {
                // Set as soon as the looper exists, before the Messenger is built, which releases
                // callers blocked in awaitInitialization.
                initialized = true;
                notifyAll();
            }

            messenger = new Messenger(new IncomingHandler(looper));
            try {
                Message nextMessage = Message.obtain();
                // As the first message queued on the new thread, the GT initialization runs before
                // anything sent later through the messenger.
                nextMessage.obj = new GTInitRunnable();
                messenger.send(nextMessage);
            } catch (RemoteException e) {
                // RemoteException is rethrown as an unchecked exception, which fails onCreate.
                throw new RuntimeException("RemoteException during service thread initialization: ", e);
            }
        } else {
            GTLog.write(16, TAG, "******* GT ICC Service: service thread already started, no action\n");
        }
        GTLog.write(16, TAG, "startHandlerThread() OUT");
    }

    /**
     * <p/>
     * Handler that runs Runnable messages on the service thread.
     */
    static final class IncomingHandler extends Handler {

        public IncomingHandler(Looper looper) {
            super(looper);
        }

        @Override
        public final void handleMessage(Message msg) {
            GTLog.write(16, TAG, "GTICCService.IncomingHandler.handleMessage: " + msg + "\n");
            // Messages without a Runnable in obj are logged and otherwise ignored.
            if (msg.obj != null && (msg.obj instanceof Runnable)) {
                ((Runnable) msg.obj).run();
            }
        }

    }
}
