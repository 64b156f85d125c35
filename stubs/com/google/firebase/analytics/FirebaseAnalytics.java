// Stand-in for Firebase Analytics: writes each event, with its parameters, and each user property
// to android.util.Log under the tag "FirebaseAnalytics" instead of sending them.
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import java.util.Map;
import java.util.TreeMap;

public class FirebaseAnalytics {

    private static final String TAG = "FirebaseAnalytics";
    private static final FirebaseAnalytics INSTANCE = new FirebaseAnalytics();

    public static FirebaseAnalytics getInstance(Context context) {
        return INSTANCE;
    }

    /** Logs "event NAME {key=value, ...}", the keys sorted; params may be null. */
    public void logEvent(String name, Bundle params) {
        Map<String, Object> values = new TreeMap<>();
        if (params != null) {
            for (String key : params.keySet()) values.put(key, params.get(key));
        }
        Log.i(TAG, "event " + name + " " + values);
    }

    /** Logs "user_property NAME=VALUE". */
    public void setUserProperty(String name, String value) {
        Log.i(TAG, "user_property " + name + "=" + value);
    }
}
