package com.solmetro.gt.ndkproxy.icc;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * The ICC service: runs the ICC handler thread that IccManager sends its tasks to (same process).
 */
public class IccManagerService extends Service {
    private final IccService2 service = new IccService2();

    @Override
    public void onCreate() {
        super.onCreate();
        service.startService();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return service.awaitInitialization(intent, flags, startId);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return service.messenger.getBinder();
    }
}
