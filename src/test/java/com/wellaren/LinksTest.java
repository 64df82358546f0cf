/*
 * Robolectric tests for clicks on links in the start screen's page, asserting which activity or
 * outside intent each kind of link starts. The click helper reuses one WebView across a test,
 * reports the page as finished before each click, and returns the next started intent. open checks
 * that an intent targets a given screen and then builds that screen from it.
 */
package com.wellaren;

import static com.wellaren.TestScreens.app;
import static com.wellaren.TestScreens.start;
import static com.wellaren.TestScreens.webView;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.VideoView;

import com.wellaren.activity.ExoMediaPlayerActivity;
import com.wellaren.activity.MediaPlayerActivity;
import com.wellaren.activity.WebActionActivity;
import com.wellaren.activity.WebBrowserActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** Links clicked in the page, each on a page that has finished loading. */
@RunWith(RobolectricTestRunner.class)
public class LinksTest {
    /**
     * Created on the first click and shared by the later clicks in the same test.
     */
    private WebView web;

    private Intent click(String url) {
        if (web == null) {
            web = webView(start().get());
        }
        shadowOf(web).getWebViewClient().onPageFinished(web, "http://wellaren_base");
        // true means the app handled the link instead of letting the WebView load it.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, url));
        // Returns null when the click started no activity through startActivity.
        return shadowOf(app()).getNextStartedActivity();
    }

