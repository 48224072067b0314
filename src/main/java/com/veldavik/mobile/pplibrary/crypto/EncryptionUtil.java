/*
 * Encrypts a parameter string in one static call. The key is derived from a constant, a fresh IV
 * is drawn from a shared SecureRandom, the string is encrypted with AES, and the IV and ciphertext
 * are joined and returned as Base64 text.
 */
package com.veldavik.mobile.pplibrary.crypto;

import android.util.Base64;

import com.veldavik.mobile.pplibrary.utils.Constants;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts request parameters for the "chloe" field: AES/CBC/PKCS5Padding with the SHA-256 of
 * DEFAULT_PARAM_ENCRYPTION_KEY as key and a random IV. The result is Base64 of IV followed by the
 * ciphertext.
 */
public final class EncryptionUtil {

    private static final int IV_LENGTH = 16;
    private static final SecureRandom random = new SecureRandom();

    private EncryptionUtil() {
    }

    public static String encryptParams(String params) {
        try {
            // The key is derived again on every call. SHA-256 gives 32 bytes, so the cipher runs
            // with a 256-bit AES key.
            byte[] key = MessageDigest.getInstance("SHA-256").digest(Constants.DEFAULT_PARAM_ENCRYPTION_KEY.getBytes(StandardCharsets.UTF_8));
            byte[] iv = new byte[IV_LENGTH];
            // Each call draws a new IV, so the same params give different output each time. 16
            // bytes is the AES block size that CBC requires.
            random.nextBytes(iv);

            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
            byte[] encrypted = cipher.doFinal(params.getBytes(StandardCharsets.UTF_8));

            // For example, 20 bytes of params pad to 32, and the output is 48 bytes.
            byte[] out = new byte[IV_LENGTH + encrypted.length];
            System.arraycopy(iv, 0, out, 0, IV_LENGTH);
            System.arraycopy(encrypted, 0, out, IV_LENGTH, encrypted.length);
            // NO_WRAP keeps line breaks out of the text. Those 48 bytes become 64 characters.
            return Base64.encodeToString(out, Base64.NO_WRAP);
        } catch (GeneralSecurityException e) {
            // Checked crypto failures are rethrown unchecked, so callers need no catch. A null
            // params fails with NullPointerException instead.
            throw new IllegalStateException("Could not encrypt parameters", e);
        }
    }
}
