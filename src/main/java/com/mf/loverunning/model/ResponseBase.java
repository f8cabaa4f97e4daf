/*
 * Gson target for the backend's answer, generic over the type of its data member.
 */
package com.mf.loverunning.model;

import com.google.gson.annotations.SerializedName;

/**
 * The backend's answer: {"flag", "message", "data"}; only data is read.
 */
public class ResponseBase<T> {
    /**
     * Gson fills mData from the JSON key data through this annotation.
     */
    @SerializedName("data")
    private T mData;

    public T getData() {
        return mData;
    }
}
