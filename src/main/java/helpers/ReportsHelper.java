/*
 * Sets a single media URL field on a report node in the Realtime Database, each setter running its
 * own transaction on reports/<reportUid> and logging the outcome to standard output.
 */
package helpers;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.MutableData;
import com.google.firebase.database.Transaction;

public class ReportsHelper {
    public static void setPhotoUrl(DatabaseReference database, String reportUid, final String photoUrl) {
        // The handler may run more than once with fresh data; it writes only its one child, so
        // other report fields stay as the server holds them, and a missing report node is created
        // holding just this field.
        database.child("reports").child(reportUid).runTransaction(new Transaction.Handler() {
            @Override
            public Transaction.Result doTransaction(MutableData mutableData) {
                mutableData.child("pictureUrl").setValue(photoUrl);

                return Transaction.success(mutableData);
            }

            @Override
            public void onComplete(DatabaseError databaseError, boolean b, DataSnapshot dataSnapshot) {
                // Only the error decides the message; the committed flag and snapshot are ignored.
                System.out.println(databaseError == null ? "Transaction completed" : "Transaction failed: " + databaseError.getMessage());
            }
        });
    }

    public static void setAudioUrl(DatabaseReference database, String reportUid, final String audioUrl) {
        database.child("reports").child(reportUid).runTransaction(new Transaction.Handler() {
            @Override
            public Transaction.Result doTransaction(MutableData mutableData) {
                mutableData.child("audioUrl").setValue(audioUrl);

                return Transaction.success(mutableData);
            }

            @Override
            public void onComplete(DatabaseError databaseError, boolean b, DataSnapshot dataSnapshot) {
                System.out.println(databaseError == null ? "Transaction completed" : "Transaction failed: " + databaseError.getMessage());
            }
        });
    }
}
