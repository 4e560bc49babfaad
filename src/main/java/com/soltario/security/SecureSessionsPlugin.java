/*
 * Keeps each account's session token and metadata strings encrypted with an AES-256-GCM key held
 * in the Android Keystore. All of them live in one JSON file in no-backup storage. Each entry key
 * is a prefix plus the account id, and its value is an envelope of Base64 IV and ciphertext. The
 * entry key is bound in as associated data, so an envelope copied under another key fails to
 * decrypt. Every public method is synchronized and reads, changes and rewrites the whole file
 * through AtomicFile, so overlapping calls on this instance do not drop each other's updates.
 */
package com.soltario.security;

import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.AtomicFile;
import android.util.Base64;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Iterator;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import org.json.JSONObject;

@CapacitorPlugin(name = "SecureSessions")
public class SecureSessionsPlugin extends Plugin {
    /**
     * list counts only token entries, so an account that has metadata but no token is not listed.
     */
    private static final String TOKEN = "token:";
    private static final String METADATA = "metadata:";

    private AtomicFile storageFile() {
        return new AtomicFile(new File(getContext().getNoBackupFilesDir(), "saved-sessions.json"));
    }

    private JSONObject readStore() throws Exception {
        AtomicFile file = storageFile();
        // A missing file means an empty store; a present file holding invalid JSON throws, and the
        // caller turns that into a rejection.
        if (!file.getBaseFile().exists()) return new JSONObject();
        return new JSONObject(new String(file.readFully(), StandardCharsets.UTF_8));
    }

    private void writeStore(JSONObject store) throws Exception {
        AtomicFile file = storageFile();
        FileOutputStream output = null;
        try {
            // AtomicFile writes to a new file and finishWrite swaps it in; failWrite discards the
            // partial output, so the previous contents survive a failed write.
            output = file.startWrite();
            output.write(store.toString().getBytes(StandardCharsets.UTF_8));
            file.finishWrite(output);
        } catch (Exception exception) {
            if (output != null) file.failWrite(output);
            throw exception;
        }
    }

    private SecretKey key() throws Exception {
        // The alias is fixed per package, so every entry uses the one key created on first use.
        String alias = getContext().getPackageName() + ".saved-sessions.v1";
        KeyStore store = KeyStore.getInstance("AndroidKeyStore");
        store.load(null);
        // An existing key is reused; otherwise the key is generated once here.
        if (store.containsAlias(alias)) return (SecretKey) store.getKey(alias, null);
        KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
        generator.init(new KeyGenParameterSpec.Builder(
            alias,
            KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT
        )
            .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            .setKeySize(256)
            .setRandomizedEncryptionRequired(true)
            .build());
        return generator.generateKey();
    }

    private byte[] associatedData(String key) {
        // For a package "p" and key "token:<id>", the associated data is the UTF-8 bytes of
        // "p:v1:token:<id>".
        return (getContext().getPackageName() + ":v1:" + key).getBytes(StandardCharsets.UTF_8);
    }

    private JSONObject encrypt(String key, String value) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, key());
        cipher.updateAAD(associatedData(key));
        JSONObject envelope = new JSONObject();
        envelope.put("iv", Base64.encodeToString(cipher.getIV(), Base64.NO_WRAP));
        // Each write draws a fresh IV, so storing the same value twice yields different envelopes.
        envelope.put("data", Base64.encodeToString(cipher.doFinal(value.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP));
        return envelope;
    }

    private String decrypt(String key, JSONObject envelope) throws Exception {
        byte[] iv = Base64.decode(envelope.getString("iv"), Base64.NO_WRAP);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // The 128-bit tag length has to match the tag produced at encryption time, or doFinal
        // fails authentication.
        cipher.init(Cipher.DECRYPT_MODE, key(), new GCMParameterSpec(128, iv));
        cipher.updateAAD(associatedData(key));
        return new String(cipher.doFinal(Base64.decode(envelope.getString("data"), Base64.NO_WRAP)), StandardCharsets.UTF_8);
    }

    private String accountId(PluginCall call) {
        String accountId = call.getString("accountId");
        // Requires exactly 36 hex digits or hyphens, the length of a hyphenated UUID such as
        // "123e4567-e89b-12d3-a456-426614174000"; where the hyphens fall is not checked.
        if (accountId == null || !accountId.matches("[a-fA-F0-9-]{36}")) {
            throw new IllegalArgumentException("A valid account identifier is required.");
        }
        return accountId;
    }

    private void read(PluginCall call, String prefix) {
        try {
            String key = prefix + accountId(call);
            JSONObject envelope = readStore().optJSONObject(key);
            JSObject result = new JSObject();
            // A missing entry resolves with a null value, while an entry that fails to decrypt
            // rejects with SECURE_STORAGE_ERROR.
            result.put("value", envelope == null ? JSONObject.NULL : decrypt(key, envelope));
            call.resolve(result);
        } catch (Exception exception) {
            call.reject("Saved session cannot be opened. Sign in again.", "SECURE_STORAGE_ERROR");
        }
    }

    private void write(PluginCall call, String prefix) {
        try {
            String key = prefix + accountId(call);
            String value = call.getString("value");
            // Empty values and values over 16,384 characters are rejected before the file is
            // touched.
            if (value == null || value.isEmpty() || value.length() > 16_384) {
                throw new IllegalArgumentException("A saved session value is required.");
            }
            JSONObject store = readStore();
            store.put(key, encrypt(key, value));
            writeStore(store);
            call.resolve();
        } catch (Exception exception) {
            call.reject("Session could not be saved securely.", "SECURE_STORAGE_ERROR");
        }
    }

    @PluginMethod
    public synchronized void get(PluginCall call) {
        read(call, TOKEN);
    }

    @PluginMethod
    public synchronized void set(PluginCall call) {
        write(call, TOKEN);
    }

    @PluginMethod
    public synchronized void getMetadata(PluginCall call) {
        read(call, METADATA);
    }

    @PluginMethod
    public synchronized void setMetadata(PluginCall call) {
        write(call, METADATA);
    }

    @PluginMethod
    public synchronized void remove(PluginCall call) {
        try {
            String accountId = accountId(call);
            JSONObject store = readStore();
            // Drops the token and the metadata entries together, then rewrites the file even if
            // neither existed.
            store.remove(TOKEN + accountId);
            store.remove(METADATA + accountId);
            writeStore(store);
            call.resolve();
        } catch (Exception exception) {
            call.reject("Saved account could not be removed.", "SECURE_STORAGE_ERROR");
        }
    }

    @PluginMethod
    public synchronized void list(PluginCall call) {
        try {
            JSONObject store = readStore();
            JSArray accounts = new JSArray();
            // Accounts come out in the JSON object's key order and are not sorted.
            Iterator<String> keys = store.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                if (key.startsWith(TOKEN)) accounts.put(key.substring(TOKEN.length()));
            }
            JSObject result = new JSObject();
            result.put("accounts", accounts);
            call.resolve(result);
        } catch (Exception exception) {
            call.reject("Saved accounts cannot be read. Sign in again.", "SECURE_STORAGE_ERROR");
        }
    }

    @PluginMethod
    public synchronized void clear(PluginCall call) {
        try {
            // Replaces the file with an empty object; the Keystore key itself is kept.
            writeStore(new JSONObject());
            call.resolve();
        } catch (Exception exception) {
            call.reject("Saved accounts could not be cleared.", "SECURE_STORAGE_ERROR");
        }
    }
}