    private static <T extends Activity> T open(Class<T> screen, Intent intent) {
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    @Test
    public void videoLinkPlaysFullScreen() {
        // The "wellaren.video:" prefix is stripped, and the rest becomes the "URL" extra.
        Intent intent = click("wellaren.video:https://example.com/goals.mp4");
        assertEquals("https://example.com/goals.mp4", intent.getStringExtra("URL"));

        ViewGroup content = open(ExoMediaPlayerActivity.class, intent).findViewById(android.R.id.content);
        ShadowVideoView video = shadowOf((VideoView) content.getChildAt(0));
        assertEquals("https://example.com/goals.mp4", video.getVideoURIString());
        assertEquals(ShadowVideoView.START, video.getCurrentVideoState());
    }

    @Test
    public void audioLinkPlaysThroughTheMediaManagerAndReleasesThePlayer() {
        String url = "https://example.com/commentary.mp3";
        // Registers a 60000 ms duration and a 10 ms preparation delay for the URL, so the shadow
        // player can prepare it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(60000, 10));
        final List<MediaPlayer> players = new ArrayList<MediaPlayer>();
        // Collects every player created, because the activity creates its own that the test cannot
        // reach otherwise.
        ShadowMediaPlayer.setCreateListener(new ShadowMediaPlayer.CreateListener() {
            @Override
            public void onCreate(MediaPlayer player, ShadowMediaPlayer shadow) {
                players.add(player);
            }
        });

        Intent intent = click("wellaren.audio:" + url);
        assertEquals(url, app().mediaManager.getUrl());
        assertEquals(MediaPlayerActivity.class.getName(), intent.getComponent().getClassName());
        ActivityController<MediaPlayerActivity> controller = Robolectric.buildActivity(MediaPlayerActivity.class, intent).setup();
        // One second of idling lets the 10 ms preparation finish, so onPrepared starts the player.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(url, controller.get().getSupportActionBar().getTitle());
        // The last player created is the activity's.
        ShadowMediaPlayer player = shadowOf(players.get(players.size() - 1));
        assertEquals(ShadowMediaPlayer.State.STARTED, player.getState());
        // Destroying the activity must release the player, which puts it in the END state.
        controller.destroy();
        assertEquals(ShadowMediaPlayer.State.END, player.getState());
    }

    @Test
    public void mediaAndPageLinksOpenTheInAppScreens() {
        // An image link opens WebActionActivity, whose WebView loads that URL.
        AppCompatActivity image = open(WebActionActivity.class, click("https://example.com/table.png"));
        assertEquals("https://example.com/table.png", shadowOf((WebView) content(image)).getLastLoadedUrl());

        AppCompatActivity browser = open(WebBrowserActivity.class, click("https://example.com/news"));
        WebView page = (WebView) content(browser);
        assertEquals("https://example.com/news", shadowOf(page).getLastLoadedUrl());
        shadowOf(page).getWebChromeClient().onReceivedTitle(page, "News");
        assertEquals("News", browser.getSupportActionBar().getTitle());

        // A link under the base URL is treated as a relative web link and opens the in-app
        // browser.
        Intent relative = click("http://wellaren_base/www.example.com/fixtures");
        assertEquals(WebBrowserActivity.class.getName(), relative.getComponent().getClassName());
        // The pattern allows one or more slashes after "http:", so it does not fix how the base
        // prefix is removed.
        assertTrue(relative.getStringExtra("URL").matches("http:/+www\\.example\\.com/fixtures"));
    }

    @Test
    public void otherAppLinksGoToOtherApps() {
        assertIntent(Intent.ACTION_DIAL, "tel:+441234", click("tel:+441234"));
        // A wtai make-call link becomes a view intent for the tel: number after the semicolon.
        assertIntent(Intent.ACTION_VIEW, "tel:+441234", click("wtai://wp/mc;+441234"));
        assertIntent(Intent.ACTION_SENDTO, "mailto:tips@example.com", click("mailto:tips@example.com"));
        assertIntent(Intent.ACTION_VIEW, "market://details?id=com.example.app", click("market://details?id=com.example.app"));
        // A "wellaren.youtube:" link becomes a view intent on the video scheme, and the id after
        // the prefix is also given as the VIDEO_ID extra.
        Intent youtube = click("wellaren.youtube:dQw4w9");
        assertIntent(Intent.ACTION_VIEW, "vnd.youtube:dQw4w9", youtube);
        assertEquals("dQw4w9", youtube.getStringExtra("VIDEO_ID"));
        assertIntent(Intent.ACTION_VIEW, "https://example.com/latest.rss", click("https://example.com/latest.rss"));
        assertIntent(Intent.ACTION_VIEW, "https://twitter.com/intent/tweet?url=x", click("https://twitter.com/intent/tweet?url=x"));
        assertIntent(Intent.ACTION_VIEW, "market://search?q=pname:com.example.none",
                click("intent://scan/#Intent;scheme=zxing;package=com.example.none;end"));

        // An intent link reaches only browsable activities, whatever component or selector it names.
        assertNull(click("intent:#Intent;action=android.intent.action.VIEW;"
                + "SEL;component=com.daily.odds.soccer.tips/com.wellaren.activity.WebActionActivity;end"));
        // The shadow records what reached startActivityIfNeeded: the browsable category has been
        // added, and the component and selector removed.
        assertTrue(IfNeededShadow.started.hasCategory(Intent.CATEGORY_BROWSABLE));
        assertNull(IfNeededShadow.started.getComponent());
        assertNull(IfNeededShadow.started.getSelector());

        // The second identical click starts nothing, so repeating a link right after itself is not
        // started again.
        click("tel:+449999");
        assertNull(click("tel:+449999"));
    }

    /** Keeps the intent that a page link hands to startActivityIfNeeded; robolectric.properties names it. */
    @Implements(Activity.class)
    public static class IfNeededShadow extends ShadowActivity {
        static Intent started;

        @Implementation
        protected boolean startActivityIfNeeded(Intent intent, int requestCode) {
            // Kept in a static field, because the test reads it after the click returns.
            started = intent;
            // Returning true reports the intent as started.
            return true;
        }
    }

    /**
     * The first child of the content frame is the view the activity passed to setContentView.
     */
    private static View content(Activity activity) {
        return ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    private static void assertIntent(String action, String uri, Intent intent) {
        assertEquals(action, intent.getAction());
        assertEquals(uri, intent.getDataString());
    }
}
