package com.minobex.blepenlib.utils;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

/** The key material of the pen's password commands; keys are 24 bytes, as hex. */
public class KeyUtils {
    /** The key the pen and this library share for carrying a new password. */
    private static final String DEFAULT_KEY = "0123456789ABCDEFFEDCBA987654321089ABCDEF01234567";

    /** The 8 bytes the pen keeps for a password: the first 8 of its SHA-256. */
    public static String encrypt(String password) {
        return sha256Hex(password).substring(0, 16);
    }

    /** The key of the verify challenge: from the password's 8 bytes and the pen's sync number. */
    public static String deriveKey(String password, String syncNum) {
        return sha256Hex(password + syncNum).substring(0, 48);
    }

    public static String getDefaultKey() {
        return DEFAULT_KEY;
    }

    /** 32 values, each 0 or 1, sixteen of them 1, in random order. */
    public static byte[] generateRandom() {
        byte[] bits = new byte[32];
        for (int i = 0; i < 16; i++) {
            bits[i] = 1;
        }
        SecureRandom random = new SecureRandom();
        for (int i = bits.length - 1; i > 0; i--) {
            int j = random.nextInt(i + 1);
            byte swap = bits[i];
            bits[i] = bits[j];
            bits[j] = swap;
        }
        return bits;
    }

    /** Packs the 32 values into 4 bytes, value i at bit 7 - i % 8 of byte i / 8. */
    public static byte[] packBits(byte[] bits) {
        byte[] packed = new byte[bits.length / 8];
        for (int i = 0; i < bits.length; i++) {
            if (bits[i] == 1) {
                packed[i / 8] |= 0x80 >> (i % 8);
            }
        }
        return packed;
    }

    public static String sha256Hex(String text) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            return ByteUtils.bytesToHex(digest.digest(text.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
