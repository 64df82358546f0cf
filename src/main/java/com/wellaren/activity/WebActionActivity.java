package com.wellaren.activity;

/**
 * Shows the image, audio or video file at the extra "URL" in the app: a WebView shows all three,
 * so this is the in-app browser's screen.
 */
public class WebActionActivity extends WebBrowserActivity {
}
