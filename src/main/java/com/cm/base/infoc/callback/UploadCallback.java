/*
 * Signals that reportCachedData has gone through the cached files.
 */
package com.cm.base.infoc.callback;

/**
 * 上报完成回调
 */
public interface UploadCallback {

    void onComplete();
}
