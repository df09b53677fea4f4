/* Stand-in for the Firebase realtime database (see FirebaseDatabase): a path in the tree. */
package com.google.firebase.database;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class DatabaseReference {
    /** GeoFire names it; this stand-in calls none. */
    public interface CompletionListener {
        void onComplete(DatabaseError error, DatabaseReference ref);
    }

    private final FirebaseDatabase database;
    private final String path;

    DatabaseReference(FirebaseDatabase database, String path) {
        this.database = database;
        this.path = path;
    }

    public DatabaseReference child(String pathString) {
        if (pathString == null)
            throw new NullPointerException("Can't pass null for argument 'pathString' in child()");
        // Any non-null string is accepted here, unlike Firebase, which rejects paths containing
        // '.', '#', '$', '[' or ']'.
        return new DatabaseReference(database, path.isEmpty() ? pathString : path + "/" + pathString);
    }

    public DatabaseReference push() {
        return child(database.pushKey());
    }

    public String getKey() {
        return path.isEmpty() ? null : path.substring(path.lastIndexOf('/') + 1);
    }

    /** Null removes the value. */
    public Task<Void> setValue(Object value) {
        database.write(path, value);
        return Tasks.forResult(null);
    }

    /** GeoFire's call; the priority is not kept. */
    public com.google.firebase.tasks.Task<Void> setValue(Object value, Object priority) {
        setValue(value);
        return new com.google.firebase.tasks.Task<>();
    }

    public void addListenerForSingleValueEvent(final ValueEventListener listener) {
        FirebaseDatabase.post(new Runnable() {
            @Override
            public void run() {
                listener.onDataChange(new DataSnapshot(getKey(), database.read(path)));
            }
        });
    }

    public void runTransaction(final Transaction.Handler handler) {
        FirebaseDatabase.post(new Runnable() {
            @Override
            public void run() {
                // doTransaction runs once here, whereas Firebase may call it again when the data
                // changes.
                MutableData data = new MutableData(new Object[]{database.read(path)}, "");
                boolean committed = handler.doTransaction(data).isSuccess();
                if (committed)
                    database.write(path, data.getValue());
                final DataSnapshot snapshot = new DataSnapshot(getKey(), database.read(path));
                final boolean done = committed;
                FirebaseDatabase.post(new Runnable() {
                    @Override
                    public void run() {
                        handler.onComplete(null, done, snapshot);
                    }
                });
            }
        });
    }
}
