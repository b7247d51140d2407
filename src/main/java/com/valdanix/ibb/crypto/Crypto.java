/*
 * Encrypts and decrypts strings with an AES-256 GCM key kept in the Android keystore under one
 * alias, creating that key on first use. encrypt produces Base64 of a 12-byte IV followed by the
 * ciphertext and 16-byte tag. decrypt splits that same layout back apart. Both methods depend on
 * the key staying in the keystore between the two calls.
 */
package com.valdanix.ibb.crypto;

import android.content.Context;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.security.InvalidAlgorithmParameterException;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

public class Crypto {


    private final static String SYMMETRIC_ALIAS = "secret_p";

    private static final String ANDROID_KEYSTORE_ALIAS = "ibluebutton";

    private static final String KEYSTORE_PROVIDER = "AndroidKeyStore";

    private static final int ALGORITHM_SIZE = 256;



    /**
     * If the key is missing, a fresh one is created, and it cannot authenticate data sealed under
     * an earlier key. In that case doFinal throws instead of returning text.
     */
    public String decrypt(Context context, String cipherText) throws Exception {

            SecretKey secretKey;

                secretKey = getSymmetricKey();
                if(secretKey == null){
                    secretKey = createSecretKey(context);
                }

            byte[] bytes = Base64.decode(cipherText, Base64.NO_WRAP);
            // 12-byte IV followed by at least the 16-byte GCM tag
            if (bytes.length < 12 + 16) {
                throw new IllegalArgumentException();
            }

                final Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
                // Tag length is 128 bits (16 bytes), and the IV is taken from the first 12 decoded
                // bytes.
                GCMParameterSpec spec = new GCMParameterSpec(128, bytes, 0, 12);
                cipher.init(Cipher.DECRYPT_MODE, secretKey, spec);
                // The input from offset 12 holds ciphertext plus the trailing tag. For a 5-byte
                // plaintext that is 33 decoded bytes, and 21 of them are passed here.
                byte[] clearText = cipher.doFinal(bytes, 12, bytes.length - 12);
                // Both this line and encrypt use the platform default charset, so text round-trips
                // only while that default is the same.
                return new String(clearText);


    }

    public String encrypt(Context context, String clearText) throws Exception {

        SecretKey secretKey;

            secretKey = getSymmetricKey();
            if(secretKey == null){
                secretKey = createSecretKey(context);
            }


            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // No IV is supplied, and the key requires randomized encryption, so the keystore
            // generates a fresh IV for each call and getIV returns it.
            cipher.init(Cipher.ENCRYPT_MODE, secretKey);

            byte[] iv = cipher.getIV();
            byte[] encryption = cipher.doFinal(clearText.getBytes());
            // Sized as plaintext bytes + 12 + 16. For "abc": 3 + 28 = 31 bytes. encryption has
            // length n + 16 and is copied in right after the IV.
            byte[] combined = new byte[clearText.getBytes().length + 12 + 16];
            System.arraycopy(iv, 0, combined, 0, 12);
            System.arraycopy(encryption, 0, combined, 12, encryption.length);

        return Base64.encodeToString(combined, Base64.NO_WRAP);
    }

    /**
     * Loads the keystore and returns the key under SYMMETRIC_ALIAS. Any exception is swallowed, so
     * null means either no key or a keystore error.
     */
    private SecretKey getSymmetricKey() {
        try {
            KeyStore keyStore = KeyStore
                    .getInstance(KEYSTORE_PROVIDER);
            keyStore.load(null);
            return((SecretKey) keyStore.getKey(SYMMETRIC_ALIAS, null));
        } catch (Exception exception) {
        }
        return(null);
    }

    /**
     * Returns the existing key when one is present. Otherwise it generates a 256-bit GCM,
     * no-padding key that needs no user authentication. The keystore stores it under the alias, so
     * later getSymmetricKey calls find it.
     */
    public SecretKey createSecretKey(final Context context) throws NoSuchAlgorithmException, NoSuchProviderException, InvalidAlgorithmParameterException {

        SecretKey secretKey = getSymmetricKey();
        if(secretKey != null){
            return secretKey;
        }
        KeyGenerator keyGenerator = KeyGenerator.getInstance("AES", KEYSTORE_PROVIDER);
        KeyGenParameterSpec spec = new KeyGenParameterSpec.Builder(SYMMETRIC_ALIAS, KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                        .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                        .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                        .setKeySize(ALGORITHM_SIZE)
                        .setRandomizedEncryptionRequired(true)
                        .setUserAuthenticationRequired(false).build();

        keyGenerator.init(spec);

        return keyGenerator.generateKey();
    }




    final String AES_CIPHER_COMPAT = "AES/CBC/PKCS7Padding";
}
