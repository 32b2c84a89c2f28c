package com.bellato.codexcontrol;

import android.content.Context;
import android.content.SharedPreferences;

/** Keeps tokens and keys in a private preferences file of their own, apart from the plain settings. */
final class SecretStore {
    private final SharedPreferences secrets;
    private final SharedPreferences legacy;

    SecretStore(Context context, SharedPreferences legacy) {
        this.secrets = context.getSharedPreferences("codex-control-secrets", Context.MODE_PRIVATE);
        this.legacy = legacy;
    }

    /** A value still kept in the plain settings is read from there until it is written here. */
    String get(String key, String fallback) {
        String value = secrets.getString(key, null);
        if (value == null && legacy != null) value = legacy.getString(key, null);
        return value == null ? fallback : value;
    }

    void put(String key, String value) {
        secrets.edit().putString(key, value).commit();
        if (legacy != null && legacy.contains(key)) legacy.edit().remove(key).apply();
    }

    void remove(String key) {
        secrets.edit().remove(key).commit();
        if (legacy != null) legacy.edit().remove(key).apply();
    }
}
