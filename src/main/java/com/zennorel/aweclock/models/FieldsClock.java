package com.zennorel.aweclock.models;

/**
 * One stored clock: the image id that names its dial file "clockbg-<id>.png", and its hands.
 */
public class FieldsClock {

    private int imageId;
    private String handStyle;
    private int handSize;

    public FieldsClock(int imageId, String handStyle, int handSize) {
        this.imageId = imageId;
        this.handStyle = handStyle;
        this.handSize = handSize;
    }

    public int getImageId() {
        return imageId;
    }

    public String getHandStyle() {
        return handStyle;
    }

    public int getHandSize() {
        return handSize;
    }
}
