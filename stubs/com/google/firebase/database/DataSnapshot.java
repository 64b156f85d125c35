// Stand-in for Firebase Realtime Database's DataSnapshot: a copy of one node of the in-memory
// tree, its children in key order.
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class DataSnapshot {

    private final String key;
    private final Object value;

    DataSnapshot(String key, Object value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    /** A String, Long, Double or Boolean for a leaf, a Map for a node with children, else null. */
    public Object getValue() {
        return value;
    }

    public DataSnapshot child(String path) {
        return new DataSnapshot(path.substring(path.lastIndexOf('/') + 1), find(value, path));
    }

    public Iterable<DataSnapshot> getChildren() {
        List<DataSnapshot> children = new ArrayList<>();
        if (value instanceof Map) {
            for (Map.Entry<String, Object> entry : ((Map<String, Object>) value).entrySet()) {
                children.add(new DataSnapshot(entry.getKey(), entry.getValue()));
            }
        }
        return children;
    }

    static Object find(Object node, String path) {
        for (String name : path.split("/")) {
            if (name.isEmpty()) continue;
            node = node instanceof Map ? ((Map<?, ?>) node).get(name) : null;
        }
        return node;
    }

    static Object copy(Object node) {
        if (!(node instanceof Map)) return node;
        Map<String, Object> map = new TreeMap<>();
        for (Map.Entry<String, Object> entry : ((Map<String, Object>) node).entrySet()) {
            map.put(entry.getKey(), copy(entry.getValue()));
        }
        return map;
    }
}
