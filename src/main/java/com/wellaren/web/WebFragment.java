/*
 * Hosts one content module in a WebView, showing either a remote page (type "Link") or an inline
 * HTML string, and sends most taps in that page to system intents, app activities or the download
 * manager. onCreate looks up the module by the "ModuleId" argument. onViewCreated configures the
 * view and loads the content. AppWebViewClient decides the fate of each navigation and keeps the
 * loading, navigatedAway, lastUrl and pageNotFound flags that onPrepareOptionsMenu reads to show
 * refresh, cancel, back and forward. AppWebChromeClient drives the progress bar, the title and
 * file uploads, and onActivityResult finishes each upload.
 */
package com.wellaren.web;

import android.Manifest;
import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.wellaren.activity.ExoMediaPlayerActivity;
import com.wellaren.activity.MainActivity;
import com.wellaren.activity.MediaPlayerActivity;
import com.wellaren.activity.WebActionActivity;
import com.wellaren.activity.WebBrowserActivity;
import com.wellaren.common.ErrorLogger;
import com.wellaren.common.Theme;
import com.wellaren.context.ApplicationContext;
import com.wellaren.data.Module;
import com.wellaren.data.Web;
import com.wellaren.helper.LocaleHelper;
import com.wellaren.util.FileUtils;
import com.wellaren.util.MimeUtils;
import com.daily.odds.soccer.tips.R;

import java.io.File;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.Map;

import pub.devrel.easypermissions.EasyPermissions;

/**
 * Fragment for one web module; it must be given a "ModuleId" argument and be hosted by an
 * AppCompatActivity, and onResume further casts the host to MainActivity.
 */
public final class WebFragment extends Fragment {
    private ApplicationContext appContext;
    private Module module;
    private Web webItem;

    /**
     * Upload callback from the older openFileChooser overloads; it is answered and cleared in
     * onActivityResult for request code 1.
     */
    private ValueCallback<Uri> uploadMessage;
    /**
     * Upload callback from onShowFileChooser, which takes an array of URIs; it is answered and
     * cleared together with uploadMessage.
     */
    private ValueCallback<Uri[]> uploadMessageLollipop;
    private ProgressBar progressBar;

    /**
     * Base URL given to every loadDataWithBaseURL call, so links inside inline HTML resolve under
     * this prefix, which shouldOverrideUrlLoading detects and onPageStarted skips.
     */
    private String baseUrl = "http://wellaren_base";
    private WebView webView;
    private Long moduleId;
    /**
     * Starts true; shouldOverrideUrlLoading and onPageStarted set it false, and onPageFinished
     * sets it back to true unless navigatedAway is set; true with navigatedAway false shows
     * refresh instead of cancel.
     */
    boolean loading = true;
    /**
     * Set when a navigation is intercepted while loading is already false; while set, plain links
     * are loaded inside this view and the menu shows cancel; onPageFinished clears it.
     */
    boolean navigatedAway = false;
    /**
     * Last URL handled by shouldOverrideUrlLoading, used to drop a repeated tap on the same link;
     * onResume clears it so the link works again after returning.
     */
    private String lastUrl;
    /**
     * True while the view shows the built-in error page, so refresh reloads the module content
     * instead of reloading the error page.
     */
    private boolean pageNotFound;

