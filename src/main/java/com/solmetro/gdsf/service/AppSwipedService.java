/*
 * Android started service that only logs its lifecycle calls, except that removing the app's task
 * from the recent-apps list ends the whole process. onBind throws, so the service can be started
 * but not bound, and each start returns START_NOT_STICKY.
 */
package com.solmetro.gdsf.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.solmetro.gdsf.logging.Log;

public class AppSwipedService extends Service {
    public static final String APP_SWIPED_SERVICE = "AppSwipedService";
    
    public AppSwipedService() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        // TODO: Return the communication channel to the service.
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public void onCreate() {
        Log.d(APP_SWIPED_SERVICE,"onCreate");
    }

    @Override
    public void onStart(Intent intent, int startId) {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(APP_SWIPED_SERVICE,"onStartCommand with intent: "+intent.getAction()+" with start id: "+startId);
        return Service.START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        Log.d(APP_SWIPED_SERVICE,"onDestroy");
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        Log.d(APP_SWIPED_SERVICE,"onTaskRemoved with intent: "+rootIntent.getAction());
        // Exit status 0 ends the entire process, taking down every component running in it, right
        // after the removal is logged.
        System.exit(0);
    }
}
