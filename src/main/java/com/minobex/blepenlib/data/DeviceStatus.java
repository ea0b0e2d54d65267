/*
 * Holds a status code fixed at construction and a separate ready flag that stays false until
 * setReady is called.
 */
package com.minobex.blepenlib.data;

public class DeviceStatus {
    private int code;
    private boolean ready;
    public DeviceStatus(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    public void setReady(boolean ready) {
        this.ready = ready;
    }

    public boolean isReady() {
        return ready;
    }
}