    /**
     * Reads the module id from the arguments and fetches both the web item and the module record
     * for it; the action bar shows the app name until the page sends its own title.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        appContext = (ApplicationContext) getActivity().getApplicationContext();
        // Bundle.getLong returns 0 when the key is missing, so the lookups then run with id 0.
        moduleId = getArguments().getLong("ModuleId");
        webItem = appContext.dataManager.getWeb(moduleId);
        module = appContext.dataManager.getModule(moduleId);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(R.string.app_name);
        // Without this call the fragment's onCreateOptionsMenu and onPrepareOptionsMenu are not
        // invoked.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.web_toolbar, null);
    }

    /**
     * Configures the WebView, then either restores saved state or loads the module content, and
     * finally logs the module. An exception at any step is logged and the steps after it are
     * skipped.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        try {
            progressBar = view.findViewById(R.id.web_progress);
            // Matches the 0 to 100 range that WebChromeClient.onProgressChanged reports.
            progressBar.setMax(100);

            webView = view.findViewById(R.id.web);
            // DOM storage settings exist from API 7, so they are guarded by the version check.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR_MR1) {
                webView.getSettings().setDomStorageEnabled(true);
            }

            // Stop saving passwords
            webView.getSettings().setSaveFormData(false);
            webView.getSettings().setSavePassword(false);

            // Enable Javascript
            webView.getSettings().setJavaScriptEnabled(true);

            // With this and setSupportMultipleWindows(false), window.open and target links do not
            // create new windows.
            webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(false);

            // Every request from this view uses the app-wide user agent string held by the
            // application context.
            webView.getSettings().setUserAgentString(appContext.userAgent);
            webView.getSettings().setSupportZoom(false);
            webView.getSettings().setBuiltInZoomControls(false);
            webView.getSettings().setPluginState(WebSettings.PluginState.OFF);
            webView.getSettings().setSupportMultipleWindows(false);
            webView.getSettings().setLoadWithOverviewMode(false);
            webView.getSettings().setGeolocationEnabled(false);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                webView.getSettings().setDisplayZoomControls(false);
            }
            webView.getSettings().setUseWideViewPort(false);

            // Draw scrollbars over the content
            webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);

            // Both clients are inner classes that read and write this fragment's fields, so they
            // must stay attached to this instance.
            webView.setWebChromeClient(new AppWebChromeClient((AppCompatActivity) getActivity()));
            webView.setWebViewClient(new AppWebViewClient());
            webView.setFocusableInTouchMode(true);
            webView.setFocusable(true);
            webView.setHorizontalScrollBarEnabled(false);
            // Requests focus on touch down and up so form fields in the page can receive the
            // keyboard.
            webView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                        case MotionEvent.ACTION_UP:
                            if (!v.hasFocus()) {
                                v.requestFocus();
                            }
                            break;
                    }
                    // Returning false leaves the event to the WebView, so scrolling and clicks
                    // still work.
                    return false;
                }
            });

            // Runs when the page starts a download: below API 9 the URL opens in an external
            // viewer, otherwise the file is queued in the system DownloadManager once storage
            // permission is granted.
            webView.setDownloadListener(new DownloadListener() {
                public void onDownloadStart(final String url, String userAgent,
                                            String contentDisposition, final String mimetype,
                                            long contentLength) {

                    // Older Android versions: open externally
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD) {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse(url));
                        startActivity(intent);
                        return;
                    }

                    // Writing to the download directory needs external storage permission, so the
                    // file is queued only when it is already granted.
                    final String[] perms = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
                    if (EasyPermissions.hasPermissions(getActivity(), perms)) {

                        // Have permission, start the download
                        appContext.downloadHelper.prepareDownloadDirectory();
                        // The request writes to the destination chosen by downloadHelper, after
                        // prepareDownloadDirectory has run.
                        DownloadManager manager = (DownloadManager) appContext.getSystemService(Context.DOWNLOAD_SERVICE);
                        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
                        // The file name is built from the URL and the MIME type the server sent;
                        // the same name becomes the notification title and appears in the toast.
                        final String fileName = appContext.downloadHelper.getFileName(null, url, mimetype);
                        request.setDestinationUri(appContext.downloadHelper.getDestinationUri(fileName));
                        // From API 11 the notification stays visible after the download finishes;
                        // older versions only get the running notification.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                        } else {
                            request.setShowRunningNotification(true);
                        }

                        // The wifi-only preference limits the download to wifi; otherwise both
                        // wifi and mobile data are allowed.
                        if (appContext.preferences.isDownloadWifiOnly()) {
                            request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI);
                        } else {
                            request.setAllowedNetworkTypes(
                                    DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE);
                        }

                        // Roaming is refused in both cases.
                        request.setAllowedOverRoaming(false);
                        request.setTitle(fileName);
                        request.setDescription(url);
                        request.setMimeType(mimetype);

                        manager.enqueue(request);
                        Toast.makeText(appContext, getString(R.string.downloading) + ": " + fileName, Toast.LENGTH_LONG).show();
                    } else { // Ask for the permission
                        // Only the permission is requested; the download is not retried here, so
                        // the user has to tap the link again after granting it.
                        EasyPermissions.requestPermissions(getActivity(), getString(R.string.download_permission_rationale), 123, perms);
                    }
                }
            });

            // Add interface to handle JS events
            webView.addJavascriptInterface(new JsInterface(getActivity()), "WellaRen");


            // Enable 3rd party cookies
            try {
                // CookieSyncManager.createInstance must run before getInstance(), which is used
                // below to sync.
                CookieSyncManager.createInstance(getActivity());
                CookieManager cookieManager = CookieManager.getInstance();
                // Third-party cookie acceptance is a per-view setting that only exists from API
                // 21.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    cookieManager.setAcceptThirdPartyCookies(webView, true);
                }
                CookieSyncManager.getInstance().sync();
            } catch (Exception ex) {
                ErrorLogger.log(ex);
            }

            // After a configuration change the saved back/forward history is restored instead of
            // reloading the module from scratch.
            if (savedInstanceState != null) {
                webView.restoreState(savedInstanceState);
            } else {
                // A "Link" item holds a URL in getData(); any other type holds HTML that is loaded
                // inline.
                if (webItem.getType().equals("Link")) {
                    Map<String, String> headers = new HashMap<String, String>();
                    // The Accept-Language header is set from the app's locale so the server can
                    // answer in the app's language.
                    headers.put("Accept-Language", LocaleHelper.getAcceptLanguage(appContext));
                    webView.loadUrl(webItem.getData(), headers);
                } else {
                    // Inline HTML gets baseUrl as its origin, which lets shouldOverrideUrlLoading
                    // spot its relative links by that prefix.
                    webView.loadDataWithBaseURL(baseUrl, webItem.getData(), "text/html", "UTF-8", "");
                }
                // A fresh load never counts as the error page.
                pageNotFound = false;
            }

            // Log
            appContext.logManager.logModule(module.getGuid());

        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    /**
     * Pauses the WebView together with the fragment.
     */
    @Override
    public void onPause() {
        super.onPause();

        if (webView != null) {
            // Before API 11 WebView.onPause was not public, so it is reached by reflection; a
            // failure only prints the stack trace.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                webView.onPause();
            } else {
                try {
                    Class.forName("android.webkit.WebView")
                            .getMethod("onPause").invoke(webView, (Object[]) null);
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
            }
        }
    }

