/*
 * Stand-in for the keyboard (LatinIME) app's settings service: keeps its settings in
 * SharedPreferences.
 */
package com.android.inputmethod.latin;

import android.content.SharedPreferences;

public class RemoteSettingsService extends IRemoteSettingsService.Stub {
    private final SharedPreferences mPrefs;

    public RemoteSettingsService(SharedPreferences prefs) {
        mPrefs = prefs;
    }

    public boolean getBoolean(String key, boolean defValue) {
        return mPrefs.getBoolean(key, defValue);
    }

    public void putBoolean(String key, boolean value) {
        mPrefs.edit().putBoolean(key, value).apply();
    }

    public String getString(String key, String defValue) {
        return mPrefs.getString(key, defValue);
    }

    public void putString(String key, String value) {
        mPrefs.edit().putString(key, value).apply();
    }
}
