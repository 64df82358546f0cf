/*
 * Reads two settings from the default SharedPreferences: the Wi-Fi-only download flag, which is
 * false when unset, and the theme mode, which is LIGHT when unset.
 */
package com.wellaren.context;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.wellaren.common.Theme;

/**
 * The user's settings, kept in the app's default SharedPreferences.
 */
public final class Preferences {
    /**
     * The keys are public so other code can write the same entries; the tests set
     * DOWNLOAD_WIFI_ONLY through this constant.
     */
    public static final String DOWNLOAD_WIFI_ONLY = "download_wifi_only";
    public static final String THEME_MODE = "theme_mode";

    private final SharedPreferences preferences;

    public Preferences(Context context) {
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    public boolean isDownloadWifiOnly() {
        return preferences.getBoolean(DOWNLOAD_WIFI_ONLY, false);
    }

    public Theme.Mode getThemeMode() {
        // The stored string must be exactly a Mode constant name such as "DARK"; any other string
        // makes valueOf throw IllegalArgumentException.
        return Theme.Mode.valueOf(preferences.getString(THEME_MODE, Theme.Mode.LIGHT.name()));
    }
}
