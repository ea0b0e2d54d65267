/*
 * One-method callback reporting a reset result code with a reason string.
 */
package com.minobex.blepenlib.callback;

public interface ResetPasswordCallback {
    void onResetResult(int code, String reason);
}
