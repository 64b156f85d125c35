package com.zennorel.aweclock.interfaces;

/**
 * Clicks from the background library lists: a category's key4, or an image's full-size URL.
 */
public interface OnClickRecyclerViewListener {

    void onClickCagetoryData(String category_k4);

    void onClickItemData(String photoUrl);
}
