/*
 * Holds one shared clock and turns it into a map for a database write. The map keys are snake_case
 * and differ from the field names, so anything reading the node back must use those keys.
 */
package com.zennorel.aweclock.models;

import java.util.HashMap;
import java.util.Map;

/**
 * A clock in the "gallery" or "shared" node. toMap gives the keys that Gallery and
 * MainActivity.getAweClock read back.
 */
public class ShareData {

    private boolean enableClock;
    private String url;
    private String urlThumb;
    private String handType;
    /**
     * The hand size is kept as a String here, while FieldsClock and the panels use an int, so
     * callers convert it both ways.
     */
    private String handSize;
    private String key4;
    private int downloadCount;

    public ShareData(boolean enableClock, String url, String urlThumb, String handType, String handSize, String key4, int downloadCount) {
        this.enableClock = enableClock;
        this.url = url;
        this.urlThumb = urlThumb;
        this.handType = handType;
        this.handSize = handSize;
        this.key4 = key4;
        this.downloadCount = downloadCount;
    }

    public String getUrl() {
        return url;
    }

    public String getUrlThumb() {
        return urlThumb;
    }

    public String getHandType() {
        return handType;
    }

    public String getHandSize() {
        return handSize;
    }

    public String getKey4() {
        return key4;
    }

    /**
     * Builds a new HashMap with all seven fields on each call. enableClock and downloadCount are
     * stored boxed as Boolean and Integer, and every other value is a String.
     */
    public Map<String, Object> toMap() {
        HashMap<String, Object> result = new HashMap<>();
        result.put("enable_clock", enableClock);
        result.put("url", url);
        result.put("url_thumb", urlThumb);
        result.put("hand_type", handType);
        result.put("hand_size", handSize);
        result.put("key4", key4);
        result.put("download_count", downloadCount);
        return result;
    }
}
