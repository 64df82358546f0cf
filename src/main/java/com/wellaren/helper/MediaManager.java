/*
 * A shared holder, kept in the ApplicationContext, for the URL and title that MediaPlayerActivity
 * reads in onCreate. setSource must run before that activity starts, and each call replaces both
 * values.
 */
package com.wellaren.helper;

/**
 * What MediaPlayerActivity is to play.
 */
public final class MediaManager {
    private String url;
    private String title;
    private boolean video;

    public void setSource(String url, String title) {
        this.url = url;
        this.title = title;
    }

    public void setVideo(boolean video) {
        this.video = video;
    }

    public String getUrl() {
        return url;
    }

    public String getTitle() {
        return title;
    }
}
