/* Stand-in for the Firebase realtime database (see FirebaseDatabase): the data at a path when it was read. */
package com.google.firebase.database;

public class DataSnapshot {
    private final String key;
    private final Object node;

    DataSnapshot(String key, Object node) {
        this.key = key;
        this.node = node;
    }

    public boolean exists() {
        return node != null;
    }

    public DataSnapshot child(String path) {
        return new DataSnapshot(path.substring(path.lastIndexOf('/') + 1), FirebaseDatabase.get(node, path));
    }

    public Object getValue() {
        return node;
    }

    public <T> T getValue(Class<T> valueType) {
        return FirebaseDatabase.convert(node, valueType);
    }
}
