/*
 * Wraps one private SharedPreferences file and encrypts what passes through it. The constructor
 * derives the AES key and the fixed name IV once from secureKey. put, getString and removeValue
 * all pass the caller's name through toKey, so a lookup finds exactly the entry that put wrote.
 * Values go through encryptValue on the way in and decryptValue on the way out. Every crypto or
 * decoding failure reaches callers as an unchecked IllegalStateException.
 */
package com.veldavik.mobile.pplibrary.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * SharedPreferences whose values, and with encryptKeys also keys, are stored AES encrypted with a
 * key derived from secureKey (SHA-256). Values get a random IV stored in front of the ciphertext.
 * Keys use a fixed IV derived from the key, so the same key always maps to the same stored name.
 */
public class SecurePreferences {

    /**
     * With PKCS5 padding the ciphertext is the UTF-8 length rounded up to the next multiple of 16
     * bytes, so a 5-byte value gives 16 bytes and a 16-byte value gives 32.
     */
    private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
    private static final int IV_LENGTH = 16;
    /**
     * One generator is shared by all instances, and each value written draws a fresh IV from it.
     */
    private static final SecureRandom random = new SecureRandom();

    private final SharedPreferences preferences;
    private final boolean encryptKeys;
    private final SecretKeySpec key;
    private final IvParameterSpec keyIv;

    public SecurePreferences(Context context, String preferenceName, String secureKey, boolean encryptKeys) {
        this.preferences = context.getSharedPreferences(preferenceName, Context.MODE_PRIVATE);
        this.encryptKeys = encryptKeys;
        try {
            // SHA-256 always gives 32 bytes, so the key is AES-256 whatever the length of
            // secureKey; a null secureKey throws NullPointerException here.
            byte[] keyBytes = MessageDigest.getInstance("SHA-256").digest(secureKey.getBytes(StandardCharsets.UTF_8));
            this.key = new SecretKeySpec(keyBytes, "AES");
            // An MD5 digest is exactly 16 bytes. It depends only on secureKey, so the same name
            // encrypts to the same stored name on every call.
            this.keyIv = new IvParameterSpec(Arrays.copyOf(MessageDigest.getInstance("MD5").digest(keyBytes), IV_LENGTH));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * A null value removes the key.
     */
    public void put(String key, String value) {
        if (value == null) {
            removeValue(key);
        } else {
            // commit writes synchronously; its boolean result is not checked.
            preferences.edit().putString(toKey(key), encryptValue(value)).commit();
        }
    }

    /**
     * Throws IllegalStateException when the stored value cannot be decrypted, e.g. after the
     * secure key changed.
     */
    public String getString(String key, String defaultValue) {
        String stored = preferences.getString(toKey(key), null);
        // Decryption runs only when an entry exists; otherwise defaultValue is returned as given,
        // null included.
        return stored == null ? defaultValue : decryptValue(stored);
    }

    public void removeValue(String key) {
        preferences.edit().remove(toKey(key)).commit();
    }

    public void clear() {
        // Removes every entry in the file, including entries not written through this class.
        preferences.edit().clear().commit();
    }

    private String toKey(String key) {
        // Stored names differ with and without encryptKeys, so entries written under one setting
        // are not found under the other.
        if (!encryptKeys) {
            return key;
        }
        try {
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.ENCRYPT_MODE, this.key, keyIv);
            // URL_SAFE Base64 uses '-' and '_' instead of '+' and '/', and NO_WRAP keeps the name
            // on a single line.
            return Base64.encodeToString(cipher.doFinal(key.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP | Base64.URL_SAFE);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private String encryptValue(String value) {
        try {
            byte[] iv = new byte[IV_LENGTH];
            random.nextBytes(iv);
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(iv));
            byte[] encrypted = cipher.doFinal(value.getBytes(StandardCharsets.UTF_8));

            // The stored layout is the 16 IV bytes followed by the ciphertext; decryptValue splits
            // it at IV_LENGTH.
            byte[] out = new byte[IV_LENGTH + encrypted.length];
            System.arraycopy(iv, 0, out, 0, IV_LENGTH);
            System.arraycopy(encrypted, 0, out, IV_LENGTH, encrypted.length);
            return Base64.encodeToString(out, Base64.NO_WRAP);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private String decryptValue(String stored) {
        try {
            byte[] in = Base64.decode(stored, Base64.NO_WRAP);
            // A well-formed entry holds the IV plus at least one 16-byte block, so 16 bytes or
            // fewer cannot be decrypted.
            if (in.length <= IV_LENGTH) {
                throw new GeneralSecurityException("Stored value is too short");
            }
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(in, 0, IV_LENGTH));
            return new String(cipher.doFinal(in, IV_LENGTH, in.length - IV_LENGTH), StandardCharsets.UTF_8);
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            throw new IllegalStateException(e);
        }
    }
}
