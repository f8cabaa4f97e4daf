/*
 * Callbacks for an upload's result: a URL, or failure with an optional message.
 */
package com.mf.loverunning.minterface;

public interface MyFileUploadIF {
    void OnSuccess(String url);
    void OnFailed();
    void OnFailed(String msg);
}
