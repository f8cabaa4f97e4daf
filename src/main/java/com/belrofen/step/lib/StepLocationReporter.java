/*
 * Uploads the cached step count and location to a server whenever either has changed since the
 * last upload, sending the cookie set through setCookie as a header. All checks and sends run as
 * messages on one Handler backed by a dedicated HandlerThread. A COMMAND_TIMER message repeats
 * every 10 seconds and posts SEND_REPORT when shouldSendReport agrees. The reporter listens to its
 * own broadcasts, which can also post sends. A failed first send posts one RESEND_REPORT.
 */
package com.belrofen.step.lib;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;
import com.mf.MyStringRequest;
import com.mf.loverunning.util.ConfigUtil;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class StepLocationReporter extends StepLocationReceiver implements StepLocationReceiver.StepLocationListener {

    public static final String REPORT_RESULT_ACTION = "StepReportResultAction";

    private static final String TAG = "StepLocationReporter";

    private static final int COMMAND_TIMER = 112;
    private static final int SEND_REPORT = 113;
    private static final int RESEND_REPORT = 114;

    private static final int CHECK_LOCATION_INTERVAL = 60 * 1000 * 1;
    /**
     * Period of the COMMAND_TIMER loop, 10 000 ms.
     */
    private static final int CHECK_STEP_INTERVAL = 10 * 1000;

    private static RequestQueue mRequestQueue;

    private static final String ServiceHost = ConfigUtil.ServiceHost;

    /**
     * Plain concatenation, with doubles written by Double.toString; for example step 1200 at 31.2,
     * 121.5 gives "...CurrentStep=1200&Latitudes=31.2&Longitudes=121.5&LangID=1...".
     */
    private static String getUploadStepUrl(int step, double lantidue, double longitude) {
        return ServiceHost + "/api/v2/userMovementTrackApi?cmd=uploadStep&CurrentStep=" + step + "&Latitudes=" +
                lantidue + "&Longitudes=" + longitude + "&LangID=1&_isAjax=true&AppName=Android";
    }

    private Handler mHandler;

    /**
     * mOldLatidude and mOldLongitude hold the coordinates captured by the last send and are
     * compared with the current ones to detect movement.
     */
    private double mOldLatidude, mOldLongitude, mHaveReportedLatidude, mHaveReportedLongitude;

    private int mHaveReportedStep;

    /**
     * Kind of the last send, read by the error listener so that at most one retry follows a
     * failure.
     */
    private int mLastSentCommand;

    private HandlerThread mHandlerThread;

    /**
     * Step count captured by the last send; it stays 0 until the first send.
     */
    private int hasSentStepCount;

    private long mLastSentTime;

    String mCookie;

    MyStringRequest mUploadStepRequest;

    /**
     * Returns true when the step count or either coordinate differs from the values the last send
     * captured, a location is known, and a cookie is set. The elapsed time is only logged and does
     * not affect the result. For example, after sending 500 steps, a count of 520 with a cookie
     * gives true, while the same count and coordinates give false.
     */
    private boolean shouldSendReport(){
        boolean newStepReported = mStepCount != hasSentStepCount;
        // Both coordinates start at 0, so 0,0 means no location has arrived yet.
        boolean locationOK = mLatitude != 0 || mLongitude != 0;
        boolean haveReportedLocationOK = mOldLatidude == mLatitude && mOldLongitude == mLongitude;
        long elapsed = System.currentTimeMillis() - mLastSentTime;
        boolean shouldSendReport = elapsed >= CHECK_STEP_INTERVAL;
        boolean result = (newStepReported || !haveReportedLocationOK) && locationOK;
        boolean hasCookie = !TextUtils.isEmpty(mCookie);
        Log.d(TAG, "shouldSendReport: " + result + " " + hasCookie + " " + newStepReported + " " + !haveReportedLocationOK + " " + locationOK + " " + shouldSendReport + " " + elapsed);
        if(!haveReportedLocationOK){
            Log.d(TAG, "shouldSendReport  LA:" + (mOldLatidude - mLatitude) + " LO:" + (mOldLongitude - mLongitude));
        }
        return result && hasCookie;
    }

    public void setCookie(String cookie){
        mCookie = cookie;
    }

    /**
     * Snapshots steps and location under the lock shared with the receiver and marks them as sent
     * before any response arrives. As a result a failure does not make shouldSendReport fire
     * again; the retry comes from RESEND_REPORT instead.
     */
    private void sendLocationAndStep(boolean resend){
        boolean hasCookie = !TextUtils.isEmpty(mCookie);
        if(!hasCookie){
            Log.d(TAG, "sendLocationAndStep not login! ");
            return;
        }
        int commandType = 0;
        String url;
        synchronized (StepLocationReporter.class) {
            url = getUploadStepUrl(mStepCount, mLatitude, mLongitude);
            mOldLongitude = mLongitude;
            mOldLatidude = mLatitude;
            hasSentStepCount = mStepCount;
            commandType = resend? RESEND_REPORT: SEND_REPORT;
        }
        mLastSentCommand = commandType;
        mLastSentTime = System.currentTimeMillis();
        Log.d(TAG, "sendLocationAndStep: " + url);
        // getHeaders reads mCookie when Volley performs the request, so a cookie changed after
        // queuing is the one that gets sent.
        mUploadStepRequest = new MyStringRequest(url, mListener, mErrorListener){
            @Override
            public Map<String, String> getHeaders() {
                HashMap<String, String> headers = new HashMap<>();
                String cookie = mCookie;
                Log.d(TAG, "cookie present: " + !TextUtils.isEmpty(cookie));
                if (!TextUtils.isEmpty(cookie)) {
                    headers.put("Cookie", cookie);
                }
                return headers;
            }
        };
        mRequestQueue.add(mUploadStepRequest);
    }

    public StepLocationReporter(Context context) {
        super(context);
        // appContext is already set, because the super constructor has finished.
        mRequestQueue = Volley.newRequestQueue(appContext);
        mHandlerThread = new HandlerThread("stepUploadThread");
        mHandlerThread.start();
        mHandler = new Handler(mHandlerThread.getLooper()) {
            public void handleMessage(Message msg) {
                switch (msg.what){
                    case COMMAND_TIMER: {
                        // The send is posted rather than run here, so it is merged with any other
                        // pending sends by the SEND_REPORT case.
                        if(shouldSendReport()) {
                            mHandler.sendEmptyMessage(SEND_REPORT);
                        }
                        // Removing pending ticks before rescheduling keeps a single timer in the
                        // queue even when onStepChanged has posted extra ones.
                        mHandler.removeMessages(COMMAND_TIMER);
                        mHandler.sendEmptyMessageDelayed(COMMAND_TIMER, CHECK_STEP_INTERVAL);
                        break;
                    }
                    case SEND_REPORT:
                    case RESEND_REPORT: {
                        // Clearing queued sends collapses a burst of triggers into this one
                        // request.
                        mHandler.removeMessages(RESEND_REPORT);
                        mHandler.removeMessages(SEND_REPORT);
                        sendLocationAndStep(msg.what == RESEND_REPORT);
                        break;
                    }
                }
            }
        };

        // Broadcasts reach the reporter through its own listener callbacks, which run on the
        // broadcast thread and only post messages to the handler.
        registerListenner(this);

        mHandler.sendEmptyMessage(COMMAND_TIMER);
    }

    /**
     * Successful responses are only parsed and logged; a body that is not JSON is caught and
     * printed.
     */
    private Response.Listener<String> mListener = new Response.Listener<String>() {
        @Override
        public void onResponse(String response) {
            try {
                JSONObject jo = new JSONObject(response);
                Log.d(TAG, "onResponse: " + jo);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    private Response.ErrorListener mErrorListener = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
            // Only a failed first send queues a retry, so a failed retry ends the sequence until
            // the next send from the timer.
            if(mLastSentCommand != RESEND_REPORT){
                mHandler.sendEmptyMessage(RESEND_REPORT);
            }
            if (error.networkResponse != null) {
                Log.w(TAG, "onErrorResponse: " + error.networkResponse.statusCode + " " + error.getMessage());
            } else {
                Log.w(TAG, "onErrorResponse: " + error.getMessage());
            }
            error.printStackTrace();
        }
    };

    @Override
    public void destory() {
        unregisterListenner(this);
        super.destory();
        mHandlerThread.quitSafely();
        mRequestQueue.stop();
    }

    @Override
    public void onStepChanged(int stepCount) {
        // Until a nonzero count has been sent, each step update forces an immediate check instead
        // of waiting for the next tick.
        if(hasSentStepCount == 0)
        mHandler.sendEmptyMessage(COMMAND_TIMER);
    }

    @Override
    public void onLocationChanged(double latitude, double longitude, String city, String address, int listenCount) {
        // Sends at once while no location has been sent yet, so the first fix is uploaded without
        // delay; later moves wait for the timer.
        if(mOldLatidude == 0 || mOldLongitude == 0){
            Log.d(TAG, "onLocationChanged: " + latitude + " " + longitude);
            mHandler.sendEmptyMessage(SEND_REPORT);
        }
    }
}
