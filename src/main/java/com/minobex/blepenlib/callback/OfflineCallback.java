package com.minobex.blepenlib.callback;

public interface OfflineCallback {
    void onResult(int code);
}
