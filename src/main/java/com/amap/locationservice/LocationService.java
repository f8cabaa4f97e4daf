/*
 * Runs AMap location updates for as long as the service lives and sends each fix two ways: a fix
 * with error code 0 is inserted into location.db through LocationDBHelper, and every fix, failed
 * ones included, goes out as an app-local broadcast. onCreate builds the helper before starting
 * the client, so both exist before the first callback. onDestroy stops the client before closing
 * the database. START_STICKY asks the system to recreate the service after it is killed, which
 * runs onCreate again.
 */
package com.amap.locationservice;

import android.app.Service;
import android.content.ContentValues;
import android.content.Intent;
import android.os.IBinder;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps locating in the background: each good fix becomes a row of the location table, and every
 * fix is broadcast as "location_in_background" with its JSON under "result".
 */
public class LocationService extends Service implements AMapLocationListener {

    /**
     * Created once in onCreate and released in onDestroy; it calls onLocationChanged on this
     * service at the set interval.
     */
    private AMapLocationClient mClient;
    private LocationDBHelper mDbHelper;

    @Override
    public void onCreate() {
        super.onCreate();
        mDbHelper = new LocationDBHelper(this);
        AMapLocationClientOption option = new AMapLocationClientOption();
        option.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
        option.setNeedAddress(true);
        // The interval is in milliseconds: 10 * 1000 = 10000, so one fix about every 10 seconds.
        option.setInterval(10 * 1000);
        mClient = new AMapLocationClient(getApplicationContext());
        mClient.setLocationOption(option);
        mClient.setLocationListener(this);
        mClient.startLocation();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_STICKY;
    }

    @Override
    public void onLocationChanged(AMapLocation location) {
        // Error code 0 marks a usable fix, and only those become rows, so the table never holds
        // failed fixes.
        if (location.getErrorCode() == 0) {
            ContentValues values = new ContentValues();
            values.put("dateTime", location.getTime());
            values.put("lat", location.getLatitude());
            values.put("lng", location.getLongitude());
            mDbHelper.getWritableDatabase().insert("location", null, values);
        }
        try {
            JSONObject json = new JSONObject();
            json.put("errorCode", location.getErrorCode());
            json.put("latitude", location.getLatitude());
            json.put("longitude", location.getLongitude());
            json.put("city", location.getCity());
            json.put("address", location.getAddress());
            json.put("time", location.getTime());
            Intent intent = new Intent("location_in_background");
            // Restricts delivery to receivers inside this app's own package.
            intent.setPackage(getPackageName());
            intent.putExtra("result", json.toString());
            sendBroadcast(intent);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDestroy() {
        mClient.stopLocation();
        mClient.onDestroy();
        mDbHelper.close();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
