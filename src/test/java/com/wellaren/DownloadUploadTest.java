/*
 * Runs under Robolectric against the start screen's WebView, driving its download listener, link
 * handling and file chooser. The tests cover: downloads enqueued with the shadow DownloadManager
 * into the public Downloads directory, with the allowed networks taken from the Wi-Fi-only
 * preference; a permission request instead of a download when storage permission is missing; and
 * the chooser callback getting a file Uri or null. The helpers at the end read the queued
 * requests.
 */
package com.wellaren;

import static com.wellaren.TestScreens.app;
import static com.wellaren.TestScreens.start;
import static com.wellaren.TestScreens.webView;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.wellaren.activity.MainActivity;
import com.wellaren.context.Preferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class DownloadUploadTest {
    @Test
    public void pageDownloadIsEnqueuedWifiOnlyWhenThePreferenceSaysSo() {
        // Storage permission is granted up front; without it the download is not enqueued, as the
        // third test shows.
        shadowOf(app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // commit() writes synchronously, so the preference is in place before the screen starts.
        PreferenceManager.getDefaultSharedPreferences(app()).edit()
                .putBoolean(Preferences.DOWNLOAD_WIFI_ONLY, true).commit();
        WebView web = webView(start().get());

        // The Content-Disposition is null, so the file name comes from the URL.
        shadowOf(web).getDownloadListener().onDownloadStart("https://example.com/files/report.pdf",
                app().userAgent, null, "application/pdf", 2048);
        ShadowDownloadManager.ShadowRequest request = onlyRequest();
        assertEquals(Uri.fromFile(new File(downloadDirectory(), "report.pdf")), request.getDestination());
        assertEquals(DownloadManager.Request.NETWORK_WIFI, request.getAllowedNetworkTypes());
        // The download path creates the Downloads directory before enqueueing.
        assertTrue(downloadDirectory().isDirectory());
        assertEquals("Downloading: report.pdf", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void linkToAnApplicationFileIsDownloadedOverAnyNetworkByDefault() {
        shadowOf(app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        WebView web = webView(start().get());

        // true means the WebView does not load the link itself; the .pdf link becomes a download,
        // and its MIME type comes from the extension.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "https://example.com/guide.pdf"));
        ShadowDownloadManager.ShadowRequest request = onlyRequest();
        assertEquals(Uri.fromFile(new File(downloadDirectory(), "guide.pdf")), request.getDestination());
        assertEquals("application/pdf", request.getMimeType());
        // With the preference unset, both network bits are allowed together.
        assertEquals(DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE,
                request.getAllowedNetworkTypes());
    }

    @Test
    public void withoutStoragePermissionItIsAskedAndNothingIsEnqueued() {
        // No permission is granted here; Robolectric grants none by default.
        MainActivity activity = start().get();
        WebView web = webView(activity);

        shadowOf(web).getDownloadListener().onDownloadStart("https://example.com/files/report.pdf",
                app().userAgent, null, "application/pdf", 2048);
        assertEquals(0, downloads().getRequestCount());
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        // 123 is the request code the app uses for the storage permission request.
        assertEquals(123, asked.requestCode);
        assertArrayEquals(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, asked.requestedPermissions);
    }

    @Test
    public void fileChooserGivesThePickedFileAsAFileUriAndNullOnCancel() {
        MainActivity activity = start().get();
        WebView web = webView(activity);
        // Two slots, one for each chooser run; calls counts how many results have arrived.
        final Uri[][] received = new Uri[2][];
        final int[] calls = {0};
        ValueCallback<Uri[]> callback = new ValueCallback<Uri[]>() {
            @Override
            public void onReceiveValue(Uri[] value) {
                received[calls[0]++] = value;
            }
        };

        // true means the page's file request has been taken over and the callback will be
        // answered.
        assertTrue(shadowOf(web).getWebChromeClient().onShowFileChooser(web, callback, null));
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The picked file: Uri comes back as a one-element array holding the same file.
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("file:///sdcard/Download/ticket.png")));
        assertArrayEquals(new Uri[]{Uri.fromFile(new File("/sdcard/Download/ticket.png"))}, received[0]);

        // A cancelled second run must still answer the callback, with null, so the page is not
        // left waiting.
        shadowOf(web).getWebChromeClient().onShowFileChooser(web, callback, null);
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent,
                Activity.RESULT_CANCELED, null);
        assertEquals(2, calls[0]);
        assertNull(received[1]);
    }

    private static File downloadDirectory() {
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
    }

    private static ShadowDownloadManager downloads() {
        return shadowOf((DownloadManager) app().getSystemService(Context.DOWNLOAD_SERVICE));
    }

    /**
     * Fails unless exactly one request was queued, then returns that request's shadow.
     */
    private static ShadowDownloadManager.ShadowRequest onlyRequest() {
        assertEquals(1, downloads().getRequestCount());
        return shadowOf(downloads().getRequest(0));
    }
}
