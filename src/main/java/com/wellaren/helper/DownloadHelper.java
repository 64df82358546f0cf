/*
 * Works out file names and file: destination URIs inside the public Downloads directory, and
 * creates that directory on request.
 */
package com.wellaren.helper;

import android.net.Uri;
import android.os.Environment;
import android.webkit.URLUtil;

import java.io.File;

/**
 * Downloads go to the public Downloads directory.
 */
public final class DownloadHelper {
    private File getDownloadDirectory() {
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
    }

    public void prepareDownloadDirectory() {
        // mkdirs returns false when the directory already exists; the result is ignored, so
        // calling this before every download does no harm.
        getDownloadDirectory().mkdirs();
    }

    public String getFileName(String contentDisposition, String url, String mimeType) {
        // The argument order differs from URLUtil's, which takes the URL first. A URL ending
        // "/files/report.pdf" with no Content-Disposition gives "report.pdf".
        return URLUtil.guessFileName(url, contentDisposition, mimeType);
    }

    public Uri getDestinationUri(String fileName) {
        return Uri.fromFile(new File(getDownloadDirectory(), fileName));
    }
}
