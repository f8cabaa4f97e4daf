package com.mf.loverunning.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class TodayData {
    @SerializedName("chartsVos")
    private List<ChartsVo> mChartsVos;
    @SerializedName("distance")
    private Double mDistance;
    @SerializedName("step")
    private Long mStep;

    /**
     * Filled lazily by calMinMaxVoValue.
     */
    private long mMax;

    private long mMin;

    /**
     * Once true, the cached min and max are returned as they are. setChartsVos does not reset this
     * flag.
     */
    boolean searched = false;

    public List<ChartsVo> getChartsVos() {
        return mChartsVos;
    }

    private void calMinMaxVoValue(){
        // Max starts at 0, so a null or empty list yields 0 and the result is never negative. With
        // y values 3, 9 and 4, the max is 9. Min starts at the first y, so there it is 3.
        mMax = 0L;
        if(mChartsVos!=null){
            mMin = mChartsVos.isEmpty() ? 0L : mChartsVos.get(0).getY();
            for (ChartsVo vo : mChartsVos) {
                // A ChartsVo with a null y throws here when unboxed.
                mMax = Math.max(mMax,vo.getY());
                mMin = Math.min(mMin,vo.getY());
            }
        }
        searched = true;
    }

    public long getMaxVoValue() {
        if(!searched){
            calMinMaxVoValue();
        }
        return mMax;
    }

    public long getMinVoValue() {
        if(!searched){
            calMinMaxVoValue();
        }
        return mMin;
    }

    public void setChartsVos(List<ChartsVo> chartsVos) {
        mChartsVos = chartsVos;
    }

    public Double getDistance() {
        return mDistance;
    }

    public void setDistance(Double distance) {
        mDistance = distance;
    }

    public Long getStep() {
        return mStep;
    }

    public void setStep(Long step) {
        mStep = step;
    }

}
