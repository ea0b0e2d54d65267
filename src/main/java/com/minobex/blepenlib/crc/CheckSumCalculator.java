/*
 * Computes an 8-bit CRC, most significant bit first, over a byte range, using the polynomial,
 * start value and final XOR of a CrcConfig; the result is always 0 to 255.
 */
package com.minobex.blepenlib.crc;

public class CheckSumCalculator {
    private final CrcConfig config;

    public CheckSumCalculator(CrcConfig config) {
        this.config = config;
    }

    public long calculate(byte[] data, int offset, int length) {
        int crc = config.initial;
        for (int i = offset; i < offset + length; i++) {
            crc ^= data[i] & 0xFF;
            for (int bit = 0; bit < 8; bit++) {
                crc = (crc & 0x80) != 0 ? (crc << 1) ^ config.polynomial : crc << 1;
            }
            // Bits shifted past bit 7 never return to the low eight, so masking once per byte
            // keeps crc within 0 to 255 before the next XOR.
            crc &= 0xFF;
        }
        return (crc ^ config.finalXor) & 0xFF;
    }
}
