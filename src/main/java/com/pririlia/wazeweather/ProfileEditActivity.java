/*
 * Lets a user edit a profile stored in Firebase Realtime Database under two nodes:
 * user_profiles/<id> with six fields and user_profiles_public/<id> with only nickName and
 * business. onCreate takes the id from the intent extras and starts one read per node, each
 * filling the EditTexts once. Saving runs a transaction on the full node, then, whatever its
 * outcome, one on the public node, and that second result closes the activity. Analytics events
 * are logged for each load and save outcome.
 */
package com.pririlia.wazeweather;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.Toast;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.MutableData;
import com.google.firebase.database.Transaction;
import com.google.firebase.database.ValueEventListener;

public class ProfileEditActivity extends AppCompatActivity {

    private FirebaseAnalytics mFirebaseAnalytics;

    private DatabaseReference mDatabase;
    private String mUserId;

    EditText etFullName, etNickName, etEmail, etAddress, etMobile, etBusiness;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile_edit);

        getSupportActionBar().setTitle(R.string.title_activity_profile_edit);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);


        etFullName = (EditText) findViewById(R.id.etFullName);
        etNickName = (EditText) findViewById(R.id.etNickName);
        etEmail = (EditText) findViewById(R.id.etEmail);
        etAddress = (EditText) findViewById(R.id.etAddress);
        etMobile = (EditText) findViewById(R.id.etMobile);
        etBusiness = (EditText) findViewById(R.id.etBusiness);

        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        // finish() only marks the activity as finishing and does not stop onCreate, so
        // isFinishing() is checked before any read needs mUserId.
        loadFieldsFromIntent();
        // Without a user id there is no profile to load
        if (isFinishing()) {
            return;
        }
        // The two reads complete asynchronously in no set order. Both write nickName and business,
        // so whichever answers last sets those two fields.
        retrieveProfileInformation();
        retrieveProfileInformationPublic();
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.profile_edit, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            // The up arrow closes the screen without saving.
            case android.R.id.home:
                finish();
                return true;
            case R.id.action_accept:
                // Starts the chained save and then falls through to super; the activity closes
                // only when the public save completes.
                actionSave();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    private void loadFieldsFromIntent() {
        Intent intent = getIntent();
        Bundle extras = intent.getExtras();

        if(extras != null) {
            mUserId = extras.getString("user_id");

        } else {
            ProfileEditActivity.this.finish();
        }
    }

    private void retrieveProfileInformation() {
        // Get a reference to the user's profile
        mDatabase = FirebaseDatabase.getInstance().getReference();

        DatabaseReference userProfileRef =
                mDatabase.child("user_profiles").child(mUserId);

        // A single read with no live updates, so later changes on the server do not refresh the
        // form.
        userProfileRef.addListenerForSingleValueEvent(
                new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        if (dataSnapshot.exists()) {
                            // getValue returns null for an absent child, and a TextView shows null
                            // as empty text, so missing fields appear blank.
                            etFullName.setText(dataSnapshot.child("fullName").getValue(String.class));
                            etNickName.setText(dataSnapshot.child("nickName").getValue(String.class));
                            etEmail.setText(dataSnapshot.child("email").getValue(String.class));
                            etAddress.setText(dataSnapshot.child("address").getValue(String.class));
                            etMobile.setText(dataSnapshot.child("phone").getValue(String.class));
                            etBusiness.setText(dataSnapshot.child("business").getValue(String.class));

                            mFirebaseAnalytics.logEvent("profile_edit_show", null);

                        } else {
                            // A missing full profile shows a message and closes the screen, so
                            // there is nothing to edit.
                            Toast.makeText(ProfileEditActivity.this,
                                    "El perfil solicitado ya no existe", Toast.LENGTH_LONG).show();
                            mFirebaseAnalytics.logEvent("profile_edit_show_error", null);

                            ProfileEditActivity.this.finish();
                        }
                    }

                    @Override
                    public void onCancelled(DatabaseError firebaseError) {
                        Bundle bundle = new Bundle();
                        bundle.putString("message", firebaseError.getMessage());
                        mFirebaseAnalytics.logEvent("profile_edit_show_error", bundle);

                        Toast.makeText(ProfileEditActivity.this,
                                "Read failed: " + firebaseError.getMessage(), Toast.LENGTH_LONG).show();
                    }
                });
    }

    private void retrieveProfileInformationPublic() {
        // Get a reference to the user's public profile
        mDatabase = FirebaseDatabase.getInstance().getReference();

        DatabaseReference userProfileRef =
                mDatabase.child("user_profiles_public").child(mUserId);

        userProfileRef.addListenerForSingleValueEvent(
                new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        if (dataSnapshot.exists()) {
                            etNickName.setText(dataSnapshot.child("nickName").getValue(String.class));
                            etBusiness.setText(dataSnapshot.child("business").getValue(String.class));

                            mFirebaseAnalytics.logEvent("profile_edit_show_public", null);

                        } else {
                            // A missing public profile clears these two fields. If this answer
                            // arrives after the full profile's, the values that read loaded are
                            // lost.
                            etNickName.setText("");
                            etBusiness.setText("");

                        }
                    }

                    @Override
                    public void onCancelled(DatabaseError firebaseError) {
                        Bundle bundle = new Bundle();
                        bundle.putString("message", firebaseError.getMessage());
                        mFirebaseAnalytics.logEvent("profile_edit_show_public_error", bundle);

                        Toast.makeText(ProfileEditActivity.this,
                                "Read failed: " + firebaseError.getMessage(), Toast.LENGTH_LONG).show();
                    }
                });
    }

    private void actionSave() {
        // The handler always returns success, so each save overwrites these six children with the
        // current field text; other children of the node stay as they are.
        mDatabase.child("user_profiles").child(mUserId).runTransaction(new Transaction.Handler() {
            @Override
            public Transaction.Result doTransaction(MutableData mutableData) {
                mutableData.child("fullName").setValue(etFullName.getText().toString());
                mutableData.child("email").setValue(etEmail.getText().toString());
                mutableData.child("address").setValue(etAddress.getText().toString());
                mutableData.child("phone").setValue(etMobile.getText().toString());
                mutableData.child("nickName").setValue(etNickName.getText().toString());
                mutableData.child("business").setValue(etBusiness.getText().toString());
                return Transaction.success(mutableData);
            }

            @Override
            public void onComplete(DatabaseError databaseError, boolean committed, DataSnapshot currentData) {
                // When the full save fails, the error message is logged, and the public save still
                // runs next, so two toasts can appear.
                if (committed) {
                    Toast.makeText(ProfileEditActivity.this, getString(R.string.profile_update_message), Toast.LENGTH_LONG).show();
                    System.out.println("Transaction completed");
                    mFirebaseAnalytics.logEvent("profile_edit_save", null);
                } else {
                    Toast.makeText(ProfileEditActivity.this, getString(R.string.profile_update_error_message), Toast.LENGTH_LONG).show();

                    Bundle bundle = new Bundle();
                    bundle.putString("message", databaseError.getMessage());
                    mFirebaseAnalytics.logEvent("profile_edit_save_error", bundle);
                }
                // Chaining the public save here makes both writes happen in order, full node
                // first.
                actionSavePublic();
            }
        });
    }

    private void actionSavePublic() {
        mDatabase.child("user_profiles_public").child(mUserId).runTransaction(new Transaction.Handler() {
            @Override
            public Transaction.Result doTransaction(MutableData mutableData) {
                // nickName and business are written to both nodes, keeping the public copy equal
                // to the full one.
                mutableData.child("nickName").setValue(etNickName.getText().toString());
                mutableData.child("business").setValue(etBusiness.getText().toString());
                return Transaction.success(mutableData);
            }

            @Override
            public void onComplete(DatabaseError databaseError, boolean committed, DataSnapshot currentData) {
                if (committed) {
                    Toast.makeText(ProfileEditActivity.this, getString(R.string.profile_update_message), Toast.LENGTH_LONG).show();
                    System.out.println("Transaction completed");
                    mFirebaseAnalytics.logEvent("profile_edit_public_save", null);

                } else {
                    Toast.makeText(ProfileEditActivity.this, getString(R.string.profile_update_error_message), Toast.LENGTH_LONG).show();

                    Bundle bundle = new Bundle();
                    bundle.putString("message", databaseError.getMessage());
                    mFirebaseAnalytics.logEvent("profile_edit_public_save_error", bundle);
                }
                // Closes the screen after the public save whether or not it committed.
                ProfileEditActivity.this.finish();
            }
        });
    }
}
