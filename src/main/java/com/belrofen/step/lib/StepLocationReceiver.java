/*
 * Listens for the "location_in_background" and "step_counter_in_background" broadcasts, caches the
 * latest location fields and step count, and passes each accepted update to every registered
 * listener. The constructor registers the receiver on the application context at once through
 * init(), and it stays registered until destory() is called. Callbacks run on the thread that
 * delivers the broadcast, and the cached fields written there are read by the getters and by
 * subclasses.
 */
package com.belrofen.step.lib;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.util.Log;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class StepLocationReceiver {

    private static final String TAG = "StepLocationReceiver";

    /**
     * Callbacks fired after each accepted broadcast; listenCount is the number of listeners
     * registered at the moment of the call.
     */
    public interface StepLocationListener {
        public void onStepChanged(int stepCount);

        public void onLocationChanged(double latitude, double longitude, String city, String address, int listenCount);
    }

    private BroadcastReceiver locationChangeBroadcastReceiver;
    protected Context appContext;
    protected int mStepCount;
    protected String mLocationResult;
    protected double mLatitude, mLongitude;
    protected String mCity;
    protected String mAddress;
    protected long mLocationTime;

    /**
     * Listeners are notified in registration order; registerListenner keeps each listener in the
     * list at most once, as judged by equals.
     */
    private ArrayList<StepLocationListener> mListeners = new ArrayList<>();

    public StepLocationReceiver(Context context) {
        // The receiver is registered on the application context, so it outlives whatever component
        // created this object until destory() runs.
        appContext = context.getApplicationContext();
        init();
    }

    /**
     * Registering the same listener twice does nothing, so it still gets one callback per update.
     */
    public void registerListenner(StepLocationListener listener){
        if(mListeners.contains(listener)){
            return;
        }
        mListeners.add(listener);
    }

    public int getListenerCount() {
        return mListeners.size();
    }

    public void unregisterListenner(StepLocationListener listener){
        mListeners.remove(listener);
    }

    /**
     * Called from the constructor, so an override runs before any subclass field initializers have
     * run.
     */
    protected void init() {
        locationChangeBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (action.equals("location_in_background")) {
                    String newLocation = intent.getStringExtra("result");
                    Log.d(TAG, "onReceive newLocation: " + newLocation);
                    // Null or blank payloads are dropped without touching the cached values.
                    if(newLocation == null || newLocation.trim().equals(""))
                        return;
                    try {
                        JSONObject json = new JSONObject(newLocation);
                        // A nonzero errorCode discards the whole update. A missing key throws
                        // JSONException, which is printed below; fields already read before that
                        // key keep their new values.
                        int errorCode = json.getInt("errorCode");
                        if(errorCode != 0){
                            return;
                        }
                        // These writes share a lock with the reporter's snapshot in
                        // sendLocationAndStep, so an upload never mixes latitude from one update
                        // with longitude from another.
                        synchronized (StepLocationReporter.class) {
                            mLatitude = json.getDouble("latitude");
                            mLongitude = json.getDouble("longitude");
                            mCity = json.getString("city");
                            mLocationTime = json.getLong("time");
                            mAddress = json.getString("address");
                        }
                        for(StepLocationListener listener: mListeners){
                            listener.onLocationChanged(mLatitude, mLongitude, mCity, mAddress, mListeners.size());
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else if(action.equals("step_counter_in_background")){
                    // A missing extra gives -1, which is stored and forwarded like any other
                    // count.
                    int stepCount = intent.getIntExtra("count", -1);
                    Log.d(TAG, "onReceive stepCount: " + stepCount);
                    synchronized (StepLocationReporter.class) {
                        mStepCount = stepCount;
                    }
                    for(StepLocationListener listener: mListeners){
                        listener.onStepChanged(mStepCount);
                    }
                }
            }
        };
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("location_in_background");
        intentFilter.addAction("step_counter_in_background");
        // From API 33 the non-exported flag is passed, so only this app can deliver these actions;
        // older versions register without it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            appContext.registerReceiver(locationChangeBroadcastReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            appContext.registerReceiver(locationChangeBroadcastReceiver, intentFilter);
        }
    }

    /**
     * Must pair with the registration made in init(); a second call makes unregisterReceiver throw
     * IllegalArgumentException.
     */
    public void destory(){
        appContext.unregisterReceiver(locationChangeBroadcastReceiver);
    }

    public int getStepsNumber(){
        return mStepCount;
    }

    public String getLocations() {
        return mLocationResult;
    }

    public String getCity() {
        return mCity;
    }

    public double getLatitude() {
        return mLatitude;
    }

    public double getLongitude() {
        return mLongitude;
    }

    public String getAddress() {
        return mAddress;
    }
}
