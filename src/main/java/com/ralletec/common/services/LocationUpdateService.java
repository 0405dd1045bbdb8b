package com.ralletec.common.services;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Binder;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.ralletec.common.Guard911;
import com.ralletec.common.R;
import com.ralletec.common.utilities.RestApiHandler;

/**
 * Follows the device's position for the application and sends alerts with it. While an activity
 * is bound the service runs in the background; once unbound with updates running, it promotes
 * itself to a foreground service so that updates go on.
 */
public class LocationUpdateService extends Service implements LocationListener {

    public static final String ACTION_BROADCAST = "com.ralletec.common.services.broadcast";
    public static final String EXTRA_LOCATION = "location";
    private static final int NOTIFICATION_ID = 911;
    private static final long UPDATE_INTERVAL = 10000;

    private final IBinder binder = new LocalBinder();
    private boolean requestingUpdates = false;

    public class LocalBinder extends Binder {
        public LocationUpdateService getService() {
            return LocationUpdateService.this;
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        stopForeground(STOP_FOREGROUND_REMOVE);
        return binder;
    }

    @Override
    public void onRebind(Intent intent) {
        stopForeground(STOP_FOREGROUND_REMOVE);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        if (requestingUpdates) {
            Notification notification = new NotificationCompat.Builder(this, getString(R.string.default_notification_channel_id))
                    .setContentTitle(getString(R.string.app_name))
                    .setSmallIcon(R.drawable.icon_alert)
                    .setOngoing(true)
                    .build();
            startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION);
        }
        // True so that onRebind is called when an activity binds again.
        return true;
    }

    /**
     * Starts location updates; MainActivity calls it once fine location is granted. The service is
     * also started, so that it outlives the binding.
     */
    @SuppressLint("MissingPermission")
    public void requestLocationUpdates() {
        startService(new Intent(getApplicationContext(), LocationUpdateService.class));
        LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        try {
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, UPDATE_INTERVAL, 0, this, Looper.getMainLooper());
            requestingUpdates = true;
        } catch (SecurityException e) {
            Log.e("LocationUpdateService", "Location permission lost: " + e);
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        ((Guard911) getApplication()).setLastLocation(location);
        Intent intent = new Intent(ACTION_BROADCAST);
        intent.putExtra(EXTRA_LOCATION, location);
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
    }

    /**
     * Sends the alert for the stored user off the main thread, with the last fix (0,0 at 100 m
     * without one) and the site that the range check chose.
     */
    public void executeLeoAlert() {
        final Guard911 application = (Guard911) getApplication();
        final int userID = application.getEncryptedPreferences().getInt("UserID", 0);
        final Location location = application.getLocation();
        final int locationID = application.currentLocationID;
        new Thread(() -> {
            double accuracy = 100, latitude = 0, longitude = 0;
            if (location != null) {
                accuracy = location.getAccuracy();
                latitude = location.getLatitude();
                longitude = location.getLongitude();
            }
            String result = RestApiHandler.sendPushNotification("user-alert", userID, latitude, longitude, accuracy, "", locationID);
            Log.i("LocationUpdateService", "Alert sent: " + result);
        }).start();
    }

    @Override
    public void onDestroy() {
        ((LocationManager) getSystemService(Context.LOCATION_SERVICE)).removeUpdates(this);
        super.onDestroy();
    }
}