    /**
     * Resumes the WebView, clears the repeated-tap guard and turns on the up button in the action
     * bar.
     */
    @Override
    public void onResume() {
        // Clearing lastUrl lets the user open the same link again after coming back from the
        // activity it launched.
        lastUrl = null;
        if (webView != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                webView.onResume();
            } else {
                try {
                    Class.forName("android.webkit.WebView")
                            .getMethod("onResume").invoke(webView, (Object[]) null);
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
            }
        }
        // This cast needs the host to be MainActivity, not just any AppCompatActivity.
        ActionBar ab = ((MainActivity) getActivity()).getSupportActionBar();
        ab.setDisplayHomeAsUpEnabled(true);
        ab.setHomeButtonEnabled(true);
        super.onResume();
    }

    @Override
    public void onDestroy() {

        super.onDestroy();
    }

    /**
     * Handles the four web menu items; after each action the menu is invalidated so
     * onPrepareOptionsMenu recomputes what is visible.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_refresh:
                // While the error page is shown, reload() would only reload that page, so the
                // original content is loaded again and the flag is cleared.
                if (pageNotFound) {
                    if (webItem.getType().equals("Link")) {
                        Map<String, String> headers = new HashMap<String, String>();
                        headers.put("Accept-Language", LocaleHelper.getAcceptLanguage(appContext));
                        webView.loadUrl(webItem.getData(), headers);
                    } else {
                        webView.loadDataWithBaseURL(baseUrl, webItem.getData(), "text/html", "UTF-8", "");
                    }
                    pageNotFound = false;
                } else {
                    // A remote page is reloaded in place; inline HTML is loaded again because
                    // reload() would not go back to the original data.
                    if (webItem.getType().equals("Link")) {
                        webView.reload();
                    } else {
                        webView.loadDataWithBaseURL(baseUrl, webItem.getData(), "text/html", "UTF-8", "");
                    }
                }
                getActivity().supportInvalidateOptionsMenu();
                break;
            case R.id.menu_cancel:
                webView.stopLoading();
                getActivity().supportInvalidateOptionsMenu();
                break;
            case R.id.menu_forward:
                webView.goForward();
                getActivity().supportInvalidateOptionsMenu();
                break;
            case R.id.menu_backward:
                webView.goBack();
                getActivity().supportInvalidateOptionsMenu();
                break;
        }
        // The superclass result is returned even for handled items.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Inflates the menu whose items are then shown or hidden in onPrepareOptionsMenu.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.web_fragment_option_menu, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Sets menu visibility from the view's history and the loading flags, picks icons for the
     * theme, and hides refresh for inline content.
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        if (webView != null && webView.canGoBack()) {
            menu.findItem(R.id.menu_backward).setVisible(true);
        } else {
            menu.findItem(R.id.menu_backward).setVisible(false);
        }
        if (webView != null && webView.canGoForward()) {
            menu.findItem(R.id.menu_forward).setVisible(true);
        } else {
            menu.findItem(R.id.menu_forward).setVisible(false);
        }

        // Example: during a first load, onPageStarted sets loading false, so cancel shows; after
        // onPageFinished sets loading true, refresh shows again.
        if (this.loading == false || this.navigatedAway == true) {
            menu.findItem(R.id.menu_cancel).setVisible(true);
            menu.findItem(R.id.menu_refresh).setVisible(false);
        } else {
            menu.findItem(R.id.menu_cancel).setVisible(false);
            menu.findItem(R.id.menu_refresh).setVisible(true);
        }

        MenuItem mRefresh = menu.findItem(R.id.menu_refresh);
        MenuItem mCancel = menu.findItem(R.id.menu_cancel);
        MenuItem mForward = menu.findItem(R.id.menu_forward);
        MenuItem mBackward = menu.findItem(R.id.menu_backward);
        // Icons follow the theme mode: white or dark variants for DARK, black or light variants
        // for the others.
        if (appContext.themeManager.getThemeMode() == Theme.Mode.DARK) {
            mRefresh.setIcon(R.drawable.ic_refresh_white_24dp);
            mCancel.setIcon(R.drawable.holo_dark_navigation_cancel);
            mForward.setIcon(R.drawable.holo_dark_navigation_forward);
            mBackward.setIcon(R.drawable.holo_dark_navigation_back);
        } else {
            mRefresh.setIcon(R.drawable.ic_refresh_black_24dp);
            mCancel.setIcon(R.drawable.holo_light_navigation_cancel);
            mForward.setIcon(R.drawable.holo_light_navigation_forward);
            mBackward.setIcon(R.drawable.holo_light_navigation_back);
        }

        // This runs after the loading check and overrides it, so inline content never shows
        // refresh even when the check above made it visible.
        if (webItem.getType().equals("Link")) {
            mRefresh.setVisible(true);
        } else {
            mRefresh.setVisible(false);
        }

        super.onPrepareOptionsMenu(menu);
    }

    /**
     * Saves the WebView's back/forward list into the bundle that onViewCreated later passes to
     * restoreState.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        webView.saveState(outState);
        super.onSaveInstanceState(outState);
    }

    /**
     * Decides what happens to each navigation in the page and keeps the loading and navigation
     * flags that drive the menu.
     */
    final class AppWebViewClient extends WebViewClient {
        /**
         * Shows the error description as a toast and replaces the page with a built-in error page,
         * setting pageNotFound so the refresh item reloads the original content.
         */
        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            Toast.makeText(appContext, description, Toast.LENGTH_SHORT).show();

