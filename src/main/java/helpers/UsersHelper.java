/*
 * Writes user profile fields under user_profiles/<uid> in the Realtime Database. Each updater runs
 * its own transaction that sets only its fields, leaving the rest of the node as read, and logs
 * the result to standard output; none returns a status to the caller. createUserProfileAsNeeded
 * reads the node once and, only when it is absent, writes a fresh profile and then stores the
 * device's messaging token through updateFcmToken.
 */
package helpers;

import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.MutableData;
import com.google.firebase.database.ServerValue;
import com.google.firebase.database.Transaction;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.iid.FirebaseInstanceId;

import models.UserProfile;

@SuppressWarnings("unused")
public class UsersHelper {
    public static void updateReportsCounter(DatabaseReference database, String userUid, final double lat, final double lng, final String lastReportUid) {
        database.child("user_profiles").child(userUid).runTransaction(new Transaction.Handler() {
            @Override
            public Transaction.Result doTransaction(MutableData mutableData) {
                // A missing counter reads as null and starts at 1, so the first report needs no
                // prior field; otherwise it grows by one, e.g. 4 becomes 5.
                Integer value = mutableData.child("reportsCount").getValue(Integer.class);
                if (value == null) {
                    mutableData.child("reportsCount").setValue(1);
                } else {
                    mutableData.child("reportsCount").setValue(value + 1);
                }

                // The placeholder becomes the server's time on commit, so every call updates
                // lastReportAt even when no position or report id is given.
                mutableData.child("lastReportAt").setValue(ServerValue.TIMESTAMP);
                // Both coordinates must be non-zero, so a position such as lat 0 and lng 10 is not
                // stored; zero is how callers say no position.
                if (lat != 0 && lng != 0) {
                    mutableData.child("latitude").setValue(lat);
                    mutableData.child("longitude").setValue(lng);
                    mutableData.child("latLngUpdatedAt").setValue(ServerValue.TIMESTAMP);
                }

                // Null or empty leaves the stored lastReportUid as it was.
                if (lastReportUid != null && !lastReportUid.equals("")) {
                    mutableData.child("lastReportUid").setValue(lastReportUid);
                }

                return Transaction.success(mutableData);
            }

            @Override
            public void onComplete(DatabaseError databaseError, boolean b, DataSnapshot dataSnapshot) {
                System.out.println(databaseError == null ? "Transaction completed" : "Transaction failed: " + databaseError.getMessage());
            }
        });
    }

    /**
     * Passing 0, 0 and null skips the position and report id, so only the counter and lastReportAt
     * change.
     */
    public static void updateReportsCounter(DatabaseReference database, String userUid) {
        updateReportsCounter(database, userUid, 0, 0, null);
    }

    public static void updateUserProfileLatLng(DatabaseReference database, String userUid, final double lat, final double lng) {
        database.child("user_profiles").child(userUid).runTransaction(new Transaction.Handler() {
            @Override
            public Transaction.Result doTransaction(MutableData mutableData) {
                // Same zero rule as updateReportsCounter; with a zero coordinate the transaction
                // commits the node unchanged.
                if (lat != 0 && lng != 0) {
                    mutableData.child("latitude").setValue(lat);
                    mutableData.child("longitude").setValue(lng);
                    mutableData.child("latLngUpdatedAt").setValue(ServerValue.TIMESTAMP);
                }

                return Transaction.success(mutableData);
            }

            @Override
            public void onComplete(DatabaseError databaseError, boolean b, DataSnapshot dataSnapshot) {
                System.out.println(databaseError == null ? "Transaction completed" : "Transaction failed: " + databaseError.getMessage());
            }
        });
    }

    public static void updateUserProfile(DatabaseReference database, String userUid, final UserProfile userProfile) {
        database.child("user_profiles").child(userUid).runTransaction(new Transaction.Handler() {
            @Override
            public Transaction.Result doTransaction(MutableData mutableData) {
                // All four fields are overwritten from the profile object; a null getter value
                // deletes that child, as setValue(null) does in the Realtime Database.
                mutableData.child("birthDate").setValue(userProfile.getBirthDate());
                mutableData.child("fullName").setValue(userProfile.getFullName());
                mutableData.child("nickName").setValue(userProfile.getNickName());
                mutableData.child("moodStatus").setValue(userProfile.getMoodStatus());

                return Transaction.success(mutableData);
            }

            @Override
            public void onComplete(DatabaseError databaseError, boolean b, DataSnapshot dataSnapshot) {
                System.out.println(databaseError == null ? "Transaction completed" : "Transaction failed: " + databaseError.getMessage());
            }
        });
    }

    public static void updateUserWoeid(DatabaseReference database, String userUid, final String woeid) {
        database.child("user_profiles").child(userUid).runTransaction(new Transaction.Handler() {
            @Override
            public Transaction.Result doTransaction(MutableData mutableData) {
                // A null woeid removes the field.
                mutableData.child("woeid").setValue(woeid);

                return Transaction.success(mutableData);
            }

            @Override
            public void onComplete(DatabaseError databaseError, boolean b, DataSnapshot dataSnapshot) {
                System.out.println(databaseError == null ? "Transaction completed" : "Transaction failed: " + databaseError.getMessage());
            }
        });
    }

    public static void updateFcmToken(DatabaseReference database, String userUid, final String token) {
        database.child("user_profiles").child(userUid).runTransaction(new Transaction.Handler() {
            @Override
            public Transaction.Result doTransaction(MutableData mutableData) {
                // A null token removes the stored one.
                mutableData.child("fcmToken").setValue(token);

                return Transaction.success(mutableData);
            }

            @Override
            public void onComplete(DatabaseError databaseError, boolean b, DataSnapshot dataSnapshot) {
                System.out.println(databaseError == null ? "Transaction completed" : "Transaction failed: " + databaseError.getMessage());
            }
        });
    }

    public static void createUserProfileAsNeeded(final FirebaseUser user, final double lat, final double lng) {

        // Uses the default database root rather than a caller-given reference, unlike the other
        // methods here.
        final DatabaseReference mDatabase = FirebaseDatabase.getInstance().getReference();

        mDatabase.child("user_profiles").child(user.getUid()).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // Only an absent node is filled in, so an existing profile, with its counters and
                // fields, is never overwritten here.
                if (!dataSnapshot.exists()) {
                    UserProfile userProfile = new UserProfile();
                    userProfile.setBirthDate("");
                    userProfile.setFullName(user.getDisplayName());
                    userProfile.setNickName(user.getDisplayName());
                    userProfile.setBusiness("");
                    userProfile.setReportsCount(0L);
                    userProfile.setLoginsCount(0L);
                    userProfile.setLatitude(lat);
                    userProfile.setLongitude(lng);
                    userProfile.setEmail(user.getEmail());
                    // createdAt gets the server-time placeholder, resolved to milliseconds when
                    // written.
                    userProfile.setCreatedAt(ServerValue.TIMESTAMP);

                    // setValue replaces the whole node with the new profile; the token is then
                    // added by its own transaction, which leaves those fields in place.
                    mDatabase.child("user_profiles").child(user.getUid()).setValue(userProfile);
                    UsersHelper.updateFcmToken(mDatabase, user.getUid(), FirebaseInstanceId.getInstance().getToken());
                }
            }

            // A cancelled read, such as one denied by rules, ends here silently and no profile is
            // created.
            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
    }
}
