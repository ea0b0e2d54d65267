/*
 * Reports whether notifications were enabled, then delivers each notified value as bytes.
 */
package com.minobex.blepenlib.callback;

import com.minobex.blepenlib.exception.BleException;

public interface NotifyCallback {
    void onNotifySuccess();

    void onNotifyFailure(BleException exception);

    void onNotify(byte[] data);
}
