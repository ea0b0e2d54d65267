/*
 * Mutable holder for one pen sample: page address, x/y position, force, stroke number, time, mode
 * and state, plus offline flag and a total/received size pair. All fields are public and set only
 * by the constructor.
 */
package com.minobex.blepenlib.data;

public class CoordinateInfo {
    public int state;
    public String pageAddress;
    public int coordX;
    public int coordY;
    public int coordForce;
    public int strokeNum;
    public long time;
    public int coordMode;
    public boolean offline;
    public int totalSize;
    public int receiveSize;

    /**
     * Argument order differs from field order: coordMode comes before state, and offline,
     * totalSize, receiveSize come last, so positional callers must follow this signature.
     */
    public CoordinateInfo(int coordMode,int state, String pageAddress, int coordX, int coordY, int coordForce
            , int strokeNum, long time,boolean offline,int totalSize,int receiveSize) {
        this.state = state;
        this.pageAddress = pageAddress;
        this.coordX = coordX;
        this.coordY = coordY;
        this.coordForce = coordForce;
        this.strokeNum = strokeNum;
        this.time = time;
        this.coordMode = coordMode;
        this.offline = offline;
        this.totalSize = totalSize;
        this.receiveSize = receiveSize;
    }

    @Override
    public String toString() {
        // Prints state first and coordMode near the end, not in constructor order.
        return "CoordinateInfo{" +
                "state=" + state +
                ", pageAddress='" + pageAddress + '\'' +
                ", coordX=" + coordX +
                ", coordY=" + coordY +
                ", coordForce=" + coordForce +
                ", strokeNum=" + strokeNum +
                ", time=" + time +
                ", coordMode=" + coordMode +
                ", offline=" + offline +
                ", totalSize=" + totalSize +
                ", receiveSize=" + receiveSize +
                '}';
    }
}
