/*
 * Wraps one scanned Bluetooth device with its signal strength, raw scan record and scan timestamp
 * so it can be sorted and passed between Android components as a Parcelable. Sorting puts the
 * strongest signal first. writeToParcel and the Parcel constructor must keep the same field order
 * (device, scan record, rssi, timestamp), or reading a parcel back misassigns the values.
 */
package com.minobex.blepenlib.data;

import android.bluetooth.BluetoothDevice;
import android.os.Parcel;
import android.os.Parcelable;

public class BleDevice implements Parcelable, Comparable<BleDevice> {
    private BluetoothDevice device;
    private int rssi;
    private long timestamp;

    /**
     * Orders by rssi descending: -50 against -70 returns -1, so -50 sorts ahead; equal values
     * return 0. dev must not be null.
     */
    public int compareWith(BleDevice dev) {
        if (getRssi() > dev.getRssi()) {
            return -1;
        } else if (getRssi() == dev.getRssi()) {
            return 0;
        } else {
            return 1;
        }

    }

    public String getName() {
        if (device != null)
            return device.getName();
        return null;
    }

    public String getAddress() {
        if (device != null)
            return device.getAddress();
        return null;
    }

    /**
     * Name and address are joined with no separator, and a null name is written as the text
     * "null"; with no device the result is "" rather than null.
     */
    public String getNameAddress() {
        if (device != null)
            return device.getName() + device.getAddress();
        return "";
    }


    @Override
    public int compareTo(BleDevice another) {
        return compareWith(another);
    }

    /**
     * Raw scan bytes, stored and returned as the same array reference.
     */
    private byte[] scanRecord;

    /**
     * Leaves device null, so getName and getAddress return null until fields are set.
     */
    public BleDevice() {
    }

    public BleDevice(BluetoothDevice device, int rssi, byte[] scanRecord, long timestamp) {
        this.device = device;
        this.scanRecord = scanRecord;
        this.rssi = rssi;
        this.timestamp = timestamp;
    }

    public BluetoothDevice getDevice() {
        return device;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public byte[] getScanRecord() {
        return scanRecord;
    }

    public int getRssi() {
        return rssi;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(this.device, flags);
        dest.writeByteArray(this.scanRecord);
        dest.writeInt(this.rssi);
        dest.writeLong(this.timestamp);
    }

    /**
     * Reads in exactly the order writeToParcel wrote.
     */
    protected BleDevice(Parcel in) {
        this.device = in.readParcelable(BluetoothDevice.class.getClassLoader());
        this.scanRecord = in.createByteArray();
        this.rssi = in.readInt();
        this.timestamp = in.readLong();
    }

    public static final Parcelable.Creator<BleDevice> CREATOR = new Parcelable.Creator<BleDevice>() {
        @Override
        public BleDevice createFromParcel(Parcel source) {
            return new BleDevice(source);
        }

        @Override
        public BleDevice[] newArray(int size) {
            return new BleDevice[size];
        }
    };
}
