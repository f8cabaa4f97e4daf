/*
 * Listens to the hardware step counter and turns its running total into a per-day count, which it
 * broadcasts on every sensor event. The total seen at the start of each day is kept in the private
 * step_service preferences under day and base, so it survives restarts of the service. On a device
 * without the sensor nothing is registered, so nothing is ever broadcast.
 */
package com.belrofen.step.lib;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.IBinder;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Counts today's steps from the step counter sensor (its total since boot less its value at the
 * start of the day) and broadcasts each count as "step_counter_in_background" with "count".
 */
public class StepService extends Service implements SensorEventListener {

    /**
     * The preferences file holds day (yyyyMMdd) and base (the counter total when that day was
     * first seen).
     */
    private static final String PREFS = "step_service";
    private SensorManager mSensorManager;

    @Override
    public void onCreate() {
        super.onCreate();
        mSensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        Sensor counter = mSensorManager.getDefaultSensor(Sensor.TYPE_STEP_COUNTER);
        if (counter != null) {
            mSensorManager.registerListener(this, counter, SensorManager.SENSOR_DELAY_NORMAL);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_STICKY;
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // The counter reports its total since boot as a float; the cast cuts it to an int.
        int total = (int) event.values[0];
        String today = new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date());
        SharedPreferences prefs = getSharedPreferences(PREFS, MODE_PRIVATE);
        int base = prefs.getInt("base", 0);
        // On the first event of a new day, or when no day is stored yet, the current total becomes
        // the base, so the count restarts at 0. Example: a total of 12000 on the first event today
        // sets base 12000, and a later total of 12500 broadcasts 500.
        if (!today.equals(prefs.getString("day", null))) {
            base = total;
            prefs.edit().putString("day", today).putInt("base", base).apply();
        }
        Intent intent = new Intent("step_counter_in_background");
        intent.setPackage(getPackageName());
        intent.putExtra("count", total - base);
        sendBroadcast(intent);
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    @Override
    public void onDestroy() {
        mSensorManager.unregisterListener(this);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