            // Load our own error page
            pageNotFound = true;
            // The title, heading and description come from string resources, so the error page
            // follows the app's language.
            String html = "<html><head><meta charset=\"utf-8\"> <meta http-equiv=\"X-UA-Compatible\" content=\"IE=edge\"> <meta name=\"viewport\" content=\"width=device-width, initial-scale=1\"> <title>" + WebFragment.this.getString(R.string.page_not_found) + "</title> <style type=\"text/css\"> body{padding-top:40px;background-color:#F7F7F7;-webkit-font-smoothing:antialiased;font-style:normal;font-family:sans-serif} .material404{background-color:#757575;box-shadow:0px 4px 6px rgba(187, 187, 187, 1);padding:25px;} .container{width:95%;vertical-align:middle;} div.material404 h1{color:#FFFFFF;font-size:1.75em;} div.material404 p{color:#FFFFFF;font-size:1.4em;} @media only screen and (min-width : 990px) { .container{width:80%;}div.material404 h1{color:#FFFFFF;font-size:3em;}div.material404 p{color:#FFFFFF;font-size:2.0em;} } </style> </head> <body> <center> <div class=\"container\"> <center><div class=\"material404\"><h1>" + WebFragment.this.getString(R.string.page_not_found) + "</h1> <br /> <p>" + WebFragment.this.getString(R.string.page_not_found_desc) + "<br></p></div></center> <br /> </div> </center> </body> </html>";
            // Loaded with baseUrl like the inline content, so onPageStarted returns early for it.
            webView.loadDataWithBaseURL(baseUrl, html, "text/html", "UTF-8", "");
        }

        /**
         * Returns true when the app handles the URL itself and false to let the WebView load it.
         * The checks run in order and the first match wins: placeholder page, RSS feed, listed
         * share and comment URLs, repeated tap, market links, app video and audio schemes, links
         * under baseUrl, telephone, about:, mailto:, then plain links once navigated away, then
         * other schemes as intents, and finally http or https by MIME type. Anything that falls
         * through every branch is offered to ACTION_VIEW.
         */
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // A second interception before loading is set back to true marks the view as navigated
            // away; the first tap after a finished load does not.
            if (!loading) {
                // Any navigation after the first load counts as navigating away
                navigatedAway = true;
            }
            // Cleared on every interception, so the menu shows cancel until onPageFinished runs.
            loading = false;

            if (url.endsWith("simple-loading.html")) {
                // Ignore the loading placeholder page
                return true;
            }

