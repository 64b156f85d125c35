/*
 * Holds one background category. Its values are set once through the constructor and have no
 * setters.
 */
package com.zennorel.aweclock.models;

/**
 * A category of library backgrounds under backgrounds/categories.
 */
public class BackgroundDataCategory {

    private String key4;
    private String nameTr;
    private String nameEn;
    private String thumbnailUrl;
    private boolean enable;

    public BackgroundDataCategory(String key4, String nameTr, String nameEn, String thumbnailUrl, boolean enable) {
        this.key4 = key4;
        this.nameTr = nameTr;
        this.nameEn = nameEn;
        this.thumbnailUrl = thumbnailUrl;
        this.enable = enable;
    }

    /**
     * BackgroundDataItem refers to this category by this key through its categoryKey4.
     */
    public String getKey4() {
        return key4;
    }

    public String getNameEn() {
        return nameEn;
    }

    public String getThumbnailUrl() {
        return thumbnailUrl;
    }
}
