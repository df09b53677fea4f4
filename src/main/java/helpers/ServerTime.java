/*
 * Fetches the database server's clock: writes the TIMESTAMP placeholder to a fixed serverTime
 * child, which the server replaces with its own time in milliseconds, then reads that child back
 * once and hands the Long to the listener.
 */
package helpers;

import android.support.annotation.NonNull;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ServerValue;
import com.google.firebase.database.ValueEventListener;

public class ServerTime {
    private final DatabaseReference db;

    public ServerTime(DatabaseReference db) {
        this.db = db.child("serverTime");
    }

    public interface OnTimeRetrievedListener {
        void onTimeRetrieved(Long time);
    }

    public void getTime(final OnTimeRetrievedListener listener) {
        // With no listener there is nothing to report, so no write is made.
        if (listener == null) return;

        db.setValue(ServerValue.TIMESTAMP).addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(@NonNull Task<Void> task) {
                // The read waits for the write to finish so it sees the server-resolved value;
                // this also runs when the write fails, and the read then returns whatever the node
                // holds, or null if empty.
                db.addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        listener.onTimeRetrieved(dataSnapshot.getValue(Long.class));
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {
                        // The caller is not left waiting: a denied read gives no time.
                        listener.onTimeRetrieved(null);
                    }
                });
            }
        });
    }

}
