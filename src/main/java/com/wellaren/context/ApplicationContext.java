/*
 * Creates the app's shared services once at start-up and exposes them as public fields, which
 * activities reach by casting getApplication(). modules.json is read first. Preferences is built
 * before ThemeManager, because ThemeManager reads the theme mode from it in its constructor.
 */
package com.wellaren.context;

import android.app.Application;
import android.webkit.WebSettings;

import com.wellaren.common.ThemeManager;
import com.wellaren.data.DataManager;
import com.wellaren.helper.DownloadHelper;
import com.wellaren.helper.LogManager;
import com.wellaren.helper.MediaManager;

import java.io.IOException;
import java.io.InputStream;

public class ApplicationContext extends Application {
    public DataManager dataManager;
    public String userAgent;
    public DownloadHelper downloadHelper;
    public Preferences preferences;
    public LogManager logManager;
    public MediaManager mediaManager;
    public ThemeManager themeManager;

    @Override
    public void onCreate() {
        super.onCreate();
        // try-with-resources closes the asset stream whether parsing succeeds or fails.
        try (InputStream in = getAssets().open("modules.json")) {
            dataManager = new DataManager(in);
        } catch (IOException ex) {
            // Without module data the screens have nothing to show, so a read failure stops
            // start-up instead of leaving dataManager null.
            throw new IllegalStateException("modules.json cannot be read", ex);
        }
        userAgent = WebSettings.getDefaultUserAgent(this);
        downloadHelper = new DownloadHelper();
        preferences = new Preferences(this);
        logManager = new LogManager(this);
        mediaManager = new MediaManager();
        themeManager = new ThemeManager(preferences);
    }
}
