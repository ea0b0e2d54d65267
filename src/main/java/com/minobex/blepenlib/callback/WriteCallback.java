/*
 * Reports a write's success with packet position, count and bytes, or its failure.
 */
package com.minobex.blepenlib.callback;

import com.minobex.blepenlib.exception.BleException;

public interface WriteCallback {
    void onWriteSuccess(int current, int total, byte[] justWrite);

    void onWriteFailure(BleException exception);
}
