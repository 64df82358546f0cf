package com.wellaren.util;

import android.webkit.MimeTypeMap;

import java.util.Locale;

/**
 * Maps a URL's file extension to a MIME type through MimeTypeMap.
 */
public final class MimeUtils {
    private MimeUtils() {
    }

    /** The MIME type of the URL's file extension, or null when it is unknown. */
    public static String getMimeType(String url) {
        String extension = MimeTypeMap.getFileExtensionFromUrl(url);
        if (extension == null || extension.isEmpty()) {
            return null;
        }
        // Lowercasing first makes "GUIDE.PDF" and "guide.pdf" resolve alike; "pdf" gives
        // "application/pdf", as the download tests expect.
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase(Locale.ROOT));
    }
}
