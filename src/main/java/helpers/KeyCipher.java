/*
 * Holds one AES-256 key under a fixed alias in the Android Keystore and uses it in GCM mode.
 * encrypt creates that key on first use, while decrypt only looks it up and returns null without
 * it. Both reach the keystore through getSecretKey, which loads it again on every call.
 */
package helpers;

import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

/**
 * Wraps the Realm encryption key with an AES key held in the Android Keystore (API 23 and later).
 * The wrapped form is the 12-byte GCM IV followed by the cipher text. Where the keystore is not
 * available the calls throw, and RealmUtil falls back to an unencrypted store.
 */
public abstract class KeyCipher {
    private static final String KEYSTORE_PROVIDER = "AndroidKeyStore";
    private static final String KEY_ALIAS = "RealmKeyCipher";
    private static final String TRANSFORMATION = "AES/GCM/NoPadding";
    private static final int IV_LENGTH = 12;
    private static final int TAG_LENGTH_BITS = 128;

    public static byte[] encrypt(byte[] data) throws GeneralSecurityException, IOException {
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.ENCRYPT_MODE, getSecretKey(true));
        // No IV is passed to init, so the cipher picks a new one on each call. It has to travel
        // with the output, because decrypt needs the same IV.
        byte[] iv = cipher.getIV();
        // The GCM output is the input plus a 16-byte tag, so a 64-byte input gives a result of 12
        // + 64 + 16 = 92 bytes.
        byte[] encrypted = cipher.doFinal(data);
        byte[] result = new byte[iv.length + encrypted.length];
        System.arraycopy(iv, 0, result, 0, iv.length);
        System.arraycopy(encrypted, 0, result, iv.length, encrypted.length);
        return result;
    }

    /**
     * Returns null when there is nothing to unwrap: no data, or no key in the keystore (for
     * example after the app's keystore entries were cleared).
     */
    public static byte[] decrypt(byte[] data) throws GeneralSecurityException, IOException {
        // Data no longer than the IV has no cipher text after it.
        if (data == null || data.length <= IV_LENGTH) {
            return null;
        }
        // create is false, so unwrapping never makes a key: a newly made key could not open data
        // wrapped under an earlier one.
        SecretKey key = getSecretKey(false);
        if (key == null) {
            return null;
        }
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        // The first 12 bytes are the IV, and the tag length must match the 128 bits used when
        // encrypting.
        cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(TAG_LENGTH_BITS, Arrays.copyOfRange(data, 0, IV_LENGTH)));
        // doFinal also checks the GCM tag, so data wrapped under another key, or altered, throws
        // instead of returning wrong bytes.
        return cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH);
    }

    private static SecretKey getSecretKey(boolean create) throws GeneralSecurityException, IOException {
        KeyStore keyStore = KeyStore.getInstance(KEYSTORE_PROVIDER);
        // The Android Keystore must be loaded, with no input stream, before its aliases can be
        // queried.
        keyStore.load(null);
        if (keyStore.containsAlias(KEY_ALIAS)) {
            return (SecretKey) keyStore.getKey(KEY_ALIAS, null);
        }
        if (!create) {
            return null;
        }
        KeyGenerator keyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, KEYSTORE_PROVIDER);
        // The key is authorised only for GCM with no padding, which matches TRANSFORMATION, and
        // only for encrypting and decrypting.
        keyGenerator.init(new KeyGenParameterSpec.Builder(KEY_ALIAS, KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setKeySize(256)
                .build());
        return keyGenerator.generateKey();
    }
}
