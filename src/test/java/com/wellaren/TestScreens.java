/*
 * Test helpers around MainActivity: they reach the ApplicationContext, replace its module data,
 * start the screen with pending main-looper work run, find the fragment's WebView, and build the
 * options menu the way the framework does.
 */
package com.wellaren;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.Window;
import android.webkit.WebView;

import com.daily.odds.soccer.tips.R;
import com.wellaren.activity.MainActivity;
import com.wellaren.context.ApplicationContext;
import com.wellaren.data.DataManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/** Starts MainActivity as the launcher does, and reads what its WebFragment shows. */
final class TestScreens {
    private TestScreens() {
    }

    static ApplicationContext app() {
        return (ApplicationContext) RuntimeEnvironment.getApplication();
    }

    /** Makes the start module one of the given type and data, as modules.json would. */
    static void useStartModule(String type, String data) throws IOException {
        // The type and data are put into the JSON unescaped, so they must not contain quotes or
        // backslashes. The single entry, id 7, becomes the start module.
        String json = "[{\"id\": 7, \"guid\": \"guid-7\", \"type\": \"" + type + "\", \"data\": \"" + data + "\"}]";
        // Replacing dataManager only works when done before start(), because MainActivity reads
        // the start module in onCreate.
        app().dataManager = new DataManager(new ByteArrayInputStream(json.getBytes(StandardCharsets.UTF_8)));
    }

    static ActivityController<MainActivity> start() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // Fragment transactions are committed asynchronously, so idling is needed before the
        // WebFragment's views exist.
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    static WebView webView(Activity activity) {
        // R.id.web lies inside the WebFragment's layout, so this only finds it after start() has
        // idled the looper.
        return activity.findViewById(R.id.web);
    }

    /** The options menu as the activity builds and prepares it, its fragments' items included. */
    static RoboMenu optionsMenu(Activity activity) {
        RoboMenu menu = new RoboMenu(activity);
        // Creating and then preparing the panel follows the framework's order, and the activity
        // passes both calls on to its fragments.
        activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
        activity.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu);
        return menu;
    }
}
