/*
 * One-method callback reporting a state, a URL string and a reason.
 */
package com.minobex.blepenlib.callback;

public interface DownloadCallback {
    void onResult(int state, String downloadUrl, String reason);
}
