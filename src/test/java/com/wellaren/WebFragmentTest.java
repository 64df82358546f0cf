/*
 * Robolectric tests that start MainActivity through the TestScreens helpers and check what
 * WebFragment does with its WebView, toolbar, menu, progress bar, toasts, cookies and log file.
 * Page events are simulated by calling the shadow's WebViewClient and WebChromeClient callbacks by
 * hand. The results are then read back from ShadowWebView records: last URL, last data load,
 * history and invocation counts. Tests using a Link module call useStartModule before start(); the
 * others use the default start module, which is rendered as HTML data.
 */
package com.wellaren;

import static com.wellaren.TestScreens.app;
import static com.wellaren.TestScreens.optionsMenu;
import static com.wellaren.TestScreens.start;
import static com.wellaren.TestScreens.useStartModule;
import static com.wellaren.TestScreens.webView;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.daily.odds.soccer.tips.R;
import com.wellaren.activity.MainActivity;
import com.wellaren.context.Preferences;
import com.wellaren.helper.LogManager;
import com.wellaren.web.WebFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class WebFragmentTest {
    /**
     * URL given to Link modules; tests compare loaded and original URLs against it.
     */
    private static final String LINK = "https://example.com/tips";

    @Test
    public void startLoadsTheHtmlModuleUnderTheBaseUrlAndLogsTheOpening() throws Exception {
        MainActivity activity = start().get();

        assertEquals(activity.getString(R.string.app_name), activity.getSupportActionBar().getTitle());
        long id = app().dataManager.getStartModule().getId();
        // The fragment renders an HTML module through loadDataWithBaseURL, so the last such call
        // shows both the base URL and the module's web data.
        ShadowWebView.LoadDataWithBaseURL load = shadowOf(webView(activity)).getLastLoadDataWithBaseURL();
        assertEquals("http://wellaren_base", load.baseUrl);
        assertEquals(app().dataManager.getWeb(id).getData(), load.data);
        // Refresh stays hidden for this HTML module, while the Link module in the menu test shows
        // it.
        assertFalse(optionsMenu(activity).findItem(R.id.menu_refresh).isVisible());
        // Opening a module appends a line to the log file in the app's files directory, and that
        // line ends with a tab and the module GUID.
        String log = new String(Files.readAllBytes(new File(app().getFilesDir(), LogManager.FILE_NAME).toPath()),
                StandardCharsets.UTF_8);
        assertTrue(log.endsWith("\t" + app().dataManager.getModule(id).getGuid() + "\n"));
    }

    @Test
    public void startLoadsALinkModuleWithAcceptLanguage() throws Exception {
        useStartModule("Link", LINK);
        ShadowWebView web = shadowOf(webView(start().get()));

        assertEquals(LINK, web.getLastLoadedUrl());
        // The URL load carries an Accept-Language header, which is read from the shadow's last
        // additional headers.
        assertEquals("en-US", web.getLastAdditionalHttpHeaders().get("Accept-Language"));
    }

    @Test
    public void menuShowsItemsByStateAndThemeAndRunsThem() throws Exception {
        useStartModule("Link", LINK);
        MainActivity activity = start().get();
        WebView web = webView(activity);
        Menu menu = optionsMenu(activity);
        // The flags follow assertVisible's order: refresh, cancel, back, forward. Before any page
        // event only refresh shows.
        assertVisible(menu, true, false, false, false);
        assertIcon(R.drawable.ic_refresh_black_24dp, menu.findItem(R.id.menu_refresh));

        // A started page turns on cancel. With two history entries and the current one last, back
        // is offered but forward is not.
        shadowOf(web).getWebViewClient().onPageStarted(web, LINK, null);
        shadowOf(web).pushEntryToHistory(LINK);
        shadowOf(web).pushEntryToHistory(LINK + "/next");
        assertVisible(optionsMenu(activity), true, true, true, false);

        // After going back one step, back disappears and forward appears, since the current entry
        // is now the first of two.
        shadowOf(activity).clickMenuItem(R.id.menu_backward);
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        assertVisible(optionsMenu(activity), true, true, false, true);
        shadowOf(activity).clickMenuItem(R.id.menu_forward);
        assertEquals(1, shadowOf(web).getGoForwardInvocations());
        shadowOf(activity).clickMenuItem(R.id.menu_refresh);
        assertEquals(1, shadowOf(web).getReloadInvocations());

        // commit() writes the DARK theme before the menu is built again, so the rebuilt menu must
        // switch to the white and dark-theme icons.
        PreferenceManager.getDefaultSharedPreferences(activity).edit()
                .putString(Preferences.THEME_MODE, "DARK").commit();
        menu = optionsMenu(activity);
        assertIcon(R.drawable.ic_refresh_white_24dp, menu.findItem(R.id.menu_refresh));
        assertIcon(R.drawable.holo_dark_navigation_cancel, menu.findItem(R.id.menu_cancel));
        assertIcon(R.drawable.holo_dark_navigation_back, menu.findItem(R.id.menu_backward));
    }

    @Test
    public void failedLoadShowsTheErrorPageAndRefreshLoadsTheModuleAgain() throws Exception {
        useStartModule("Link", LINK);
        MainActivity activity = start().get();
        WebView web = webView(activity);

        // A host-lookup error shows its description as a toast and replaces the page with an error
        // page built from page_not_found_desc.
        shadowOf(web).getWebViewClient().onReceivedError(web, WebViewClient.ERROR_HOST_LOOKUP, "Host not found", LINK);
        assertEquals("Host not found", ShadowToast.getTextOfLatestToast());
        assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains(activity.getString(R.string.page_not_found_desc)));

        // After an error, refresh loads the module URL again instead of calling reload(), so the
        // reload count stays 0.
        shadowOf(activity).clickMenuItem(R.id.menu_refresh);
        assertEquals(LINK, web.getOriginalUrl());
        assertEquals(0, shadowOf(web).getReloadInvocations());
    }

    @Test
    public void progressBarFollowsTheLoadAndTheTitleGoesToTheActionBar() {
        MainActivity activity = start().get();
        WebView web = webView(activity);
        WebChromeClient chrome = shadowOf(web).getWebChromeClient();
        ProgressBar bar = activity.findViewById(R.id.web_progress);

        // At 40 the bar is shown with that value. At 100 it is hidden and reset to 0.
        chrome.onProgressChanged(web, 40);
        assertEquals(View.VISIBLE, bar.getVisibility());
        assertEquals(40, bar.getProgress());
        chrome.onProgressChanged(web, 100);
        assertEquals(View.GONE, bar.getVisibility());
        assertEquals(0, bar.getProgress());
        chrome.onReceivedTitle(web, "Weekend fixtures");
        assertEquals("Weekend fixtures", activity.getSupportActionBar().getTitle());
    }

    @Test
    public void javaScriptBridgeShowsToastsAndGivesTheThemeColour() {
        // The bridge is registered on the WebView under the name "WellaRen".
        WebFragment.JsInterface bridge =
                (WebFragment.JsInterface) shadowOf(webView(start().get())).getJavascriptInterface("WellaRen");

        bridge.showToast("Good luck!");
        assertEquals("Good luck!", ShadowToast.getTextOfLatestToast());
        // The theme colour given to page scripts is the theme manager's primary background colour.
        assertEquals(app().themeManager.colors.PrimaryBgColor, bridge.getDisplayTheme());
    }

    @Test
    public void logoutAndLoginReloadTheModuleAndClearHistory() {
        // The cookie is set before start so that its removal on logout can be seen.
        CookieManager.getInstance().setCookie("http://disqus.com", "session=1");
        WebView web = webView(start().get());
        ShadowWebView.LoadDataWithBaseURL first = shadowOf(web).getLastLoadDataWithBaseURL();
        // A finished Disqus logout page clears cookies, loads the module again and clears history.
        // assertNotSame checks object identity, so any new load passes even if its data is equal.
        shadowOf(web).getWebViewClient().onPageFinished(web, "http://disqus.com/logout");
        assertNull(CookieManager.getInstance().getCookie("http://disqus.com"));
        assertNotSame(first, shadowOf(web).getLastLoadDataWithBaseURL());
        assertTrue(shadowOf(web).wasClearHistoryCalled());

        // A fresh activity is started so that the login-success path is checked from a clean load.
        web = webView(start().get());
        first = shadowOf(web).getLastLoadDataWithBaseURL();
        shadowOf(web).getWebViewClient().onPageFinished(web, "http://disqus.com/next/login-success/");
        assertNotSame(first, shadowOf(web).getLastLoadDataWithBaseURL());
        assertTrue(shadowOf(web).wasClearHistoryCalled());
    }

    @Test
    public void recreateRestoresTheWebViewInsteadOfLoadingAgain() {
        ActivityController<MainActivity> controller = start();
        // A history entry gives the restored WebView a URL to come back with.
        shadowOf(webView(controller.get())).pushEntryToHistory("https://example.com/news");

        controller.recreate();
        WebView web = webView(controller.get());
        // No data load after recreate shows the state was restored, not rendered again. A single
        // fragment shows none was added twice.
        assertNull(shadowOf(web).getLastLoadDataWithBaseURL());
        assertEquals("https://example.com/news", web.getUrl());
        assertEquals(1, controller.get().getSupportFragmentManager().getFragments().size());
    }

    /**
     * Checks the visibility of the four navigation items in the order refresh, cancel, back,
     * forward.
     */
    private static void assertVisible(Menu menu, boolean refresh, boolean cancel, boolean back, boolean forward) {
        assertEquals(refresh, menu.findItem(R.id.menu_refresh).isVisible());
        assertEquals(cancel, menu.findItem(R.id.menu_cancel).isVisible());
        assertEquals(back, menu.findItem(R.id.menu_backward).isVisible());
        assertEquals(forward, menu.findItem(R.id.menu_forward).isVisible());
    }

    /**
     * Compares the resource id that the item's icon drawable was created from.
     */
    private static void assertIcon(int drawable, MenuItem item) {
        assertEquals(drawable, shadowOf(item.getIcon()).getCreatedFromResId());
    }
}
