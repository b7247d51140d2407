package com.valdanix.ibb;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES in CBC mode with PKCS5 padding, keyed by the bytes given (32 bytes: AES-256). The IV is the
 * first 16 bytes of the key, so the same key always gives the same ciphertext layout that
 * DataStore writes and reads.
 *
 * DataStore drives the shared static cipher with the static key and IV; they hold the key of the
 * encrypter last constructed or last used (every instance method re-points them to its own key).
 */
public class AESEncrypter {

    public static Cipher aesCipher;
    public static SecretKeySpec secretKey;
    public static IvParameterSpec ivParameterSpec;

    private final SecretKeySpec key;
    private final IvParameterSpec iv;

    public AESEncrypter(byte[] keyBytes) {
        key = new SecretKeySpec(keyBytes, "AES");
        iv = new IvParameterSpec(Arrays.copyOf(keyBytes, 16));
        select();
    }

    private void select() {
        // The class lock keeps the three statics from being set half by one encrypter and half by
        // another.
        synchronized (AESEncrypter.class) {
            try {
                if (aesCipher == null) aesCipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            } catch (Exception e) {
                throw new IllegalStateException("AES/CBC/PKCS5Padding unavailable", e);
            }
            secretKey = key;
            ivParameterSpec = iv;
        }
    }

    /**
     * The shared cipher, with the static key and IV set to this encrypter's; callers init it.
     */
    public Cipher getCypher() {
        select();
        return aesCipher;
    }

    public byte[] encrypt(byte[] data) {
        select();
        return run(Cipher.ENCRYPT_MODE, data);
    }

    public byte[] decrypt(byte[] data) {
        select();
        return run(Cipher.DECRYPT_MODE, data);
    }

    public String decryptAsString(byte[] data) {
        // Malformed UTF-8 becomes replacement characters rather than an error.
        return new String(decrypt(data), StandardCharsets.UTF_8);
    }

    private byte[] run(int mode, byte[] data) {
        try {
            // A fresh Cipher per call, so encrypt and decrypt never touch the shared static cipher
            // and may run on several threads.
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(mode, key, iv);
            // Output is whole 16-byte blocks, e.g. 20 bytes in gives 32 out; decrypting input that
            // is not whole blocks fails here.
            return cipher.doFinal(data);
        } catch (Exception e) {
            throw new IllegalStateException("AES " + (mode == Cipher.ENCRYPT_MODE ? "encrypt" : "decrypt") + " failed: " + e.getMessage(), e);
        }
    }
}
