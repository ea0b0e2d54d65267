/*
 * One-method callback reporting a result code with a reason string.
 */
package com.minobex.blepenlib.callback;

public interface ChangePasswordCallback {
    void onChangeResult(int code, String reason);
}
