/*
 * Callbacks for one card read: start time, progress, and final result.
 */
package com.cyrelio.nfc.sdk;

/**
 **@Description: 读卡回调
 */
public interface OnClientCallback {
    void readResult(IDCardItem item);
    void preExcute(long time);
    void updateProgress(int progress);
}
