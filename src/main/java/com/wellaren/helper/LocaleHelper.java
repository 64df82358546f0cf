/*
 * Turns the context's configured locale into a BCP 47 language tag for an Accept-Language header.
 */
package com.wellaren.helper;

import android.content.Context;

import java.util.Locale;

public final class LocaleHelper {
    private LocaleHelper() {
    }

    /** The Accept-Language value of the context's locale, such as "en-US". */
    public static String getAcceptLanguage(Context context) {
        Locale locale = context.getResources().getConfiguration().locale;
        // toLanguageTag joins the parts with hyphens, unlike Locale.toString, which gives "en_US".
        return locale.toLanguageTag();
    }
}
