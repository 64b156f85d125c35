// Stand-in for Firebase Realtime Database: one in-memory tree per running application, with
// push keys made here. Each new android.app.Application (Robolectric makes one per test) gets
// a fresh, empty tree.
package com.google.firebase.database;

import android.app.ActivityThread;
import android.app.Application;

import java.util.Random;

public class FirebaseDatabase {

    private static final String KEY_CHARS = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz";
    private static FirebaseDatabase instance;

    private final Application owner;
    private final Random random = new Random();
    private long lastPushTime;
    private long pushCount;

    // null while empty, otherwise a TreeMap of the top-level children
    Object root;

    private FirebaseDatabase(Application owner) {
        this.owner = owner;
    }

    public static synchronized FirebaseDatabase getInstance() {
        Application app = ActivityThread.currentApplication();
        if (instance == null || instance.owner != app) instance = new FirebaseDatabase(app);
        return instance;
    }

    public DatabaseReference getReference() {
        return new DatabaseReference(this, "");
    }

    /**
     * 20 characters: 8 of time, 4 of a running count and 8 random ones, all from an alphabet in
     * ascending char order, so later keys sort after earlier ones.
     */
    synchronized String nextPushKey() {
        lastPushTime = Math.max(System.currentTimeMillis(), lastPushTime);
        pushCount++;
        StringBuilder key = new StringBuilder();
        appendDigits(key, lastPushTime, 8);
        appendDigits(key, pushCount, 4);
        for (int i = 0; i < 8; i++) key.append(KEY_CHARS.charAt(random.nextInt(KEY_CHARS.length())));
        return key.toString();
    }

    private static void appendDigits(StringBuilder key, long value, int length) {
        char[] digits = new char[length];
        for (int i = length - 1; i >= 0; i--) {
            digits[i] = KEY_CHARS.charAt((int) (value % KEY_CHARS.length()));
            value /= KEY_CHARS.length();
        }
        key.append(digits);
    }
}
