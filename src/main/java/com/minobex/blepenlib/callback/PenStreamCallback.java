package com.minobex.blepenlib.callback;

import com.minobex.blepenlib.data.CoordinateInfo;

public interface PenStreamCallback {
    /** type 1: the pen's clock (ms), type 2: its auto-off time (minutes). */
    void onValue(int type, long value);

    void onPenInfo(int batteryPercent, int memoryPercent, int usedBytes);

    void onEvent(int code);

    void onVersionInfo(String hardVersion, String softVersion, String syncNum);

    void onCoordinate(CoordinateInfo info);
}
