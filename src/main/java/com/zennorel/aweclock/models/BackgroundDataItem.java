/*
 * Holds one library background. Its values are set once through the constructor and have no
 * setters. thumbnailUrl points to a preview image and backgroundUrl to the background itself.
 */
package com.zennorel.aweclock.models;

/**
 * A library background under backgrounds/images, in the category whose key4 is categoryKey4.
 */
public class BackgroundDataItem {

    private String backgroundUrl;
    private String thumbnailUrl;
    private boolean enable;
    private int downloadCount;
    private String key4;
    private String categoryKey4;

    /**
     * key4 and categoryKey4 are both Strings and sit next to each other, so passing them in
     * swapped order still compiles.
     */
    public BackgroundDataItem(String backgroundUrl, String thumbnailUrl, boolean enable, int downloadCount, String key4, String categoryKey4) {
        this.backgroundUrl = backgroundUrl;
        this.thumbnailUrl = thumbnailUrl;
        this.enable = enable;
        this.downloadCount = downloadCount;
        this.key4 = key4;
        this.categoryKey4 = categoryKey4;
    }

    public String getBackgroundUrl() {
        return backgroundUrl;
    }

    public String getThumbnailUrl() {
        return thumbnailUrl;
    }

    public String getKey4() {
        return key4;
    }
}
