/*
 * Lets the editor panels work with the clock's host: setters pass a panel's choice on, and getters
 * let a panel start its controls from the current values. Each panel casts getActivity() to this
 * type in onCreateView.
 */
package com.zennorel.aweclock.interfaces;

import android.graphics.Bitmap;

/**
 * Implemented by the clock editor. Its panels read and set the preview clock through it.
 */
public interface IntProcess {

    void setStrokeColor(String color);

    void setStrokeStyle(int style);

    void setStrokeSize(int size);

    void setBackGround(Bitmap bg_image);

    void setSelectGalleryBackGround();

    void setSelectCameraBackGround();

    void setSelectLibraryBackgound(Bitmap backgound);

    void setNumberSize(int size);

    void setNumberStyle(String style);

    void setNumberColor(String color);

    void setNumberSpace(int space);

    String getStrokeColor();

    int getStrokeStyle();

    int getStrokeSize();

    int getNumberSize();

    String getNumberColor();

    int getNumberSpace();

    int getHandSize();

    void setHandStyle(String style);

    void setHandSize(int size);

    void closePage();
}
