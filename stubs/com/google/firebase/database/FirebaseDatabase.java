/*
 * Stand-in for the Firebase realtime database: one JSON tree kept in memory for the life of the
 * process. Writes apply at once; reads and transactions run in call order on the main thread, as
 * the real client delivers them.
 */
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class FirebaseDatabase {
    private static FirebaseDatabase instance;
    /** The tree: null, or nested maps whose leaves are String, Long, Double or Boolean. */
    private Object root;
    private long pushCount;

    public static synchronized FirebaseDatabase getInstance() {
        if (instance == null)
            instance = new FirebaseDatabase();
        return instance;
    }

    public DatabaseReference getReference() {
        return new DatabaseReference(this, "");
    }

    synchronized Object read(String path) {
        return get(root, path);
    }

    synchronized void write(String path, Object value) {
        root = with(root, keys(path), 0, toTree(value));
    }

    /** Keys sort in the order they were made, like the real push ids. */
    synchronized String pushKey() {
        return String.format("-%013d%06d", System.currentTimeMillis(), pushCount++);
    }

    static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    static String[] keys(String path) {
        return path.isEmpty() ? new String[0] : path.split("/");
    }

    static Object get(Object node, String path) {
        for (String key : keys(path)) {
            if (!(node instanceof Map))
                return null;
            node = ((Map) node).get(key);
        }
        return node;
    }

    /** A copy of node with value at keys[i..]; maps are never changed in place, so a snapshot keeps its data. */
    @SuppressWarnings("unchecked")
    static Object with(Object node, String[] keys, int i, Object value) {
        if (i == keys.length)
            return value;
        Map<String, Object> map = node instanceof Map ? new TreeMap<>((Map<String, Object>) node) : new TreeMap<String, Object>();
        Object child = with(map.get(keys[i]), keys, i + 1, value);
        if (child == null)
            map.remove(keys[i]);
        else
            map.put(keys[i], child);
        return map.isEmpty() ? null : map;
    }

    /** Turns a value the app writes (string, number, boolean, map, list or bean) into tree form. */
    static Object toTree(Object value) {
        if (value == null || value instanceof String || value instanceof Boolean)
            return value;
        if (value instanceof Number) {
            Number number = (Number) value;
            return value instanceof Double || value instanceof Float ? (Object) number.doubleValue() : (Object) number.longValue();
        }
        if (ServerValue.TIMESTAMP.equals(value))
            return System.currentTimeMillis();
        Map<String, Object> map = new TreeMap<>();
        if (value instanceof Map) {
            for (Object entry : ((Map) value).entrySet())
                map.put(String.valueOf(((Map.Entry) entry).getKey()), ((Map.Entry) entry).getValue());
        } else if (value instanceof List) {
            for (int i = 0; i < ((List) value).size(); i++)
                map.put(String.valueOf(i), ((List) value).get(i));
        } else {
            // A bean: its public getters, less those marked @Exclude.
            for (Method method : value.getClass().getMethods()) {
                String name = method.getName();
                int prefix = name.startsWith("get") ? 3 : name.startsWith("is") ? 2 : 0;
                if (prefix == 0 || name.length() == prefix || method.getParameterTypes().length > 0
                        || method.getDeclaringClass() == Object.class || Modifier.isStatic(method.getModifiers())
                        || method.isAnnotationPresent(Exclude.class))
                    continue;
                try {
                    map.put(Character.toLowerCase(name.charAt(prefix)) + name.substring(prefix + 1), method.invoke(value));
                } catch (Exception e) {
                    throw new DatabaseException("Could not serialize " + name, e);
                }
            }
        }
        Map<String, Object> tree = new TreeMap<>();
        for (Map.Entry<String, Object> entry : map.entrySet()) {
            Object child = toTree(entry.getValue());
            if (child != null)
                tree.put(entry.getKey(), child);
        }
        return tree.isEmpty() ? null : tree;
    }

    /** Reads a tree value as the class asked for; a stored number converts to any number class. */
    static <T> T convert(Object node, Class<T> type) {
        if (node instanceof Number) {
            Number number = (Number) node;
            if (type == Integer.class)
                node = number.intValue();
            else if (type == Long.class)
                node = number.longValue();
            else if (type == Double.class)
                node = number.doubleValue();
        }
        if (node != null && !type.isInstance(node))
            throw new DatabaseException("Failed to convert value of type " + node.getClass().getName() + " to " + type.getName(), null);
        return type.cast(node);
    }
}
