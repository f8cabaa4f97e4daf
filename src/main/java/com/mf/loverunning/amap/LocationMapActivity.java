/*
 * Lets the user pick a place on an AMap map and returns it as the activity result. A one-shot
 * high-accuracy fix centres the camera, and the point is reverse-geocoded. The township name from
 * that lookup becomes the keyword of a POI search within 500 metres, and its results fill the
 * shared lists that the adapter shows. Each later camera settle repeats the geocode and search,
 * unless the camera stopped on searchedTarget, which searchList sets before it moves the camera
 * itself. The search page returns coordinates and a name that go straight to searchList, and the
 * send button returns the checked row's fields with RESULT_OK.
 */
package com.mf.loverunning.amap;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.LocationSource;
import com.amap.api.maps.MapView;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.MyLocationStyle;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.PoiItem;
import com.amap.api.services.geocoder.GeocodeResult;
import com.amap.api.services.geocoder.GeocodeSearch;
import com.amap.api.services.geocoder.RegeocodeQuery;
import com.amap.api.services.geocoder.RegeocodeResult;
import com.amap.api.services.poisearch.PoiResult;
import com.amap.api.services.poisearch.PoiSearch;
import com.bigkoo.convenientbanner.ConvenientBanner;
import com.mf.loverunning.R;
import com.mf.loverunning.util.MPermissionsActivity;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * 选择位置页面：定位后在地图下方列出附近的POI，选中后通过setResult返回地址信息
 */

public class LocationMapActivity extends MPermissionsActivity implements AMap.OnMapClickListener, AMapLocationListener, LocationListener, LocationSource, LocationAddressAdatper.MoveMarkMapCallback {

    private static final String TAG = "LocationMapActivity";
    /**
     * Gates the first-fix work in onLocationChanged (zoom, centre, city, first search). It is
     * cleared after the first successful fix.
     */
    public boolean isFirstLoc = true; // 是否首次定位
    /**
     * Request code for the search page. onActivityResult acts only on results carrying this code.
     */
    public static final int LOCATIONTOSEARCH = 10013;

    private AMap aMap;
    private MapView mapView;
    private int mLastVisibleItemPosition;
    /**
     * The one list instance shared with the adapter through setDataSource. The searches clear and
     * refill it, and the send button reads the checked row from it.
     */
    private List<LocationAddress> lists;
    private LinearLayoutManager mLayoutManager;
    private RecyclerView mRecyclerView;
    private LocationAddressAdatper adapter;
    private String city;
    private LinearLayout mapLayout;
    private AMapLocationClient locationClient = null;
    private AMapLocationClientOption locationOption = null;
    private LocationSource.OnLocationChangedListener mListener = null;
    private String filePath;
    private Marker mStartMarker;// 起始位置图标
    private Marker mMoveMarker;// 移动过程图标
    private String fileName;
    private String mCallBack;

