/*
 * Keeps a started, unbound service running: it returns START_STICKY so the system recreates it
 * after killing it. When the user removes the app's task, it arms a one-shot alarm that restarts
 * the service one second later.
 */
package com.dg.android.soda.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.SystemClock;
import android.util.Log;

public class StickyService extends Service {
    private static final String TAG = StickyService.class.getSimpleName();


    public StickyService() {
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(TAG, "StickyService.onCreate");

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        Log.d(TAG, "StickyService.onStartCommand");

        // We want this service to continue running until it is explicitly
        // stopped, so return sticky.
        return START_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // Restart the service one second after its task has been removed
        Intent restartService = new Intent(getApplicationContext(),
                this.getClass());
        // The restart intent is pinned to this package and, via getClass, to this service class.
        restartService.setPackage(getPackageName());
        PendingIntent restartServicePI = PendingIntent.getService(
                getApplicationContext(), 1, restartService,
                PendingIntent.FLAG_ONE_SHOT);

        AlarmManager alarmService = (AlarmManager)getApplicationContext().getSystemService(Context.ALARM_SERVICE);
        // ELAPSED_REALTIME counts from boot and does not wake the device, so a sleeping device
        // delays the restart until it wakes.
        alarmService.set(
                AlarmManager.ELAPSED_REALTIME,
                SystemClock.elapsedRealtime() + 1000,
                restartServicePI);
    }

    /**
     * Returning null refuses all binding; the service is only used through start commands.
     */
    @Override
    public IBinder onBind(Intent intent) {

        return null;
    }

}
