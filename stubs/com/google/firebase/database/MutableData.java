/* Stand-in for the Firebase realtime database (see FirebaseDatabase): the data a transaction changes. */
package com.google.firebase.database;

public class MutableData {
    /** The transaction's working copy of its node, shared by the MutableData of every child. */
    private final Object[] data;
    private final String path;

    MutableData(Object[] data, String path) {
        this.data = data;
        this.path = path;
    }

    public MutableData child(String path) {
        return new MutableData(data, this.path.isEmpty() ? path : this.path + "/" + path);
    }

    Object getValue() {
        return FirebaseDatabase.get(data[0], path);
    }

    public <T> T getValue(Class<T> valueType) {
        return FirebaseDatabase.convert(getValue(), valueType);
    }

    public void setValue(Object value) {
        data[0] = FirebaseDatabase.with(data[0], FirebaseDatabase.keys(path), 0, FirebaseDatabase.toTree(value));
    }
}
