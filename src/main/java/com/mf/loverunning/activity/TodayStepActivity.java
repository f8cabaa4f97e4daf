/*
 * Shows today's step totals, a bar chart of step history and a map of today's stored route, with
 * two tabs to switch between the chart and the map. onCreate registers for live step updates and
 * opens the local location database. It then calls init, which draws the route (except on
 * emulators), wires the tabs and fills the totals from the launch count, and then requests day
 * history. The Volley response is parsed by Gson and passed to updateBarData, which rebuilds the
 * chart and overwrites the totals. onStepChanged writes the same two text views.
 */
package com.mf.loverunning.activity;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.MapView;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.LatLngBounds;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.Polyline;
import com.amap.api.maps.model.PolylineOptions;
import com.amap.locationservice.Constants;
import com.amap.locationservice.LocationDBHelper;
import com.amap.locationservice.LocationData;
import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.mf.MyStringRequest;
import com.mf.loverunning.MyApplication;
import com.mf.loverunning.R;
import com.mf.loverunning.model.ChartsVo;
import com.mf.loverunning.model.ResponseBase;
import com.mf.loverunning.model.TodayData;
import com.mf.loverunning.util.ConfigUtil;
import com.mf.loverunning.util.ImApi;
import com.mf.loverunning.util.MPermissionsActivity;
import com.mf.loverunning.util.PreferenceUtils;
import com.mf.loverunning.util.ScreenUtil;
import com.mf.loverunning.util.StatusBarUtil;
import com.mf.loverunning.view.SoftHorizontalScrollView;
import com.belrofen.step.lib.SportStepJsonUtils;
import com.belrofen.step.lib.StepLocationReceiver;
import com.vinctor.vchartviews.bar.AbsBarChart;
import com.vinctor.vchartviews.bar.BarCharSingle;
import com.vinctor.vchartviews.bar.BarDataSingle;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TodayStepActivity extends MPermissionsActivity implements StepLocationReceiver.StepLocationListener {
    /**
     * Intent extra key for the launch step count; the share click puts the same literal "steps"
     * key when opening the share screen.
     */
    public static final String STEP_COUNT = "steps";
    private static final int ALPHA_MAX = 255;
    private static final String TAG = "TodayStepActivity";
    private static final int HUE_MAX = 255;
    private static final int WIDTH_MAX = 50;
    TextView mTotalDistance, mTotalSteps;
    BarCharSingle mSingleBar;
    ImageView mBackBtn;
    TextView mDayPeriod, mWeekPeriod, mMonthPeriod;
    SoftHorizontalScrollView mScrollview;
    /**
     * Starts from the launch extra, is replaced by each onStepChanged call, and is the value the
     * share screen receives.
     */
    int mStepCount = 0;
    View mShareLayout;
    /**
     * Sent as the Cookie header on every history request; holds an empty string when no cookie has
     * been stored.
     */
    String mCookie;
    private MapView mapView;
    private AMap aMap;
    private Polyline polyline;
    private View mStepLayout;
    private TextView mTabStep;
    private TextView mTabTrack;

    /**
     * Packs the step count under STEP_COUNT; onCreate reads it back with a default of 0 when the
     * extra is absent.
     */
    public static void start(Context context, int stepCount) {
        Intent starter = new Intent(context, TodayStepActivity.class);
        starter.putExtra(STEP_COUNT, stepCount);
        context.startActivity(starter);
    }

    /**
     * Filled by loadLocations, which clears it first, so it only holds the points of the most
     * recent query.
     */
    ArrayList<LocationData> mLocations = new ArrayList<LocationData>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        StatusBarUtil.immersive(this);
        StatusBarUtil.darkMode(this, false);
        // This registration is undone at the start of onDestroy; through it the activity receives
        // onStepChanged calls.
        MyApplication.getInstance().getStepLocationReceiver().registerListenner(this);
        MyApplication.getInstance().startStepAndLocationServices(true, this);

        setContentView(R.layout.polyline_activity);
        mStepCount = getIntent().getIntExtra(STEP_COUNT, 0);
        int statusBarHeight = ScreenUtil.getStatusBarHeight(this);
        View root = findViewById(R.id.page_root_layout);
        ViewGroup.MarginLayoutParams mp = (ViewGroup.MarginLayoutParams) root.getLayoutParams();
        mp.setMargins(0, statusBarHeight, 0, 0);
        root.setLayoutParams(mp);
        mScrollview = findViewById(R.id.scrollview);
        mapView = findViewById(R.id.map);
        // mapView.onCreate must run before init, because init calls getMap and draws the route on
        // it.
        mapView.onCreate(savedInstanceState);

        // The database is opened before init because setUpMap queries it through loadLocations and
        // getLastLocation.
        LocationDBHelper dbHelper = new LocationDBHelper(this);
        locationDb = dbHelper.getWritableDatabase();

        init();

        // Loaded before the first request is queued so getHeaders has a value to send; defaults to
        // an empty string.
        mCookie = PreferenceUtils.getPrefString(this, ConfigUtil.COOKIE_LOCAL_MARKET, "");
        Log.d(TAG, "cookie loaded: " + !mCookie.isEmpty());

        // Type 1 is the code the day tab sends, which matches the day highlight set at the end of
        // init.
        requestStepHistoryData(1);
    }

    private void init() {
        if (aMap == null) {
            aMap = mapView.getMap();
            // On emulators no route, markers or camera moves are applied, so the map stays at its
            // default view.
            if (!isEmulator()) {
                setUpMap();
            }
        }

        mShareLayout = findViewById(R.id.share_layout);
        mTotalDistance = findViewById(R.id.totalDistance);
        mTotalSteps = findViewById(R.id.totalSteps);
        mBackBtn = findViewById(R.id.page_back_img);
        mBackBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
        mSingleBar = findViewById(R.id.bar_single);
        setStyle();
        mSingleBar.setOnShowDataListener(new AbsBarChart.OnShowDataListener() {

            @Override
            public String onShow(int Data) {
                // Appends a fixed unit suffix to each bar's numeric value label.
                return Data + "步";
            }
        });

        mStepLayout = findViewById(R.id.step_layout);
        mTabStep = findViewById(R.id.step_label);
        mTabTrack = findViewById(R.id.track);
        // The two tabs switch between the chart layout and the map. The period index is -1 here,
        // so returning to the step tab keeps the highlighted period, without requesting data.
        View.OnClickListener l = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Any view other than mTabStep, which here means mTabTrack, selects the map.
                boolean isStep = false;
                if (v == mTabStep) {
                    isStep = true;
                }
                setCurrentTab(isStep, -1);
            }
        };
        mTabTrack.setOnClickListener(l);
        mTabStep.setOnClickListener(l);

        // Shared by the share area and the three period tabs; the share area returns early, so it
        // never changes the period or sends a request.
        View.OnClickListener periodListenner = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (v == mShareLayout) {
                    Intent intent = new Intent(TodayStepActivity.this, ShareImageActivity.class);
                    intent.putExtra("steps", mStepCount);
                    startActivity(intent);
                    return;
                }
                int pos = -1;
                if (v == mDayPeriod) {
                    pos = 0;
                } else if (v == mWeekPeriod) {
                    pos = 1;
                } else if (v == mMonthPeriod) {
                    pos = 2;
                }

                // Maps tab position to the server's type code: day (0) to 1, week (1) to 3, month
                // (2) to 2. For example, tapping week calls requestStepHistoryData(3), and the
                // highlight moves at once, before any response arrives.
                if (pos >= 0) {
                    int type = 1;
                    if (pos == 1)
                        type = 3;
                    else if (pos == 0)
                        type = 1;
                    else
                        type = 2;

                    requestStepHistoryData(type);

                    setCurrentTab(true, pos);
                    Log.d(TAG, "onClick period tab: " + pos);
                }

            }
        };
        mDayPeriod = findViewById(R.id.step_day);
        mWeekPeriod = findViewById(R.id.step_week);
        mMonthPeriod = findViewById(R.id.step_month);
        mDayPeriod.setOnClickListener(periodListenner);
        mWeekPeriod.setOnClickListener(periodListenner);
        mMonthPeriod.setOnClickListener(periodListenner);
        mShareLayout.setOnClickListener(periodListenner);

        // Initial totals come from the launch count and stay until a server response or a step
        // update replaces them.
        mTotalSteps.setText("" + mStepCount);
        mTotalDistance.setText(SportStepJsonUtils.getDistanceByStep(mStepCount));

        // Opens on the chart tab with the day period highlighted.
        setCurrentTab(true, 0);
    }

    /**
     * The TypeToken keeps the generic ResponseBase<TodayData> type that Gson needs at run time.
     * Malformed JSON or a null body lands in the catch and leaves the chart as it was, while a
     * body with null data reaches updateBarData, which clears the chart.
     */
    private Response.Listener<String> mListener = new Response.Listener<String>() {

        @Override
        public void onResponse(String response) {
            Log.d(TAG, "onResponse: " + response);
            try {
                Gson gson = new Gson();
                Type type = new TypeToken<ResponseBase<TodayData>>() {
                }.getType();
                ResponseBase<TodayData> base = gson.fromJson(response, type);

                TodayData d = base.getData();

                updateBarData(d);

                Log.d(TAG, "onResponse: " + d);

            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    };

    void updateBarData(final TodayData d) {
        // Clearing comes first, so null data leaves an empty chart; an empty chart list also
        // leaves it cleared but keeps the old totals.
        mSingleBar.clearDatas();

        if (d == null) {
            return;
        }
        if (d.getChartsVos().size() > 0) {
            // Rounding example for maxVal: 1234 gives floor(12.34 + 1) * 100 = 1300, and an exact
            // 1200 also gives 1300, so the top always sits above the largest value. minVal is used
            // as is, and both are cast to int for the chart.
            long maxVal = d.getMaxVoValue();
            long minVal = d.getMinVoValue();
            // round the maximum up to the next hundred
            maxVal = (long) (Math.floor(maxVal / 100.0 * 1.0 + 1.0) * 100.0);

            int[] colors = new int[]{getResources().getColor(R.color.bar_item_color), getResources().getColor(R.color.bar_item_color_2), getResources().getColor(R.color.bar_item_color_3)};


            mSingleBar.setMinAndMax((int) minVal, (int) maxVal);

            // Each entry adds two bars in order: its named y bar in the first color, then an
            // unlabeled y2 bar in the second. The very first bar goes through setData and all
            // later ones through addData.
            for (int i = 0; i < d.getChartsVos().size(); i++) {
                ChartsVo v = d.getChartsVos().get(i);
                String name = v.getName();
                BarDataSingle singleData = new BarDataSingle(name, v.getY().intValue(), colors[0]);
                BarDataSingle singleData2 = new BarDataSingle("", v.getY2().intValue(), colors[1]);

                if (i == 0)
                    mSingleBar.setData(singleData);
                else
                    mSingleBar.addData(singleData);
                mSingleBar.addData(singleData2);
            }
            mSingleBar.commit();
            // The chart is at least four slots wide at 80 dp each: 3 entries give 320 dp and 7
            // give 560 dp, so longer ranges scroll horizontally.
            int mincount = Math.max(4, d.getChartsVos().size());
            mSingleBar.getLayoutParams().width = ScreenUtil.dip2px(this, mincount * 80);
            mSingleBar.setLayoutParams(mSingleBar.getLayoutParams());

            // Distance here is the step total times 0.0006, shown with two decimals; for example,
            // 10000 steps show "6.00". init and onStepChanged take their text from
            // SportStepJsonUtils instead.
            long totalStep = d.getStep();
            mTotalDistance.setText(String.format("%1$.2f", totalStep * 0.0006));
            mTotalSteps.setText("" + d.getStep());

            // The delayed post lets the new width apply before the view scrolls to the chart's
            // right end, which brings the last entries into view.
            mScrollview.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mScrollview.smoothScrollTo(mSingleBar.getRight(), 0);
                }
            }, 500);
        }
    }

    /**
     * 设置样式
     */
    private void setStyle() {
        // The 50–100 range lasts only until updateBarData sets the minimum and maximum from server
        // data.
        int white = getResources().getColor(R.color.bar_text_color);
        mSingleBar.setShowGraduation(true)
                .setGraduationColor(white)
                .setMinAndMax(50, 100)
                .setDensity(4)
                .setBarWidth(30)
                .setGraduationTextSize(30)
                .setTitleTextSize(30)
                .setBarTextSize(30)
                .setTitleColor(white)
                .commit();
    }

    /**
     * Opened writable in onCreate and closed in onDestroy; both queries below run on it from
     * setUpMap, during onCreate.
     */
    SQLiteDatabase locationDb;

    /**
     * Shows either the chart layout or the map. Period highlights (0 day, 1 week, 2 month) change
     * only when isStep is true and the index is not -1.
     */
    private void setCurrentTab(boolean isStep, int peroidIdx) {
        // Tab selection and visibility switch together, so exactly one of the chart layout and the
        // map is visible at a time.
        mTabStep.setSelected(isStep);
        mTabTrack.setSelected(!isStep);

        mStepLayout.setVisibility(isStep ? View.VISIBLE : View.GONE);
        mapView.setVisibility(isStep ? View.GONE : View.VISIBLE);

        if (isStep && peroidIdx != -1) {
            mDayPeriod.setSelected(peroidIdx == 0);
            mWeekPeriod.setSelected(peroidIdx == 1);
            mMonthPeriod.setSelected(peroidIdx == 2);
        }
    }

    /**
     * 判断是否运行在模拟器上
     *
     * @return 是否在模拟器上
     */
    private boolean isEmulator() {
        // Matches by model name only: exactly "sdk" or "google_sdk", or any model containing
        // uppercase "SDK".
        return Build.MODEL.equals("sdk") ||
                Build.MODEL.equals("google_sdk") ||
                Build.MODEL.contains("SDK");
    }

    /**
     * 添加路径
     */
    private void setUpMap() {
        aMap.moveCamera(CameraUpdateFactory.zoomTo(14));  //层级

        LatLng start = null;
        LatLng end = null;

        // Today's date with the clock moved to 0:00:01, so loadLocations covers the day from just
        // after midnight.
        Date dt = Calendar.getInstance().getTime();
        dt.setHours(0);
        dt.setMinutes(0);
        dt.setSeconds(1);
        loadLocations(dt.getTime());

        PolylineOptions options = new PolylineOptions();
        options.color(getResources().getColor(R.color.path_color));

        LatLngBounds.Builder boundsBuilder = new LatLngBounds.Builder();
        LatLng newLatLng = null;
        // Every point extends both the line and the bounds; the first and last points are also
        // kept as start and end for the markers.
        for (int i = 0; i < mLocations.size(); i++) {
            LocationData d = mLocations.get(i);
            if (i == 0) {
                newLatLng = new LatLng(d.getLatitude(), d.getLongitude());
                start = newLatLng;
            } else if (i == mLocations.size() - 1) {
                newLatLng = new LatLng(d.getLatitude(), d.getLongitude());
                end = newLatLng;
            } else {
                newLatLng = new LatLng(d.getLatitude(), d.getLongitude());
            }
            boundsBuilder.include(newLatLng);
            options.add(newLatLng);
        }
        // The line and markers need at least two points, which guarantees that start and end are
        // both set; with one point neither is drawn.
        if (mLocations.size() > 1) {
            aMap.addPolyline(options);

            MarkerOptions mo = new MarkerOptions();
            mo.position(start);
            mo.icon(BitmapDescriptorFactory.fromResource(R.mipmap.amap_start));
            aMap.addMarker(mo);

            mo = new MarkerOptions();
            mo.position(end);
            mo.icon(BitmapDescriptorFactory.fromResource(R.mipmap.amap_end));
            aMap.addMarker(mo);
        }

        // The centre is today's first point, else the newest stored point of any day, else the
        // Constants fallback. It is always added to the bounds, so build() has at least one point.
        LocationData d = null;
        if (mLocations.size() > 0) {
            d = mLocations.get(0);
        } else {
            d = getLastLocation();
        }

        LatLng centerPos = null;
        if (d != null) {
            centerPos = new LatLng(d.getLatitude(), d.getLongitude());
        } else {
            centerPos = Constants.SHENZHEN;
        }

        boundsBuilder.include(centerPos);

        LatLngBounds bounds = boundsBuilder.build();
        /**
         * 地图自动缩放
         * */
        aMap.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, 15));
    }


    /**
     * type selects the period in the URL built by ImApi; every response goes to the same shared
     * listeners, so whichever reply arrives last fills the chart.
     */
    private void requestStepHistoryData(int type) {
        String url = ImApi.getTodayTrackUrl(type);
        MyStringRequest stepHistoryRequest = new MyStringRequest(url, mListener, mErrorListener) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<String, String>();
                // mCookie is read when Volley asks for headers, not when the request object is
                // built.
                headers.put("Cookie", mCookie);
                return headers;
            }
        };
        MyApplication.getHttpQueue().add(stepHistoryRequest);
    }

    private Response.ErrorListener mErrorListener = new Response.ErrorListener() {

        @Override
        public void onErrorResponse(VolleyError error) {
            // Shows the HTTP status code when a network response exists, and otherwise the error
            // message, which may be null.
            String tip = error.getMessage();
            if (error.networkResponse != null) {
                tip = "NetworkResponse code: " + error.networkResponse.statusCode;

            }
            Toast.makeText(TodayStepActivity.this, tip, Toast.LENGTH_SHORT).show();

            error.printStackTrace();
        }
    };

    @Override
    protected void onResume() {
        super.onResume();
        mapView.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mapView.onPause();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        mapView.onSaveInstanceState(outState);
    }

    @Override
    protected void onDestroy() {
        // Unregisters first so no step callback reaches the views after teardown begins; the map
        // and the database are released afterwards.
        MyApplication.getInstance().getStepLocationReceiver().unregisterListenner(this);
        super.onDestroy();
        mapView.onDestroy();
        locationDb.close();
    }

    public List<LocationData> loadLocations(long beginDt) {
        mLocations.clear();
        // Window example: for a start t the query covers t to t + 86,400,000 ms, both ends
        // inclusive, ordered oldest first.
        String sql = "select * from location where (dateTime>=" + beginDt + " and dateTime<=" + (beginDt + 24 * 60 * 60 * 1000) + ") order by dateTime ASC";

        Cursor cursor = locationDb.rawQuery(sql, null);
        Log.d(TAG, "cursor.getCount()--------------" + cursor.getCount());
        while (cursor.moveToNext()) {
            LocationData point = new LocationData();
            point.setDateTime(cursor.getLong(cursor.getColumnIndex("dateTime")));
            point.setLatitude(cursor.getDouble(cursor.getColumnIndex("lat")));
            point.setLongitude(cursor.getDouble(cursor.getColumnIndex("lng")));
            mLocations.add(point);
        }

        cursor.close();
        return mLocations;
    }

    public LocationData getLastLocation() {
        // Selects rows whose dateTime equals the table's maximum and returns only the first of
        // them, or null when the table is empty; the cursor is closed on both paths.
        String sql = "select * from location where (dateTime IN (SELECT MAX(dateTime) FROM location))";

        Cursor cursor = locationDb.rawQuery(sql, null);

        while (cursor.moveToNext()) {
            LocationData point = new LocationData();
            point.setDateTime(cursor.getLong(cursor.getColumnIndex("dateTime")));
            point.setLatitude(cursor.getDouble(cursor.getColumnIndex("lat")));
            point.setLongitude(cursor.getDouble(cursor.getColumnIndex("lng")));
            cursor.close();
            return point;
        }

        cursor.close();

        return null;
    }

    /**
     * Location updates are ignored here; the route is drawn once from the database in setUpMap.
     */
    @Override
    public void onLocationChanged(double lat, double lng, String city, String address, int listenCount) {

    }

    @Override
    public void onStepChanged(int stepCount) {
        mStepCount = stepCount;
        mTotalDistance.setText(SportStepJsonUtils.getDistanceByStep(mStepCount));
        mTotalSteps.setText("" + mStepCount);
    }

}
