/*
 * Connection events for one device: start, failure with a BleException, success, and disconnection
 * with whether the app asked for it.
 */
package com.minobex.blepenlib.callback;

import com.minobex.blepenlib.data.BleDevice;
import com.minobex.blepenlib.exception.BleException;

public interface GattCallback {
    void onStartConnect();

    void onConnectFail(BleDevice device, BleException exception);

    void onConnected(BleDevice device);

    void onDisconnected(boolean isActiveDisConnected, BleDevice device);
}
