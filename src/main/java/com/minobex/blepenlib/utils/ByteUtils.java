package com.minobex.blepenlib.utils;

import java.util.Arrays;

public class ByteUtils {
    public static String bytesToHex(byte[] bytes) {
        return bytesToHex(bytes, false);
    }

    public static String bytesToHex(byte[] bytes, boolean withSpaces) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            if (withSpaces && sb.length() > 0) {
                sb.append(' ');
            }
            sb.append(byteToHex(b));
        }
        return sb.toString();
    }

    public static byte[] hexToBytes(String hex) {
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }

    public static byte[] subBytes(byte[] bytes, int start, int length) {
        return Arrays.copyOfRange(bytes, start, start + length);
    }

    /** A value of one byte as two hex digits. */
    public static String intToHex(int value) {
        return byteToHex((byte) value);
    }

    public static String byteToHex(byte value) {
        return String.format("%02X", value & 0xFF);
    }

    /**
     * The project's own firmware file format: the header's bytes are stored bit-inverted.
     * With inverted set, each byte of data is flipped in place; the same call writes that form.
     */
    public static void decode(byte[] data, boolean inverted) {
        if (!inverted) {
            return;
        }
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) ~data[i];
        }
    }
}
