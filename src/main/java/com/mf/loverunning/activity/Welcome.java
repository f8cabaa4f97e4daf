/*
 * Shows a three-page swipeable introduction of full-screen images before the main screen. initData
 * builds the page views once, and the adapter adds and removes those same instances as the pager
 * moves. Tapping the third image clears the first-login flag, opens MainWebViewActivity and
 * finishes this activity. The page-change listener gives the current page's indicator the
 * highlighted image and hides the login button on every page.
 */
package com.mf.loverunning.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;

import com.mf.loverunning.R;
import com.mf.loverunning.util.ConfigUtil;
import com.mf.loverunning.util.PreferenceUtils;

import java.util.ArrayList;

public class Welcome extends Activity {

    private ViewPager login_vp;
    private ImageView mPage0;
    private ImageView mPage1;
    private ImageView mPage2;
    private Button main_login_btn;
    private ArrayList<ImageView> ivs;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.welcome);
        // The translucent status bar is set only from KitKat (API 19) onward, where the flag
        // exists.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
        // initView must run first, because initData and initListener both use the pager and
        // indicator views it looks up.
        initView();
        initData();
        initListener();
    }

    private void initListener() {
        // 设置监听事件
        login_vp.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageSelected(int position) {
                // For position n, indicator n gets page_nowx and the other two get pagex;
                // positions outside 0–2 change nothing.
                switch (position) {
                    case 0:
                        mPage0.setImageDrawable(getResources().getDrawable(
                                R.drawable.page_nowx));
                        mPage1.setImageDrawable(getResources().getDrawable(
                                R.drawable.pagex));
                        mPage2.setImageDrawable(getResources().getDrawable(
                                R.drawable.pagex));
                        main_login_btn.setVisibility(View.GONE);
                        break;
                    case 1:
                        mPage1.setImageDrawable(getResources().getDrawable(
                                R.drawable.page_nowx));
                        mPage0.setImageDrawable(getResources().getDrawable(
                                R.drawable.pagex));
                        mPage2.setImageDrawable(getResources().getDrawable(
                                R.drawable.pagex));
                        main_login_btn.setVisibility(View.GONE);
                        break;
                    case 2:
                        mPage2.setImageDrawable(getResources().getDrawable(
                                R.drawable.page_nowx));
                        mPage1.setImageDrawable(getResources().getDrawable(
                                R.drawable.pagex));
                        mPage0.setImageDrawable(getResources().getDrawable(
                                R.drawable.pagex));
                        main_login_btn.setVisibility(View.GONE);
                        break;
                    default:
                        break;
                }
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

    }

    private void initData() {
        //数据
        ivs = new ArrayList<ImageView>();
        // Each image is stretched with FIT_XY to fill the pager, ignoring its aspect ratio.
        ImageView iv_1 = new ImageView(this);
        iv_1.setImageResource(R.mipmap.ydy1);
        iv_1.setScaleType(ImageView.ScaleType.FIT_XY);
        ivs.add(iv_1);
        ImageView iv_2 = new ImageView(this);
        iv_2.setImageResource(R.mipmap.ydy2);
        iv_2.setScaleType(ImageView.ScaleType.FIT_XY);
        ivs.add(iv_2);
        ImageView iv_3 = new ImageView(this);
        iv_3.setImageResource(R.mipmap.ydy3);
        iv_3.setScaleType(ImageView.ScaleType.FIT_XY);
        iv_3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The flag is written before leaving, and finish() removes this screen from the
                // back stack, so Back from the main screen does not return here.
                PreferenceUtils.setPrefBoolean(Welcome.this, ConfigUtil.FIRSTLOGIN, false);
                Intent intent = new Intent();
                intent.setClass(Welcome.this, MainWebViewActivity.class);
                startActivity(intent);
                finish();
            }
        });
        ivs.add(iv_3);
        //适配器
        PagerAdapter mPagerAdapter = new PagerAdapter() {
            @Override
            public boolean isViewFromObject(View view, Object object) {
                // Identity comparison works because instantiateItem returns the page view itself
                // as the key object.
                return view == object;
            }

            @Override
            public int getCount() {
                return ivs.size();
            }

            @Override
            public void destroyItem(View container, int position,
                                    Object object) {
                ((ViewPager) container).removeView(ivs.get(position));
            }

            // Pages are never recreated: the same ImageView from ivs is added on instantiate and
            // removed on destroy, so the third page keeps its click listener.
            @Override
            public Object instantiateItem(View container, int position) {
                ((ViewPager) container).addView(ivs.get(position));
                return ivs.get(position);
            }
        };
        login_vp.setAdapter(mPagerAdapter);
    }

    private void initView() {

        // 初始化界面
        mPage0 = findViewById(R.id.page0);
        mPage1 = findViewById(R.id.page1);
        mPage2 = findViewById(R.id.page2);

        // The indicators start hidden; onPageSelected later changes their images but never their
        // visibility.
        mPage0.setVisibility(View.GONE);
        mPage1.setVisibility(View.GONE);
        mPage2.setVisibility(View.GONE);

        login_vp = findViewById(R.id.login_vp);
        main_login_btn = findViewById(R.id.main_login_btn);

    }

    public void welcome_login(View view) {
    }
}
