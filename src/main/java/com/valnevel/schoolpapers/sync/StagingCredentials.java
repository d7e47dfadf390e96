/*
 * Keeps a staging session token, household id and device id in a private preferences file,
 * encrypting only the token with an AES/GCM key held in the Android Keystore under a fixed alias.
 * save encrypts the token and writes all four entries in one edit, load reads them back and
 * decrypts with the stored IV, and clear wipes the file. Both save and load get the key through
 * getOrCreateKey, so whichever runs first creates it.
 */
package com.valnevel.schoolpapers.sync;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

/** Stores the staging session token, encrypted with an Android Keystore key, in SharedPreferences. */
public final class StagingCredentials {
    private static final String PREFS = "staging-credentials";
    private static final String ALIAS = "school-papers-staging-session";
    private final SharedPreferences preferences;

    public StagingCredentials(Context context) {
        preferences = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public void save(String token, String householdId, String deviceId) throws Exception {
        // Tokens shorter than 32 characters and blank ids are rejected; a null argument throws
        // NullPointerException here instead.
        if (token.length() < 32 || householdId.isBlank() || deviceId.isBlank()) throw new IllegalArgumentException("Token, household, and device are required");
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // No IV is passed, so the cipher picks a fresh one on each save, which is why it is read
        // back with getIV and stored beside the ciphertext.
        cipher.init(Cipher.ENCRYPT_MODE, getOrCreateKey());
        byte[] encrypted = cipher.doFinal(token.getBytes(StandardCharsets.UTF_8));
        // All four entries go into one edit, so a save replaces token, IV and ids together; apply
        // writes to disk asynchronously.
        preferences.edit()
            .putString("token", Base64.getEncoder().encodeToString(encrypted))
            .putString("iv", Base64.getEncoder().encodeToString(cipher.getIV()))
            .putString("household", householdId)
            .putString("device", deviceId)
            .apply();
    }

    public Values load() throws Exception {
        String encrypted = preferences.getString("token", null);
        String iv = preferences.getString("iv", null);
        String household = preferences.getString("household", null);
        String device = preferences.getString("device", null);
        // Any missing entry means there is no enrollment, and null is returned instead of an
        // exception, so callers must check for it.
        if (encrypted == null || iv == null || household == null || device == null) return null;
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // The 128-bit tag length must match the tag GCM appended on save; doFinal fails if the
        // ciphertext or IV was altered or the key was replaced.
        cipher.init(Cipher.DECRYPT_MODE, getOrCreateKey(), new GCMParameterSpec(128, Base64.getDecoder().decode(iv)));
        String token = new String(cipher.doFinal(Base64.getDecoder().decode(encrypted)), StandardCharsets.UTF_8);
        return new Values(token, household, device);
    }

    public void clear() {
        // Only the preferences are cleared; the Keystore key stays, and a later save reuses it.
        preferences.edit().clear().apply();
    }

    private SecretKey getOrCreateKey() throws Exception {
        KeyStore store = KeyStore.getInstance("AndroidKeyStore");
        store.load(null);
        // Reusing an existing key keeps previously saved ciphertext decryptable.
        if (store.containsAlias(ALIAS)) return ((KeyStore.SecretKeyEntry) store.getEntry(ALIAS, null)).getSecretKey();
        KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
        // The key is limited to GCM with no padding, matching the transformation used in save and
        // load.
        generator.init(new KeyGenParameterSpec.Builder(
            ALIAS,
            KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
            .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            .build());
        return generator.generateKey();
    }

    public record Values(String token, String householdId, String deviceId) {}
}
