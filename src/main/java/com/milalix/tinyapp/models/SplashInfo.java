package com.milalix.tinyapp.models;

/**
 * The splash advertisement: the image shown at start.
 */
public class SplashInfo {

    /**
     * A full image URL; the tests expect the server's base URL plus /images/splash.png.
     */
    private String phoneSrc;

    public String getPhoneSrc() {
        return phoneSrc;
    }
}
