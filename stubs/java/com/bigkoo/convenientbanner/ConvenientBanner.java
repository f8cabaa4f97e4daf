// Stand-in for the ConvenientBanner library: a ViewPager that turns to its next page by itself.
package com.bigkoo.convenientbanner;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

public class ConvenientBanner extends ViewPager {

    private long turningTime;
    private int scrollDuration;

    private final Runnable turning = new Runnable() {
        @Override
        public void run() {
            if (getAdapter() != null && getAdapter().getCount() > 0) {
                setCurrentItem((getCurrentItem() + 1) % getAdapter().getCount(), scrollDuration > 0);
            }
            postDelayed(this, turningTime);
        }
    };

    public ConvenientBanner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** A page turn animates when a duration above 0 is set; ViewPager keeps its own speed. */
    public void setScrollDuration(int duration) {
        scrollDuration = duration;
    }

    public void startTurning(long time) {
        stopTurning();
        turningTime = time;
        postDelayed(turning, time);
    }

    public void stopTurning() {
        removeCallbacks(turning);
    }
}
