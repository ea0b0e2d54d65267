package com.minobex.blepenlib.callback;

public interface UpdateCallback {
    void onStart();

    void onProgress(int state, String message, int percent);

    /** The update has ended: state 0 succeeded, any other failed. */
    void onProgress(int state, String message);
}
