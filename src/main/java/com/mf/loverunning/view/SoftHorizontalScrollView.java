/*
 * A HorizontalScrollView subclass with only the code and XML constructors, adding no behaviour of
 * its own.
 */
package com.mf.loverunning.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.HorizontalScrollView;

public class SoftHorizontalScrollView extends HorizontalScrollView {

    public SoftHorizontalScrollView(Context context) {
        super(context);
    }

    public SoftHorizontalScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
