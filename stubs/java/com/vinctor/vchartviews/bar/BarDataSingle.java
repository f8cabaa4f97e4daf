// Stand-in for the vchartviews bar chart library: one bar, its label, value and colour.
package com.vinctor.vchartviews.bar;

public class BarDataSingle {
    private final String title;
    private final int value;
    private final int color;

    public BarDataSingle(String title, int value, int color) {
        this.title = title;
        this.value = value;
        this.color = color;
    }

    public String getTitle() {
        return title;
    }

    public int getValue() {
        return value;
    }

    public int getColor() {
        return color;
    }
}
