/*
 * One-method callback reporting a verification code with a reason string.
 */
package com.minobex.blepenlib.callback;

public interface VerifyPasswordCallback {
    void onVerifyResult(int code, String reason);
}
