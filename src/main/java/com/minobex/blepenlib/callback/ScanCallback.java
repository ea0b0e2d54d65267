package com.minobex.blepenlib.callback;

import com.minobex.blepenlib.data.BleDevice;

import java.util.List;

public abstract class ScanCallback {
    public abstract void onScanStarted(boolean success);

    /** Every advertisement the scan hears. */
    public void onLeScan(BleDevice device) {
    }

    /** Once for each device the scan finds. */
    public abstract void onScanned(BleDevice device);

    public abstract void onScanFinished(List<BleDevice> scanResultList);
}
