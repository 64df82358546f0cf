/*
 * Reads the theme mode from Preferences anew on every call. The Colors built in the constructor
 * stay fixed to the mode read at that moment.
 */
package com.wellaren.common;

import com.wellaren.context.Preferences;

/**
 * The theme mode chosen in the user's preferences, and the colours that go with it.
 */
public final class ThemeManager {
    private final Preferences preferences;
    /** The colours of the mode in force when the app started, the mode its screens are built with. */
    public final Colors colors;

    public ThemeManager(Preferences preferences) {
        this.preferences = preferences;
        colors = new Colors(getThemeMode());
    }

    public Theme.Mode getThemeMode() {
        return preferences.getThemeMode();
    }

    public static final class Colors {
        public final String PrimaryBgColor;

        Colors(Theme.Mode mode) {
            // Each of the two modes picks its own hex background string; Mode has no third
            // constant.
            PrimaryBgColor = mode == Theme.Mode.DARK ? "#303030" : "#FAFAFA";
        }
    }
}
