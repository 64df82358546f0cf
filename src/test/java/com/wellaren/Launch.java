/*
 * Starts whichever activity the package manager names as the launcher, the way a launcher would,
 * lets queued main-looper work run, and prints what the screen shows. It prints the action bar
 * title; what the WebView loaded, either HTML with its base URL or a URL with its extra headers;
 * and the visible options-menu items with their icon resource names.
 */
package com.wellaren;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.webkit.WebView;

import com.daily.odds.soccer.tips.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowWebView;

/**
 * Starts the app as its launcher does and prints what the screen shows:
 * mvn -q test -Dtest=Launch (plain mvn test leaves it out).
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {
    @Test
    public void launch() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // The launcher class is read from the manifest, so the run follows whatever the manifest
        // declares.
        Class<? extends Activity> launcher =
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        // setup() drives the activity through create, start, resume and visible.
        Activity activity = Robolectric.buildActivity(launcher, intent).setup().get();
        // Idling runs posted work, such as the fragment transaction, before anything is read.
        shadowOf(Looper.getMainLooper()).idle();

        System.out.println("Action bar title: " + ((AppCompatActivity) activity).getSupportActionBar().getTitle());
        ShadowWebView web = shadowOf((WebView) activity.findViewById(R.id.web));
        // A page loaded as HTML records its base URL; otherwise the last loaded URL is printed.
        if (web.getLastLoadDataWithBaseURL() != null) {
            System.out.println("WebView loaded HTML under " + web.getLastLoadDataWithBaseURL().baseUrl + ":");
            System.out.println(web.getLastLoadDataWithBaseURL().data);
        } else {
            System.out.println("WebView loaded URL: " + web.getLastLoadedUrl() + " " + web.getLastAdditionalHttpHeaders());
        }
        StringBuilder shown = new StringBuilder();
        RoboMenu menu = TestScreens.optionsMenu(activity);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            // Hidden items are skipped, so only what a user would see is listed.
            if (item.isVisible()) {
                // The icon's resource entry name comes from the id the drawable was created from.
                shown.append(" ").append(item.getTitle()).append(" (icon ").append(context.getResources()
                        .getResourceEntryName(shadowOf(item.getIcon()).getCreatedFromResId())).append(")");
            }
        }
        System.out.println("Menu items shown:" + (shown.length() == 0 ? " none" : shown));
    }
}
