/*
 * Builds a shareable summary page showing the step count from the Intent, the distance derived
 * from it, the user's avatar and a registration QR code. onCreate fills in the step figures and
 * fires a Volley request for user info using the passport ID, name and power key saved in
 * preferences. mListener parses the reply and loads the avatar and QR code. A fixed 3-second timer
 * then passes the share_root view to MainWebViewActivity.shareImage whether or not the reply has
 * arrived, so a slow response leaves the avatar placeholder and no QR code in what is passed.
 */
package com.mf.loverunning.activity;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.CircleCrop;
import com.bumptech.glide.request.RequestOptions;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.mf.loverunning.MyApplication;
import com.mf.loverunning.R;
import com.mf.loverunning.model.ResponseBase;
import com.mf.loverunning.model.UserInfoRespData;
import com.mf.loverunning.scanView.QRCodeUtil;
import com.mf.loverunning.util.ConfigUtil;
import com.mf.loverunning.util.MPermissionsActivity;
import com.mf.loverunning.util.MyStringRequest2;
import com.mf.loverunning.util.PreferenceUtils;
import com.mf.loverunning.util.StatusBarUtil;
import com.belrofen.step.lib.SportStepJsonUtils;
import com.vinctor.vchartviews.bar.BarCharSingle;

import java.lang.reflect.Type;

public class ShareImageActivity extends MPermissionsActivity {

    private static final String TAG = "ShareImageActivity";
    ImageView mHeadView;
    ImageView mTwoDimImage;
    /**
     * Set only by mListener after a successful parse.
     */
    UserInfoRespData mUserInfo;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        StatusBarUtil.immersive(this);
        StatusBarUtil.darkMode(this, false);

        setContentView(R.layout.share_image_activity);

        // Missing preferences default to empty strings, which still go into the request URL.
        String passportID = PreferenceUtils.getPrefString(this, ConfigUtil.PASSPORTID, "");
        String passportName = PreferenceUtils.getPrefString(this, ConfigUtil.PASSPORTNAME, "");
        String powerKey = PreferenceUtils.getPrefString(this, ConfigUtil.POWERKEY, "");

        View v = findViewById(R.id.page_back_img);
        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        mHeadView = findViewById(R.id.user_head);
        mTwoDimImage = findViewById(R.id.two_dim_image);
        // Defaults to 0 when the extra is missing; the distance text is derived from this count.
        int steps = getIntent().getIntExtra("steps", 0);
        TextView totalDistance = findViewById(R.id.distance);
        TextView totalSteps = findViewById(R.id.steps);
        totalSteps.setText(steps + "");
        totalDistance.setText(SportStepJsonUtils.getDistanceByStep(steps));
        // The delay is fixed at 3000 ms and does not wait for the network reply or for Glide.
        totalDistance.postDelayed(new Runnable() {
            @Override
            public void run() {
                MainWebViewActivity.shareImage(ShareImageActivity.this, findViewById(R.id.share_root));
            }
        }, 3000);

        // The listener fields are set by their initializers when the instance is constructed, so
        // they are non-null here.
        MyStringRequest2 request = new MyStringRequest2(this, ConfigUtil.userInfo(passportID, passportName, powerKey), mListener, mErrorListener);
        request.setMarket(true);
        MyApplication.getHttpQueue().add(request);

    }

    private Response.Listener<String> mListener = new Response.Listener<String>() {
        @Override
        public void onResponse(String response) {
            Log.d(TAG, "onResponse: " + response);
            try {
                Gson gson = new Gson();
                // The anonymous TypeToken subclass keeps the generic type, so Gson builds
                // ResponseBase<UserInfoRespData> rather than an untyped map.
                Type type = new TypeToken<ResponseBase<UserInfoRespData>>() {
                }.getType();
                ResponseBase<UserInfoRespData> userInfo = gson.fromJson(response, type);
                // A reply with no data is ignored, leaving the placeholders in place.
                if (userInfo != null && userInfo.getData() != null) {
                    mUserInfo = userInfo.getData();
                    String url = mUserInfo.getHeadImgUrl();
                    Log.d(TAG, "onResponse: " + url);
                    // Glide.with rejects a destroyed activity, hence the isDestroyed check. The QR
                    // code is nested here too, so it is drawn only when an avatar URL exists.
                    if (!TextUtils.isEmpty(url) && !isDestroyed()) {
                        // The avatar URL is relative to ConfigUtil.ServiceHost; it is cropped to a
                        // circle, with default_head shown until it loads.
                        Glide.with(ShareImageActivity.this).load(ConfigUtil.ServiceHost + url).apply(RequestOptions.bitmapTransform(new CircleCrop())).placeholder(R.mipmap.default_head).into(mHeadView);
                        int width = BarCharSingle.dip2px(ShareImageActivity.this, 128);
                        // A square 128 dp QR code encoding the register page, with the user's
                        // passport name as the from parameter.
                        Bitmap bt = QRCodeUtil.createQRCodeBitmap(ConfigUtil.Url + "/#/register?from="+mUserInfo.getPassportName(), width, width);
                        mTwoDimImage.setImageBitmap(bt);
                    }
                }
            } catch (Exception e) {
                // Parse or rendering failures are only printed, and the page keeps its
                // placeholders.
                e.printStackTrace();
            }
        }
    };
    private Response.ErrorListener mErrorListener = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
            // Shows the HTTP status when there is one, e.g. "NetworkResponse code: 500"; otherwise
            // it shows Volley's message.
            String response = error.getMessage();
            if (error.networkResponse != null) {
                response = "NetworkResponse code: " + error.networkResponse.statusCode;
            }
            Toast.makeText(ShareImageActivity.this, response, Toast.LENGTH_SHORT).show();
            error.printStackTrace();

        }
    };

}
