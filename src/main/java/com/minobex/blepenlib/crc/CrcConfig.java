package com.minobex.blepenlib.crc;

/** An 8-bit CRC, not reflected. */
public class CrcConfig {
    /** CRC-8/ITU: every frame to and from the pen ends with it. */
    public static final CrcConfig config = new CrcConfig(0x07, 0x00, 0x55);

    final int polynomial;
    final int initial;
    final int finalXor;

    public CrcConfig(int polynomial, int initial, int finalXor) {
        this.polynomial = polynomial;
        this.initial = initial;
        this.finalXor = finalXor;
    }
}
