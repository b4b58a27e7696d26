/*
 * Wraps one EncryptedSharedPreferences file, with keys encrypted by AES256-SIV and values by
 * AES256-GCM, and offers typed get and set pairs for boolean, int and String. cryptOldShared moves
 * a plain preferences file into the matching encrypted one by putting each value again according
 * to its runtime type.
 */
package it.fenletec.gea5.utils;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.security.crypto.EncryptedSharedPreferences;
import androidx.security.crypto.MasterKey;

import java.util.Map;
import java.util.Set;

/**
 * Shared preferences encrypted with a key held in the Android Keystore. Store names keep
 * "crypt" in them, so the start-up migration of plain files leaves them alone.
 */
public class SharedPreferencesStorage {

    private final SharedPreferences preferences;

    /**
     * Any failure to build the key or open the file becomes an unchecked IllegalStateException
     * naming the store, so callers need no try block.
     */
    public SharedPreferencesStorage(Context context, String name) {
        try {
            MasterKey masterKey = new MasterKey.Builder(context)
                    .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
                    .build();
            preferences = EncryptedSharedPreferences.create(context, name, masterKey,
                    EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                    EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM);
        } catch (Exception e) {
            throw new IllegalStateException("Encrypted preferences " + name + " cannot be opened", e);
        }
    }

    /**
     * Copies every value of the plain preferences file {@code name} into the encrypted store
     * {@code name + "_crypt"}. The caller deletes the plain file.
     */
    public static void cryptOldShared(Context context, String name) {
        SharedPreferences plain = context.getSharedPreferences(name, Context.MODE_PRIVATE);
        // The target gets the suffix _crypt, so for example a plain file called settings is copied
        // into settings_crypt.
        SharedPreferences.Editor editor = new SharedPreferencesStorage(context, name + "_crypt").preferences.edit();
        for (Map.Entry<String, ?> entry : plain.getAll().entrySet()) {
            Object value = entry.getValue();
            // Each value goes through the editor method of its runtime type; a value matching none
            // of these branches is not copied.
            if (value instanceof Boolean)
                editor.putBoolean(entry.getKey(), (Boolean) value);
            else if (value instanceof Integer)
                editor.putInt(entry.getKey(), (Integer) value);
            else if (value instanceof Long)
                editor.putLong(entry.getKey(), (Long) value);
            else if (value instanceof Float)
                editor.putFloat(entry.getKey(), (Float) value);
            else if (value instanceof String)
                editor.putString(entry.getKey(), (String) value);
            else if (value instanceof Set)
                //noinspection unchecked
                editor.putStringSet(entry.getKey(), (Set<String>) value);
        }
        // commit writes synchronously, so the copy is on disk before the caller deletes the plain
        // file.
        editor.commit();
    }

    public boolean contains(String key) {
        return preferences.contains(key);
    }

    /**
     * Each getter returns defValue when the key is missing; a key stored with another type makes
     * the underlying getter throw ClassCastException.
     */
    public boolean get(String key, boolean defValue) {
        return preferences.getBoolean(key, defValue);
    }

    public int get(String key, int defValue) {
        return preferences.getInt(key, defValue);
    }

    public String get(String key, String defValue) {
        return preferences.getString(key, defValue);
    }

    public void set(String key, boolean value) {
        // commit rather than apply, so the write has finished when set returns.
        preferences.edit().putBoolean(key, value).commit();
    }

    public void set(String key, int value) {
        preferences.edit().putInt(key, value).commit();
    }

    public void set(String key, String value) {
        preferences.edit().putString(key, value).commit();
    }
}
