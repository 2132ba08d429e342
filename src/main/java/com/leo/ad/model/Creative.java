/*
 * An immutable holder, filled once by the constructor and read through getters. AdManager builds
 * one from the first Campaign of a loaded ad, passing the app name as the title and the ad call as
 * the call to action.
 */
package com.leo.ad.model;

/**
 * The texts and image addresses an ad template shows.
 */
public class Creative {

    private final String title;
    private final String description;
    private final String callToAction;
    private final String iconUrl;
    private final String imageUrl;

    /**
     * Nothing is checked, so a null argument is stored and returned as it is.
     */
    public Creative(String title, String description, String callToAction, String iconUrl, String imageUrl) {
        this.title = title;
        this.description = description;
        this.callToAction = callToAction;
        this.iconUrl = iconUrl;
        this.imageUrl = imageUrl;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public String getCallToAction() {
        return callToAction;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public String getImageUrl() {
        return imageUrl;
    }
}
