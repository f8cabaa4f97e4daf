/*
 * Gson-mapped chart point with a name label, a y value and two further values, all boxed types
 * that stay null when their keys are absent.
 */
package com.mf.loverunning.model;

import com.google.gson.annotations.SerializedName;

public class ChartsVo {
    @SerializedName("y2")
    private Long y2;

    @SerializedName("3")
    private Long y3;

    public Long getY2() {
        return y2;
    }

    public void setY2(Long y2) {
        this.y2 = y2;
    }

    public Long getY3() {
        return y3;
    }

    public void setY3(Long y3) {
        this.y3 = y3;
    }

    @SerializedName("name")
    private String mName;
    @SerializedName("y")
    private Long mY;

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        mName = name;
    }

    /**
     * Returns a boxed Long; callers that unbox it, as TodayData's min and max scan does, throw on
     * null.
     */
    public Long getY() {
        return mY;
    }

    public void setY(Long y) {
        mY = y;
    }
}
