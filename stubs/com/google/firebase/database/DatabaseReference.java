// Stand-in for Firebase Realtime Database's DatabaseReference: a path into the in-memory tree of
// FirebaseDatabase. Values are stored as the service stores them: maps and plain objects become
// child nodes, whole numbers Long, other numbers Double.
package com.google.firebase.database;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

public class DatabaseReference extends Query {

    DatabaseReference(FirebaseDatabase database, String path) {
        super(database, path, null, null);
    }

    /** The path may hold several names split by "/". */
    public DatabaseReference child(String childPath) {
        StringBuilder newPath = new StringBuilder(path);
        // Firebase's child() throws a DatabaseException for names that hold '.', '#', '$', '[' or
        // ']'; this stub accepts any name.
        for (String name : childPath.split("/")) {
            if (name.isEmpty()) continue;
            if (newPath.length() > 0) newPath.append('/');
            newPath.append(name);
        }
        return new DatabaseReference(database, newPath.toString());
    }

    public DatabaseReference push() {
        return child(database.nextPushKey());
    }

    public String getKey() {
        return path.isEmpty() ? null : path.substring(path.lastIndexOf('/') + 1);
    }

    /** A null value, or one with no children, removes the node. */
    public void setValue(Object value) {
        // Firebase's setValue returns a Task that completes once the server has the write; this
        // stub returns nothing and changes the in-memory tree before returning.
        database.root = put(database.root, path.isEmpty() ? new String[0] : path.split("/"), 0, toNode(value));
    }

    private static Object put(Object node, String[] names, int index, Object value) {
        if (index == names.length) return value;
        Map<String, Object> map = node instanceof Map ? (Map<String, Object>) node : new TreeMap<String, Object>();
        Object child = put(map.get(names[index]), names, index + 1, value);
        if (child == null) map.remove(names[index]);
        else map.put(names[index], child);
        return map.isEmpty() ? null : map;
    }

    private static Object toNode(Object value) {
        if (value == null || value instanceof String || value instanceof Boolean) return value;
        if (value instanceof Float || value instanceof Double) {
            double number = ((Number) value).doubleValue();
            if (number == Math.rint(number) && !Double.isInfinite(number)) return (long) number;
            return number;
        }
        if (value instanceof Number) return ((Number) value).longValue();
        if (!(value instanceof Map)) value = fieldsOf(value);
        Map<String, Object> map = new TreeMap<>();
        for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
            Object child = toNode(entry.getValue());
            if (child != null) map.put(String.valueOf(entry.getKey()), child);
        }
        return map.isEmpty() ? null : map;
    }

    /** Public fields, and public getters: getMailAddress() gives "mailAddress". */
    private static Map<String, Object> fieldsOf(Object value) {
        Map<String, Object> fields = new HashMap<>();
        try {
            for (Field field : value.getClass().getFields()) {
                if (!Modifier.isStatic(field.getModifiers())) fields.put(field.getName(), field.get(value));
            }
            for (Method method : value.getClass().getMethods()) {
                String name = method.getName();
                if (method.getParameterTypes().length > 0 || Modifier.isStatic(method.getModifiers())
                        || method.getDeclaringClass() == Object.class) continue;
                if (name.startsWith("get") && name.length() > 3) name = name.substring(3);
                else if (name.startsWith("is") && name.length() > 2 && method.getReturnType() == boolean.class) name = name.substring(2);
                else continue;
                fields.put(Character.toLowerCase(name.charAt(0)) + name.substring(1), method.invoke(value));
            }
        } catch (Exception e) {
            throw new RuntimeException("Cannot store " + value.getClass().getName(), e);
        }
        return fields;
    }
}
