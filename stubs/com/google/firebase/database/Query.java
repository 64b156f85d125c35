// Stand-in for Firebase Realtime Database's Query: reads the in-memory tree of FirebaseDatabase,
// optionally keeping only the children whose named child equals a value.
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import java.util.Map;
import java.util.TreeMap;

public class Query {

    final FirebaseDatabase database;
    final String path;
    private final String orderBy;
    private final Object equalValue;

    Query(FirebaseDatabase database, String path, String orderBy, Object equalValue) {
        this.database = database;
        this.path = path;
        this.orderBy = orderBy;
        this.equalValue = equalValue;
    }

    public Query orderByChild(String name) {
        return new Query(database, path, name, equalValue);
    }

    public Query equalTo(String value) {
        return new Query(database, path, orderBy, value);
    }

    public Query equalTo(boolean value) {
        return new Query(database, path, orderBy, value);
    }

    /** The node is read when the posted call runs on the main thread, not at this call. */
    public void addListenerForSingleValueEvent(final ValueEventListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onDataChange(read());
            }
        });
    }

    private DataSnapshot read() {
        String key = path.isEmpty() ? null : path.substring(path.lastIndexOf('/') + 1);
        Object node = DataSnapshot.copy(DataSnapshot.find(database.root, path));
        if (orderBy != null && equalValue != null && node instanceof Map) {
            Map<String, Object> matches = new TreeMap<>();
            for (Map.Entry<String, Object> entry : ((Map<String, Object>) node).entrySet()) {
                if (equalValue.equals(DataSnapshot.find(entry.getValue(), orderBy))) {
                    matches.put(entry.getKey(), entry.getValue());
                }
            }
            node = matches.isEmpty() ? null : matches;
        }
        return new DataSnapshot(key, node);
    }
}
