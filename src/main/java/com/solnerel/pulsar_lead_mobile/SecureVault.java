/*
 * Encrypts string values with a 256-bit AES key that is generated in and kept by the Android
 * Keystore, then stores them in private SharedPreferences under the caller's key. write lets the
 * cipher choose a fresh IV, puts that 12-byte IV in front of the ciphertext and its tag, and
 * Base64-encodes the result. read splits those bytes apart again and decrypts them with the same
 * key. Both calls go through getOrCreateKey, which creates the key on whichever call runs first. A
 * read that fails for any reason removes the entry and returns null.
 */
package com.solnerel.pulsar_lead_mobile;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

/**
 * Protección local del token de sesión por AES/GCM con clave bajo Android Keystore.
 * Los datos cifrados se almacenan en preferencias privadas, con el IV delante del
 * texto cifrado y todo en Base64.
 */
public final class SecureVault {
    /**
     * Name of the preferences file; every stored entry lives under it.
     */
    private static final String PREFS_NAME = "solnerel_encrypted_vault_v1";
    private static final String ANDROID_KEYSTORE = "AndroidKeyStore";
    /**
     * Alias of the keystore key; a different alias means a different key, and reads of existing
     * entries would then fail and remove them.
     */
    private static final String KEY_ALIAS = "solnerel_session_aes_gcm_v1";
    private static final String TRANSFORMATION = "AES/GCM/NoPadding";
    /**
     * The cipher appends a tag of this length to the ciphertext, which is why decryption is given
     * both together.
     */
    private static final int GCM_TAG_BITS = 128;
    /**
     * read assumes the stored IV has this length and splits it off the front of the decoded bytes.
     */
    private static final int GCM_IV_LENGTH = 12;
    public static final Companion Companion = new Companion();
    private final SharedPreferences prefs;

    public SecureVault(final @NonNull Context context) {
        // Uses the application context, so the vault keeps no reference to an activity.
        this.prefs = context
                .getApplicationContext()
                .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public void write(
            final @NonNull String key,
            final @NonNull String value
    ) throws
            IOException,
            InvalidAlgorithmParameterException,
            InvalidKeyException,
            KeyStoreException,
            NoSuchAlgorithmException,
            NoSuchProviderException,
            UnrecoverableKeyException,
            CertificateException,
            BadPaddingException,
            IllegalBlockSizeException,
            NoSuchPaddingException {
        final Cipher cipher = Cipher.getInstance(TRANSFORMATION);

        // No IV is passed, because the key requires randomized encryption; the cipher generates
        // the IV and it is read back on the next line.
        cipher.init(Cipher.ENCRYPT_MODE, getOrCreateKey());
        final byte[] iv = cipher.getIV();
        // The doFinal output is the ciphertext followed by the 16-byte tag.
        final byte[] encrypted = cipher.doFinal(value.getBytes(StandardCharsets.UTF_8));
        // The layout is IV, then ciphertext, then tag: a 5-byte value gives 12 + 5 + 16 = 33
        // bytes, which is 44 Base64 characters.
        final byte[] combined = new byte[iv.length + encrypted.length];
        
        System.arraycopy(iv, 0, combined, 0, iv.length);
        System.arraycopy(encrypted, 0, combined, iv.length, encrypted.length);

        final String payload = Base64.encodeToString(combined, Base64.NO_WRAP);

        // apply() writes to disk asynchronously, but the new value is visible to read in this
        // process right away.
        prefs.edit().putString(key, payload).apply();
    }

    public @Nullable String read(final @NonNull String key) {
        @Nullable final String payload = prefs.getString(key, null);

        try {
            if (payload == null) return null;
            final byte[] combined = Base64.decode(payload, Base64.NO_WRAP);
            // A payload no longer than the IV holds no ciphertext and reads as absent without
            // being removed.
            if (combined.length <= GCM_IV_LENGTH) return null;

            final byte[] iv = Arrays.copyOfRange(combined, 0, GCM_IV_LENGTH);
            final byte[] encrypted = Arrays.copyOfRange(combined, GCM_IV_LENGTH, combined.length);
            final Cipher cipher = Cipher.getInstance(TRANSFORMATION);

            cipher.init(
                    Cipher.DECRYPT_MODE,
                    getOrCreateKey(),
                    new GCMParameterSpec(GCM_TAG_BITS, iv)
            );
            // Throws if the data, IV or key does not match the tag, which sends control to the
            // catch.
            final byte[] plainBytes = cipher.doFinal(encrypted);

            return new String(plainBytes, StandardCharsets.UTF_8);
        } catch(Exception error) {
            // Si la clave cambió o el payload está corrupto, se descarta la entrada.
            prefs.edit().remove(key).apply();

            return null;
        }
    }

    public void delete(final @NonNull String key) {
            // Removing a key that is not stored has no effect.
            prefs.edit().remove(key).apply();
    }

    public void deleteAll() {
            // Removes every stored entry but leaves the keystore key in place.
            prefs.edit().clear().apply();
    }

    /**
     * synchronized, so two threads using one instance cannot both find no key and generate it
     * twice.
     */
    private synchronized SecretKey getOrCreateKey() throws
              IOException,
            InvalidAlgorithmParameterException,
            KeyStoreException,
            NoSuchAlgorithmException,
            NoSuchProviderException,
            UnrecoverableKeyException,
            CertificateException {
        final KeyStore keyStore = KeyStore.getInstance(ANDROID_KEYSTORE);
        // The Android Keystore is opened with load(null); it takes no stream or password.
        keyStore.load(null);

        final Key existing = keyStore.getKey(KEY_ALIAS, null);
        // If the alias holds anything other than a secret key, control falls through to generating
        // a new one.
        if (existing instanceof SecretKey) return (SecretKey) existing;

        final KeyGenerator generator = KeyGenerator.getInstance(
                KeyProperties.KEY_ALGORITHM_AES,
                ANDROID_KEYSTORE
        );

        // Restricts the key to GCM without padding for encryption and decryption.
        // setRandomizedEncryptionRequired(true) means write can never supply its own IV.
        final KeyGenParameterSpec spec = new KeyGenParameterSpec.Builder(
                KEY_ALIAS,
                KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT
        ).setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setKeySize(256)
                .setRandomizedEncryptionRequired(true)
                .build();

        generator.init(spec);

        // Generating the key stores it in the keystore under KEY_ALIAS, so the next call finds it
        // there.
        return generator.generateKey();
    }

    /** SecureVault's companion object. */
    public static final class Companion {}
}
