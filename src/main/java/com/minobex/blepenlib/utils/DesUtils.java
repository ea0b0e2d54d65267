/*
 * Encrypts and decrypts with Triple DES through the JCE. Both public methods pass their mode to
 * run, which builds a fresh Cipher for each call, so no cipher state is shared between calls.
 */
package com.minobex.blepenlib.utils;

import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/** 3DES in ECB mode without padding: data in blocks of 8 bytes, keys of 24. */
public class DesUtils {
    public static byte[] encrypt(byte[] data, byte[] key) {
        return run(Cipher.ENCRYPT_MODE, data, key);
    }

    public static byte[] decrypt(byte[] data, byte[] key) {
        return run(Cipher.DECRYPT_MODE, data, key);
    }

    private static byte[] run(int mode, byte[] data, byte[] key) {
        try {
            Cipher cipher = Cipher.getInstance("DESede/ECB/NoPadding");
            cipher.init(mode, new SecretKeySpec(key, "DESede"));
            return cipher.doFinal(data);
        } catch (GeneralSecurityException e) {
            // Wraps checked JCE failures as an unchecked exception, such as an unusable key or
            // data that is not a multiple of 8 bytes.
            throw new IllegalStateException(e);
        }
    }
}
