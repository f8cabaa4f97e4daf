// Stand-in for the vchartviews bar chart library: the chart's style, its scale and graduation.
package com.vinctor.vchartviews.bar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public abstract class AbsBarChart extends View {

    public interface OnShowDataListener {
        String onShow(int Data);
    }

    protected final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    protected OnShowDataListener showDataListener;
    protected boolean showGraduation;
    protected int graduationColor = Color.GRAY;
    protected int titleColor = Color.BLACK;
    protected int min = 0;
    protected int max = 100;
    protected int density = 4;
    protected int barWidth = 30;
    protected int graduationTextSize = 24;
    protected int titleTextSize = 24;
    protected int barTextSize = 24;

    public AbsBarChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public static int dip2px(Context context, float dp) {
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    public void setOnShowDataListener(OnShowDataListener listener) {
        showDataListener = listener;
    }

    public AbsBarChart setShowGraduation(boolean show) {
        showGraduation = show;
        return this;
    }

    public AbsBarChart setGraduationColor(int color) {
        graduationColor = color;
        return this;
    }

    public AbsBarChart setMinAndMax(int min, int max) {
        this.min = min;
        this.max = max;
        return this;
    }

    public AbsBarChart setDensity(int density) {
        this.density = density;
        return this;
    }

    public AbsBarChart setBarWidth(int width) {
        barWidth = width;
        return this;
    }

    public AbsBarChart setGraduationTextSize(int size) {
        graduationTextSize = size;
        return this;
    }

    public AbsBarChart setTitleTextSize(int size) {
        titleTextSize = size;
        return this;
    }

    public AbsBarChart setBarTextSize(int size) {
        barTextSize = size;
        return this;
    }

    public AbsBarChart setTitleColor(int color) {
        titleColor = color;
        return this;
    }

    /** Applies what was set: redraws. */
    public void commit() {
        invalidate();
    }

    /** The y of a value between the top and the line above the titles. */
    protected float valueY(int value, float top, float bottom) {
        float share = max > min ? (float) (Math.min(Math.max(value, min), max) - min) / (max - min) : 0f;
        return bottom - share * (bottom - top);
    }

    protected void drawGraduation(Canvas canvas, float top, float bottom) {
        if (!showGraduation || density <= 0) {
            return;
        }
        paint.setColor(graduationColor);
        paint.setTextSize(graduationTextSize);
        for (int i = 0; i <= density; i++) {
            int value = min + (max - min) * i / density;
            float y = valueY(value, top, bottom);
            canvas.drawLine(0, y, getWidth(), y, paint);
            canvas.drawText(String.valueOf(value), 0, y - 2, paint);
        }
    }
}