    private LatLng startLL = null;
    private LatLng searchedTarget;// searchList 移动镜头的目标
    public static final int MSG_LOCATION_START = 0;// 开始定位
    public static final int MSG_LOCATION_FINISH = 1;// 定位完成
    public static final int MSG_LOCATION_STOP = 2;// 停止定位
    private TextView textView;  //代表是否搜索到poi
    private PoiSearch.Query query;
    private PoiSearch poiSearch;
    private LatLonPoint currentPoint;
    private String locationName;
    private TextView sendTv;
    private ConvenientBanner banner;
    private ImageView search;
    private TextView title_tv;
    private boolean loading = false;
    private int currentPage = 1;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_locatiomap);

        // Must be read before initView, which changes the title and button text when it is
        // non-empty. It is also echoed back in the result intent.
        mCallBack = getIntent().getStringExtra("callBack");
        mapView = findViewById(R.id.mapview);
        // MapView lifecycle call. It has to run before initView, which takes the AMap from
        // mapView.
        mapView.onCreate(savedInstanceState);
        if (banner != null) {
            banner.stopTurning();
        }

        lists = new ArrayList<>();

        // Order matters: initView creates aMap, the markers and the adapter, and initListener
        // registers listeners on them and on the views.
        initView();
        initLocation();
        initListener();

    }


    public void back(View view) {
        onBackPressed();
    }

    /**
     * Wires the camera, map click, search button, scroll and send handlers. It relies on the
     * fields initView has already set.
     */
    private void initListener() {

        //地图中心位置
        aMap.setOnCameraChangeListener(new AMap.OnCameraChangeListener() {
            @Override
            public void onCameraChange(CameraPosition cameraPosition) {

            }

            @Override
            public void onCameraChangeFinish(CameraPosition cameraPosition) {
                // Every time the camera settles, the marker jumps to the new centre and a reverse
                // geocode rebuilds the list for that point, unless searchList itself moved it there.
                if (cameraPosition.target.equals(searchedTarget)) {
                    return;
                }
                // The marker is moved at once, while the row list is only replaced after the
                // asynchronous geocode and POI search return.
                addmark(cameraPosition.target.latitude, cameraPosition.target.longitude);
                latSearchList(cameraPosition.target.latitude, cameraPosition.target.longitude);
            }
        });


        aMap.setOnMapClickListener(new AMap.OnMapClickListener() {
            @Override
            public void onMapClick(LatLng latLng) {

            }
        });

        search.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent intent = new Intent(LocationMapActivity.this, LocationSearchActivity.class);

                // city is null until the first fix arrives, so opening the search page earlier
                // passes no city.
                intent.putExtra("city", city);  //当前城市
                startActivityForResult(intent, LOCATIONTOSEARCH);

            }
        });


        mRecyclerView.setOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);

                // Triggers loadMore only when scrolling stops, not on every scroll step.
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    loadMore();
                }

            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // Tracks the last visible row index on each scroll step.
                mLastVisibleItemPosition = mLayoutManager.findLastVisibleItemPosition();
            }
        });

        sendTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Only acts when a row is checked. The result itself is built in a posted runnable
                // on the main looper.
                if (adapter.getmSelected() != -1) {
                    mapView.setDrawingCacheEnabled(true);
                    mapView.buildDrawingCache();
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // The selection is read again because the list may have changed
                            // between the tap and this run. For example, if a new search cleared
                            // lists to size 0 while selected is 0, then 0 < 0 fails and no result
                            // is sent.
                            int selected = adapter.getmSelected();
                            if (selected != -1 && selected < lists.size()) {
                                Intent intent = new Intent();
                                LocationAddress locationAddress;
                                locationAddress = lists.get(selected);
                                intent.putExtra("addressName", locationAddress.getAddressName());  //地址名称
                                intent.putExtra("address", locationAddress.getAddressPosition());  //详细地址
                                intent.putExtra("city", locationAddress.getCity());  //城市名称
                                intent.putExtra("locationLat", locationAddress.getLat());    //纬度
                                intent.putExtra("locationLng", locationAddress.getLng());    //经度
                                // Returns the caller's callBack extra unchanged, so the caller can
                                // tell which request this result answers.
                                intent.putExtra("callBack", mCallBack);
                                setResult(RESULT_OK, intent);
                                finish();

                            }

                        }
                    });
                }


            }
        });
    }

    /**
     * Writes the bitmap as JPEG at quality 90 into a "test" folder on external storage and records
     * the path in filePath. A null bitmap only shows a toast and leaves filePath unchanged.
     */
    private void savePicture(Bitmap bm, String picName) {
        if (bm == null) {
            Toast.makeText(this, "savePicture null !", Toast.LENGTH_SHORT).show();
            return;
        }

        String path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/test";
        File foder = new File(path);
        if (!foder.exists()) { //如果文件夹不存在,则创建文件夹
            foder.mkdirs();
        }

        File myCaptureFile = new File(foder, picName);
        try {
            if (!myCaptureFile.exists()) {
                myCaptureFile.createNewFile();
            }
            BufferedOutputStream bos = new BufferedOutputStream(
                    new FileOutputStream(myCaptureFile));
            bm.compress(Bitmap.CompressFormat.JPEG, 90, bos);
            bos.flush();
            bos.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        Toast.makeText(this, "保存成功!", Toast.LENGTH_SHORT).show();

        filePath = myCaptureFile.getAbsolutePath();


    }

    //在地图上添加Marker点，已存在时移动到新位置
    private void addmark(double lat, double lng) {

        // initView already creates mMoveMarker, so normally only its position changes. This branch
        // builds a draggable marker if none exists.
        if (mMoveMarker == null) {
            mMoveMarker = aMap.addMarker(new MarkerOptions()
                    .position(new LatLng(lat, lng))
                    .icon(BitmapDescriptorFactory.fromBitmap(BitmapFactory.decodeResource(getResources(), R.mipmap.poi_marker_pressed))
                    )
                    .draggable(true));

        } else {
            mMoveMarker.setPosition(new LatLng(lat, lng));
        }


    }

    /**
     * Adapter callback for a tapped row. It only repositions the marker and leaves the camera
     * still, so no camera-settle search follows and the list stays as it is.
     */
    @Override
    public void markMove(LocationAddress marker) {
        addmark(marker.getLat(), marker.getLng());  //移动marker

    }

    /**
     * Asks for a single high-accuracy fix with address data and mock locations disabled. The
     * result arrives in onLocationChanged(AMapLocation).
     */
    private void initLocation() {
        locationClient = new AMapLocationClient(this.getApplicationContext());
        locationOption = new AMapLocationClientOption();
        locationOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
        locationOption.setNeedAddress(true);
        locationOption.setOnceLocation(true);
        locationOption.setWifiActiveScan(true);
        locationOption.setMockEnable(false);
        locationOption.setInterval(2000);


        locationClient.setLocationListener(this);
        //设置定位参数
        locationClient.setLocationOption(locationOption);

        //启动定位
        locationClient.startLocation();
    }


    private void initView() {

        mRecyclerView = findViewById(R.id.map_RecyclerView);
        textView = findViewById(R.id.tipsText);
        sendTv = findViewById(R.id.snedlocation);
        search = findViewById(R.id.location_search);
        mapLayout = findViewById(R.id.ll_map);
        title_tv = findViewById(R.id.title_tv);

        // A non-empty callBack switches the title and send button to their alternate text.
        if (!TextUtils.isEmpty(mCallBack)) {
            title_tv.setText("所在位置");
            sendTv.setText("完成");
        }
        mLayoutManager = new LinearLayoutManager(this);
        mRecyclerView.setLayoutManager(mLayoutManager);
        mRecyclerView.addItemDecoration(new DividerItemDecoration(this, DividerItemDecoration.VERTICAL));  //添加item分割线

        // Guards so that setUpMap configures the map only once.
        if (aMap == null) {
            aMap = mapView.getMap();
            setUpMap();
        }

        // The start marker uses the GPS icon and gets its position from the handler once a fix
        // arrives.
        mStartMarker = aMap.addMarker(new MarkerOptions().icon(BitmapDescriptorFactory.fromResource(R.mipmap.gps_point)));
        mMoveMarker = aMap.addMarker(new MarkerOptions().icon(BitmapDescriptorFactory.fromResource(R.mipmap.poi_marker_pressed)));
        // The move marker starts at screen pixel (0,0) until addmark gives it a map position.
        mMoveMarker.setPositionByPixels(0, 0);
        // Created with its own empty list. It is attached to the RecyclerView only when a POI
        // search returns at least one row.
        adapter = new LocationAddressAdatper(this);

    }


    /**
     * Reverse-geocodes a point within 500 metres and, on success, feeds the township name and the
     * queried point into searchList. Other result codes are only logged and leave the list as it
     * is.
     */
    private void latSearchList(double latitude, double longitude) {
        GeocodeSearch geocodeSearch = new GeocodeSearch(this);
        geocodeSearch.setOnGeocodeSearchListener(new GeocodeSearch.OnGeocodeSearchListener() {
            @Override
            public void onRegeocodeSearched(RegeocodeResult result, int rCode) {
                //解析result获取地址描述信息
                Log.d(TAG, "onRegeocodeSearched rCode: " + rCode);
                if (rCode == 1000) {
                    if (result != null && result.getRegeocodeAddress() != null
                            && result.getRegeocodeAddress().getFormatAddress() != null) {
                        // Clearing and notifying together keeps the adapter's item count in step
                        // with the shared list while the new search is pending.
                        lists.clear();
                        adapter.notifyDataSetChanged();
                        // Uses the point that was queried, not a point from the address, so the
                        // POI search centres exactly where the camera stopped.
                        currentPoint = result.getRegeocodeQuery().getPoint();
                        locationName = result.getRegeocodeAddress().getTownship();//乡镇街道名称

                        searchList(currentPoint, locationName);

                    } else {
                        Log.d(TAG, "onRegeocodeSearched result null?");
                    }
                }
            }

            @Override
            public void onGeocodeSearched(GeocodeResult geocodeResult, int rCode) {

                Log.d(TAG, "onGeocodeSearched: " + (geocodeResult != null ? geocodeResult.toString() : "") + " " + rCode);


            }
        });

        // 500f is the search radius in metres. GeocodeSearch.AMAP selects AMap coordinates.
        RegeocodeQuery query = new RegeocodeQuery(new LatLonPoint(latitude, longitude), 500f, GeocodeSearch.AMAP);
        geocodeSearch.getFromLocationAsyn(query);

    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);


        // The search page must supply numeric "lat" and "long" strings, because parseDouble throws
        // on null or non-numeric text.
        if (resultCode == RESULT_OK && requestCode == LOCATIONTOSEARCH) {
            String latStr = data.getStringExtra("lat");
            String longStr = data.getStringExtra("long");
            locationName = data.getStringExtra("name");
            data.getStringExtra("cdoe");
            // The old rows are cleared before the new search so the list never mixes two places.
            lists.clear();
            adapter.notifyDataSetChanged();

            searchList(new LatLonPoint(Double.parseDouble(latStr), Double.parseDouble(longStr)), locationName);
        }


    }

    private void loadMore() {
    }

    /**
     * Starts the auto-turning banner on the view in row 0 the first time that row is laid out and
     * visible. It turns every 5000 ms with a 1000 ms page scroll.
     */
    private void initBanner() {
        if (banner == null) {

            if (mRecyclerView.getChildCount() != 0
                    && mLayoutManager.findFirstVisibleItemPosition() == 0) {
                banner = (ConvenientBanner) mLayoutManager.findViewByPosition(0);
                banner.setScrollDuration(1000);
                banner.startTurning(5000);
            }

        }
    }

    /**
     * Runs a keyword POI search for name, with no type or city filter, limited to 500 metres
     * around the point: 50 items per page, page currentPage. On code 1000 it rebuilds lists from
     * the results. An empty result shows the tips text and hides the list, and any other code
     * leaves both views unchanged.
     */
    public void searchList(LatLonPoint latLonPoint, String name) {

        query = new PoiSearch.Query(name, "", "");//关键字查询条件
        query.setPageSize(50);
        query.setPageNum(currentPage);

        poiSearch = new PoiSearch(LocationMapActivity.this, query);
        poiSearch.setOnPoiSearchListener(new PoiSearch.OnPoiSearchListener() {
            @Override
            public void onPoiSearched(PoiResult poiResult, int rCode) {
                if (rCode == 1000) {
                    // Cleared again when results arrive, so if two searches overlap, only the rows
                    // of the one that answers last remain.
                    lists.clear();

                    for (PoiItem item : poiResult.getPois()) {
                        LocationAddress addaddress = new LocationAddress();
                        addaddress.setAddressName(item.getTitle());
                        // Joined without separators: city "A", district "B" and snippet "C" give
                        // "ABC".
                        addaddress.setAddressPosition(item.getCityName() + item.getAdName() + item.getSnippet());
                        addaddress.setSelected(false);
                        Log.e("lng" + item.getLatLonPoint().getLongitude(), "lat" + item.getLatLonPoint().getLatitude());
                        addaddress.setLng(item.getLatLonPoint().getLongitude());
                        addaddress.setLat(item.getLatLonPoint().getLatitude());
                        addaddress.setCity(item.getCityName());

                        lists.add(addaddress);

                    }
                    if (lists.size() > 0) {
                        textView.setVisibility(View.GONE);
                        mRecyclerView.setVisibility(View.VISIBLE);
                        // setDataSource checks the first row again, as on the first result.
                        adapter.setDataSource(lists);
                        adapter.setCallback(LocationMapActivity.this);
                        // Re-attaching the adapter makes RecyclerView bind every row again,
                        // starting from the reset selection.
                        mRecyclerView.setAdapter(adapter);
                    } else {
                        textView.setVisibility(View.VISIBLE);
                        mRecyclerView.setVisibility(View.GONE);
                    }
                }
            }


            @Override
            public void onPoiItemSearched(PoiItem poiItem, int i) {

            }
        });
        // The bound is a 500-metre circle around the point that was passed in.
        poiSearch.setBound(new PoiSearch.SearchBound(latLonPoint, 500));
        poiSearch.searchPOIAsyn();//异步搜索

        // Centres the map and the marker on the searched point, whether it came from the camera or
        // the search page; the camera listener knows this point and searches no further.
        searchedTarget = new LatLng(latLonPoint.getLatitude(), latLonPoint.getLongitude());
        aMap.moveCamera(CameraUpdateFactory.changeLatLng(searchedTarget));
        addmark(latLonPoint.getLatitude(), latLonPoint.getLongitude());

    }




    @Override
    protected void onSaveInstanceState(Bundle bundle) {  //MapView的生命周期必须与Activity保持一致
        super.onSaveInstanceState(bundle);
        mapView.onSaveInstanceState(bundle);
    }

    @Override
    protected void onResume() {  //MapView的生命周期必须与Activity保持一致
        super.onResume();
        mapView.onResume();
    }

    @Override
    protected void onPause() {  //MapView的生命周期必须与Activity保持一致
        super.onPause();
        mapView.onPause();
        deactivate();
    }

    /**
     * locationClient is always set in onCreate, so it can be released here without a null check.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        mapView.onDestroy();
        locationClient.onDestroy();
    }


    /**
     * 设置一些amap的属性
     */
    private void setUpMap() {
        // The click listener set here is replaced by the one that initListener registers later.
        aMap.setOnMapClickListener(this);
        aMap.setLocationSource(this);
        aMap.getUiSettings().setMyLocationButtonEnabled(true);//设置默认定位按钮是否显示
        MyLocationStyle myLocationStyle = new MyLocationStyle();
        // Shows the GPS icon with a transparent accuracy circle and no stroke.
        myLocationStyle.myLocationIcon(BitmapDescriptorFactory.fromResource(R.mipmap.gps_point));
        myLocationStyle.strokeColor(Color.TRANSPARENT);
        myLocationStyle.strokeWidth(0);
        myLocationStyle.radiusFillColor(Color.TRANSPARENT);
        aMap.setMyLocationStyle(myLocationStyle);
        // The built-in location layer stays off. Position updates come from locationClient and the
        // handler instead.
        aMap.setMyLocationEnabled(false);// 是否可触发定位并显示定位层
        aMap.setMyLocationType(AMap.LOCATION_TYPE_LOCATE);

    }


    /**
     * The platform LocationListener and LocationSource callbacks below do nothing. Fixes arrive
     * only through the AMap listener.
     */
    @Override
    public void onLocationChanged(Location location) {

    }

    @Override
    public void onStatusChanged(String s, int i, Bundle bundle) {

    }

    @Override
    public void onProviderEnabled(String s) {

    }

    @Override
    public void onProviderDisabled(String s) {

    }

    @Override
    public void onMapClick(LatLng latLng) {

    }

    @Override
    public void activate(OnLocationChangedListener onLocationChangedListener) {

    }

    @Override
    public void deactivate() {

    }


    /**
     * The Handler is built during construction on the main thread, so its messages and the send
     * button's posted runnable run on the main looper.
     */
    private Handler mHandler = new Handler() {
        public void dispatchMessage(Message msg) {
            super.dispatchMessage(msg);
            switch (msg.what) {

                case MSG_LOCATION_FINISH:

                    // MSG_LOCATION_FINISH messages must carry an AMapLocation in obj, as
                    // onLocationChanged sends them.
                    AMapLocation loc = (AMapLocation) msg.obj;

                    startLL = new LatLng(loc.getLatitude(), loc.getLongitude());
                    // Moves the start marker to the fix, separately from the move marker, which
                    // follows the camera and the rows.
                    mStartMarker.setPosition(new LatLng(loc.getLatitude(), loc.getLongitude()));

                    break;
            }
        }
    };

    @Override
    public void onLocationChanged(AMapLocation aMapLocation) {
        // A failed fix (error code other than 0) carries no position and is passed over.
        if (aMapLocation != null && aMapLocation.getErrorCode() == 0) {

            Message obtain = mHandler.obtainMessage();
            obtain.obj = aMapLocation;
            obtain.what = MSG_LOCATION_FINISH;
            // The start marker is updated through the handler, while the camera work below runs
            // directly in this callback.
            mHandler.sendMessage(obtain);

            if (isFirstLoc) {
                // Zooms to level 14 first, then centres on the fix. Both are direct camera moves
                // without animation.
                aMap.moveCamera(CameraUpdateFactory.zoomTo(14));
                LatLng latLng = new LatLng(aMapLocation.getLatitude(), aMapLocation.getLongitude());
                aMap.moveCamera(CameraUpdateFactory.changeLatLng(latLng));

                city = aMapLocation.getCity();
                // activate() 未保存监听器，mListener 可能为空
                if (mListener != null) {
                    mListener.onLocationChanged(aMapLocation);
                }

                // Cleared before the geocode so that later fixes, if any, skip this setup.
                isFirstLoc = false;
                latSearchList(latLng.latitude, latLng.longitude);
            }

        }
    }

}