            if (url.endsWith("/latest.rss")) {
                // Open RSS feeds externally
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                startActivity(intent);
                return true;
            }

            // These share, redirect and help URLs always open in an external app instead of this
            // view.
            if (url.contains("//redirect.disqus.com")
                    || url.startsWith("https://www.facebook.com/sharer.php")
                    || url.startsWith("https://twitter.com/intent/tweet?url=")
                    || url.equals("http://disqus.com/")
                    || url.equals("http://disqus.com/account/")
                    || url.startsWith("http://docs.disqus.com/kb")) {
                // Open these externally
                if (url.startsWith("//")) {
                    url = "http:" + url;
                }

                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                startActivity(intent);
                return true;
            }

            if (url == null) {
                return false;
            }

            // Prevent multiple clicks
            if (lastUrl != null && lastUrl.equals(url)) {
                // The same URL twice in a row is swallowed as handled until lastUrl changes or
                // onResume clears it.
                return true;
            }

            // Recorded before any branch runs, so even a URL that ends up refused counts for the
            // repeat check.
            lastUrl = url;

            try {

                // Store links are handed to whichever app handles the market scheme.
                if (url != null && url.startsWith("market://")) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    startActivity(intent);
                    return true;
                }

                try {
                    // YouTube video
                    if (url.startsWith("wellaren.youtube:")) {
                        // The length check stops an empty video id, e.g. "wellaren.youtube:abc"
                        // gives the id "abc".
                        if (url.startsWith("wellaren.youtube:") && url.length() > "wellaren.youtube:".length()) {
                            String videoId = url.substring("wellaren.youtube:".length());
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("vnd.youtube:" + videoId));
                            intent.putExtra("VIDEO_ID", videoId);
                            startActivity(intent);
                            return true;
                        }
                    }
                } catch (Exception ex1) {
                    ErrorLogger.log(ex1);
                }

                try {
                    // WellaRen video
                    if (url.startsWith("wellaren.video:")) {
                        url = url.replace("wellaren.video:", "");
                        try {
                            Intent intent = new Intent(appContext, ExoMediaPlayerActivity.class);
                            intent.putExtra("URL", url);
                            // The activity is started from the application context, which is not
                            // an Activity, so a new task flag is required.
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            appContext.startActivity(intent);
                        } catch (Exception ex1) {
                            ErrorLogger.log(ex1);
                        }
                        return true;
                    }
                } catch (Exception ex1) {
                    ErrorLogger.log(ex1);
                }

                try {
                    // Wellaren audio
                    if (url.startsWith("wellaren.audio:")) {
                        url = url.replace("wellaren.audio:", "");
                        try {
                            // The stripped URL is passed to mediaManager as both of its first two
                            // arguments, and the audio player activity then reads its source from
                            // mediaManager.
                            appContext.mediaManager.setSource(url, url);
                            appContext.mediaManager.setVideo(false);
                            Intent intent = new Intent(getActivity(), MediaPlayerActivity.class);
                            startActivity(intent);
                        } catch (Exception ex1) {
                            ErrorLogger.log(ex1);
                        }
                        return true;
                    }
                } catch (Exception ex1) {
                    ErrorLogger.log(ex1);
                }

                try {
                    // Web browser in-app
                    if (url.startsWith(baseUrl)) {
                        Intent intent = new Intent(getActivity(), WebBrowserActivity.class);
                        intent.putExtra("URL", url.replace(baseUrl, "http://"));
                        getActivity().startActivity(intent);
                        return true;
                    }
                } catch (Exception ex1) {
                    ErrorLogger.log(ex1);
                }

                try {
                    // Telephone
                    if (url.startsWith("wtai://wp/")) {
                        if (url.startsWith("wtai://wp/mc;")) {
                            // tel:
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("tel:" + url.substring(13)));
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            appContext.startActivity(intent);
                            return true;
                        }
                    }
                } catch (Exception ex1) {
                    ErrorLogger.log(ex1);
                    // On an exception in either telephone branch the WebView is left to load the
                    // URL itself.
                    return false;
                }

                try {
                    // Telephone
                    if (url.startsWith("tel:")) {
                        // ACTION_DIAL opens the dialer with the number filled in; the user still
                        // has to press call.
                        Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
                        startActivity(intent);
                        return true;
                    }
                } catch (Exception ex1) {
                    ErrorLogger.log(ex1);
                    return false;
                }

                if (url.startsWith("about:")) {
                    // Let the web view handle about: URLs
                    return false;
                }

                if (url.startsWith("mailto:")) {
                    // ACTION_SENDTO with a mailto: URI opens a mail composer addressed to that
                    // recipient.
                    Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse(url));
                    startActivity(intent);
                    return true;
                }

                // After navigating away, keep loading links in the web view
                if (navigatedAway == true) {
                    try {
                        Map<String, String> headers = new HashMap<String, String>();
                        headers.put("Accept-Language", LocaleHelper.getAcceptLanguage(appContext));
                        // Once navigated away, links stay in this view and get the same
                        // Accept-Language header as the first load.
                        view.loadUrl(url, headers);
                        return true;
                    } catch (Exception ex1) {
                        ErrorLogger.log(ex1);
                    }
                }

                // Any scheme other than http or https is parsed as an intent: URI and handed to
                // another app.
                if (!url.startsWith("http://") && !url.startsWith("https://")) {

                    Intent intent;
                    try {
                        // URI_INTENT_SCHEME parses "intent:" URIs including their extras and
                        // package; a URI that fails to parse is logged and returned to the
                        // WebView.
                        intent = Intent.parseUri(url,
                                Intent.URI_INTENT_SCHEME);
                    } catch (URISyntaxException ex) {
                        Log.w("Browser", "Bad URI " + url + ": " + ex.getMessage());
                        return false;
                    }
                    try {
                        // If no installed activity can handle the intent but it names a package,
                        // the store search for that package is opened instead.
                        if (appContext.getPackageManager().resolveActivity(intent, 0) == null) {
                            String packagename = intent.getPackage();
                            if (packagename != null) {
                                intent = new Intent(Intent.ACTION_VIEW, Uri
                                        .parse("market://search?q=pname:"
                                                + packagename));
                                intent.addCategory(Intent.CATEGORY_BROWSABLE);
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                appContext.startActivity(intent);
                                return true;
                            }
                        }
                    } catch (Exception ex1) {
                        ErrorLogger.log(ex1);
                        return false;
                    }

                    // sanitize the Intent, ensuring web pages can not
                    // bypass browser security (only access the
                    // BROWSABLE category).
                    if (intent != null) {
                        intent.addCategory(Intent.CATEGORY_BROWSABLE);
                        // Clearing the component and selector means only the URI and category
                        // decide which activity receives the intent.
                        intent.setComponent(null);
                        intent.setSelector(null);
                    }
                    try {
                        // With request code -1 this starts the activity only if the intent does
                        // not resolve to the caller; when it returns false, control falls to the
                        // ACTION_VIEW attempt at the end of the method.
                        if (getActivity().startActivityIfNeeded(intent, -1)) {
                            return true;
                        }
                    } catch (ActivityNotFoundException ex) {

                        // No application can handle it; fall back to a view intent
                        ErrorLogger.log(ex);
                    }
                } else {
                    // The MIME type is guessed from the URL alone, so a link without a known file
                    // extension goes to the in-app browser.
                    String mime = MimeUtils.getMimeType(url);
                    // Media types open in WebActionActivity; application types other than xhtml
                    // are downloaded; everything else opens in WebBrowserActivity.
                    if (mime != null && (mime.contains("video") || mime.contains("audio") || mime.contains("image"))) {
                        Intent intent = new Intent(getActivity(), WebActionActivity.class);
                        intent.putExtra("URL", url);
                        getActivity().startActivity(intent);
                    } else if (mime != null && mime.contains("application") && !mime.contains("xhtml") && Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {

                        // Same download path as the DownloadListener, but driven by the guessed
                        // MIME type instead of the server's.
                        final String[] perms = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
                        if (EasyPermissions.hasPermissions(getActivity(), perms)) {

                            // Have permission, start the download
                            appContext.downloadHelper.prepareDownloadDirectory();
                            DownloadManager manager = (DownloadManager) getActivity().getSystemService(Context.DOWNLOAD_SERVICE);
                            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
                            final String fileName = appContext.downloadHelper.getFileName(null, url, mime);
                            request.setDestinationUri(appContext.downloadHelper.getDestinationUri(fileName));
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                                request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                            } else {
                                request.setShowRunningNotification(true);
                            }

                            if (appContext.preferences.isDownloadWifiOnly()) {
                                request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI);
                            } else {
                                request.setAllowedNetworkTypes(
                                        DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE);
                            }

                            request.setAllowedOverRoaming(false);
                            request.setTitle(fileName);
                            request.setDescription(url);
                            request.setMimeType(mime);

                            manager.enqueue(request);
                            Toast.makeText(appContext, getString(R.string.downloading) + ": " + fileName, Toast.LENGTH_LONG).show();
                        } else { // Ask for the permission
                            EasyPermissions.requestPermissions(getActivity(), getString(R.string.download_permission_rationale), 123, perms);
                        }
                    } else {
                        // Plain web pages do not load in this view unless navigatedAway is set;
                        // they open in the in-app browser activity.
                        Intent intent = new Intent(getActivity(), WebBrowserActivity.class);
                        intent.putExtra("URL", url);
                        getActivity().startActivity(intent);
                    }

                    // The http and https branch always reports the URL as handled, whatever it
                    // launched.
                    return true;
                }
            } catch (Exception ex) {
                ErrorLogger.log(ex);
            }

            // Last resort: any URL no branch returned for, or whose branch threw, is offered to
            // ACTION_VIEW; false is returned only if that launch also fails.
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                getActivity().startActivity(intent);
                return true;
            } catch (Exception ex) {
                ErrorLogger.log(ex);
                return false;
            }
        }

        /**
         * Loads the module's original content in the given view the same way onViewCreated does,
         * logging any failure.
         */
        private void loadContent(WebView view) {
            try {
                if (webItem.getType().equals("Link")) {
                    Map<String, String> headers = new HashMap<String, String>();
                    headers.put("Accept-Language", LocaleHelper.getAcceptLanguage(appContext));
                    view.loadUrl(webItem.getData(), headers);
                } else {
                    view.loadDataWithBaseURL(baseUrl, webItem.getData(), "text/html", "UTF-8", "");
                }
            } catch (Exception ex) {
                ErrorLogger.log(ex);
            }
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // The activity can be gone when a page starts loading late, so the menu is refreshed
            // only while it exists.
            loading = false;
            if (getActivity() != null) {
                getActivity().supportInvalidateOptionsMenu();
            }
            // The inline content and the error page both load under baseUrl and need no further
            // handling.
            if (url.equals(baseUrl)) {
                return;
            }

            if (url.startsWith("http://comment")) {
                loadContent(view);
                return;
            }
            // The two login completion URLs are let through to the default handling; all others
            // end the method without it.
            if (url.startsWith("http://disqus.com/_ax/google/complete/")) {
                // Allow login
                super.onPageStarted(view, url, favicon);
                return;
            }

            if (url.startsWith("http://disqus.com/_ax/facebook/complete/")) {
                // Allow login
                super.onPageStarted(view, url, favicon);
                return;
            }
        }

        /**
         * Sets loading back to true unless navigatedAway is set, refreshes the menu in that case,
         * and otherwise clears navigatedAway. Then reloads the module content after the
         * comment-service logout and login pages.
         */
        @Override
        public void onPageFinished(WebView view, String url) {
            // Unless we navigated away, the page counts as loaded
            if (navigatedAway == false) {
                loading = true;
            }

            // Refresh the menu after a load; otherwise clear the navigated-away state
            if (loading == true && navigatedAway == false) {
                if (getActivity() != null) {
                    getActivity().supportInvalidateOptionsMenu();
                }
            } else {
                // Reached only when navigatedAway was set, so it returns to false once that page
                // finishes.
                navigatedAway = false;
            }

            // After logout every cookie is removed and the original content is loaded again.
            if (url.startsWith("http://disqus.com/logout")) {
                CookieManager.getInstance().removeAllCookie();
                loadContent(view);
                // Clearing history keeps back from returning to the login or logout pages.
                webView.clearHistory();
                return;
            }

            // Login success and the other completion page below both return to the module content
            // with an empty history.
            if (url.startsWith("http://disqus.com/next/login-success/")) {
                loadContent(view);
                webView.clearHistory();
                return;
            }

            if (url.startsWith("http://disqus.com/_ax/twitter/complete/")) {
                loadContent(view);
                webView.clearHistory();
                return;
            }
        }
    }

    /**
     * Answers whichever file chooser callback is waiting for request code 1 with the picked file,
     * or with null when the picker was cancelled or returned no data.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 1 is the one every file chooser in AppWebChromeClient uses.
        if (requestCode == 1) {
            if (uploadMessage != null) {
                // A result that is not RESULT_OK, or missing data, counts as no file chosen.
                Uri result = data == null || resultCode != AppCompatActivity.RESULT_OK ? null : data.getData();
                if (result != null) {
                    String filePath = FileUtils.getPath(getActivity(), result);
                    result = Uri.fromFile(new File(filePath));
                    uploadMessage.onReceiveValue(result);
                } else {
                    uploadMessage.onReceiveValue(null);
                }
            }

            if (uploadMessageLollipop != null) {
                Uri result = data == null || resultCode != AppCompatActivity.RESULT_OK ? null : data.getData();
                if (result != null) {
                    String filePath = FileUtils.getPath(getActivity(), result);
                    result = Uri.fromFile(new File(filePath));
                    uploadMessageLollipop.onReceiveValue(new Uri[]{result});
                } else {
                    uploadMessageLollipop.onReceiveValue(null);
                }
            }

            // Both callbacks are cleared so the next chooser starts fresh; a callback is answered
            // at most once.
            uploadMessage = null;
            uploadMessageLollipop = null;
        }
    }

    /**
     * Drives the progress bar and the action bar title and opens the system file picker when the
     * page asks for a file.
     */
    final class AppWebChromeClient extends WebChromeClient {
        private AppCompatActivity activity;
        private final FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER);
        /**
         * Created lazily by getVideoLoadingProgressView and then reused.
         */
        private ProgressBar videoProgressView;
        /**
         * Application context taken from the activity; inside this class it shadows the fragment's
         * field of the same name.
         */
        private ApplicationContext appContext;

        public AppWebChromeClient(AppCompatActivity activity) {
            this.activity = activity;
            appContext = (ApplicationContext) this.activity.getApplicationContext();
        }

        // Undocumented file chooser callbacks of older WebView versions
        public void openFileChooser(ValueCallback<Uri> uploadMsg) {
            uploadMessage = uploadMsg;
            // Each chooser asks for any openable file of any type, whatever accept type the page
            // requested.
            Intent i = new Intent(Intent.ACTION_GET_CONTENT);
            i.addCategory(Intent.CATEGORY_OPENABLE);
            i.setType("*/*");
            WebFragment.this.startActivityForResult(
                    Intent.createChooser(i, "File Chooser"),
                    1);
        }

        /**
         * Raw ValueCallback overload; it stores the callback in the same field as the other two.
         */
        public void openFileChooser(ValueCallback uploadMsg, String acceptType) {
            uploadMessage = uploadMsg;
            Intent i = new Intent(Intent.ACTION_GET_CONTENT);
            i.addCategory(Intent.CATEGORY_OPENABLE);
            i.setType("*/*");
            WebFragment.this.startActivityForResult(
                    Intent.createChooser(i, "File Chooser"),
                    1);
        }

        /**
         * Overload with a capture argument; the capture value is not used.
         */
        public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
            uploadMessage = uploadMsg;
            Intent i = new Intent(Intent.ACTION_GET_CONTENT);
            i.addCategory(Intent.CATEGORY_OPENABLE);
            i.setType("*/*");
            WebFragment.this.startActivityForResult(Intent.createChooser(i, "File Chooser"), 1);
        }

        /**
         * Chooser entry point from API 21 that expects an array of URIs, answered in
         * onActivityResult.
         */
        @Override
        public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams fileChooserParams) {
            uploadMessageLollipop = filePathCallback;
            Intent i = new Intent(Intent.ACTION_GET_CONTENT);
            i.addCategory(Intent.CATEGORY_OPENABLE);
            i.setType("*/*");
            WebFragment.this.startActivityForResult(Intent.createChooser(i, "File Chooser"), 1);
            // Returning true tells the WebView the callback will be answered later;
            // onActivityResult always answers it.
            return true;
        }

        /**
         * Returns the same spinner on every call so only one is created per client.
         */
        @Override
        public View getVideoLoadingProgressView() {
            if (videoProgressView == null) {
                videoProgressView = new ProgressBar(appContext);
            }
            return videoProgressView;
        }

        /**
         * The bar is visible only below 100; at 100 it is hidden and reset to 0 for the next load.
         */
        @Override
        public void onProgressChanged(WebView view, int progress) {
            if (progress < 100) {
                progressBar.setVisibility(View.VISIBLE);
                progressBar.setProgress(progress);
            } else {
                progressBar.setVisibility(View.GONE);
                progressBar.setProgress(0);
            }
        }

        /**
         * Replaces the app name in the action bar with the page title.
         */
        @Override
        public void onReceivedTitle(WebView view, String title) {
            super.onReceivedTitle(view, title);
            try {
                // Empty or null titles leave the current title in place.
                if (!TextUtils.isEmpty(title)) {
                    ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(title);
                }
            } catch (Exception ex) {
                ErrorLogger.log(ex);
            }
        }
    }

    public final class JsInterface {
        Context context;

        JsInterface(Context ctx) {
            this.context = ctx;
        }

        /**
         * Shows the page's message as a short toast in the context passed in at creation.
         */
        @JavascriptInterface
        public void showToast(String message) {
            Toast.makeText(this.context, message, Toast.LENGTH_SHORT).show();
        }

        /**
         * Gives the page the primary background color of the app's current theme so it can match
         * its own styling.
         */
        @JavascriptInterface
        public String getDisplayTheme() {
            return appContext.themeManager.colors.PrimaryBgColor;
        }
    }
}
