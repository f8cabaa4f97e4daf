// Stand-in for the vchartviews bar chart library: a row of single bars with value and title labels.
package com.vinctor.vchartviews.bar;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;

import java.util.ArrayList;
import java.util.List;

public class BarCharSingle extends AbsBarChart {

    private final List<BarDataSingle> datas = new ArrayList<>();

    public BarCharSingle(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setData(BarDataSingle data) {
        datas.clear();
        datas.add(data);
    }

    public void addData(BarDataSingle data) {
        datas.add(data);
    }

    public void clearDatas() {
        datas.clear();
        invalidate();
    }

    public List<BarDataSingle> getDatas() {
        return datas;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float top = barTextSize * 1.5f;
        float bottom = getHeight() - titleTextSize * 1.5f;
        drawGraduation(canvas, top, bottom);
        float slot = datas.isEmpty() ? 0 : (float) getWidth() / datas.size();
        for (int i = 0; i < datas.size(); i++) {
            BarDataSingle d = datas.get(i);
            float left = slot * i + (slot - barWidth) / 2;
            float y = valueY(d.getValue(), top, bottom);
            paint.setColor(d.getColor());
            canvas.drawRect(left, y, left + barWidth, bottom, paint);
            paint.setTextSize(barTextSize);
            String label = showDataListener != null ? showDataListener.onShow(d.getValue()) : String.valueOf(d.getValue());
            canvas.drawText(label, left, y - 4, paint);
            paint.setColor(titleColor);
            paint.setTextSize(titleTextSize);
            canvas.drawText(d.getTitle(), left, getHeight() - 4, paint);
        }
    }
}
