package com.pririlia.wazeweather;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import helpers.UsersHelper;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The start: records the signed-in user's profile, location and the woeid of their place, keeps
 * their FCM token, and opens the app's screens. Holds the configuration the screens read.
 */
public class MainActivity extends AppCompatActivity implements View.OnClickListener {
    // Whether a report may carry a photo and a voice note, and whether a report's voice note plays.
    public static boolean configReportPhotoAttach = true;
    public static boolean configReportAudioAttach = true;
    public static boolean configReportAudioShow = true;
    // How long a report lives, in milliseconds.
    public static long configReportTtlMax = 24 * 60 * 60 * 1000L;
    // How long an answer of the weather service is shown again instead of asking anew, in milliseconds.
    public static long CONFIG_CACHE_EXPIRATION = 30 * 60 * 1000L;
    // The weather service's address, unless the yql_url setting names another.
    public static final String CONFIG_YQL_URL = "https://query.yahooapis.com/v1/public/yql";

    private FirebaseUser user;
    private DatabaseReference mDatabase;
    // 0, 0 while the device knows no location.
    private double latitude, longitude = 0;
    BroadcastReceiver fcmTokenReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        user = FirebaseAuth.getInstance().getCurrentUser();
        mDatabase = FirebaseDatabase.getInstance().getReference();

        Location location = ((LocationManager) getSystemService(LOCATION_SERVICE)).getLastKnownLocation(LocationManager.GPS_PROVIDER);
        if (location != null) {
            latitude = location.getLatitude();
            longitude = location.getLongitude();
            retrieveWoeid();
        }
        // The profile is read before the location transaction runs, so a first start creates it.
        UsersHelper.createUserProfileAsNeeded(user, latitude, longitude);
        UsersHelper.updateUserProfileLatLng(mDatabase, user.getUid(), latitude, longitude);

        // FCMInstanceIdService broadcasts each new token while this screen lives.
        fcmTokenReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                UsersHelper.updateFcmToken(mDatabase, user.getUid(), intent.getStringExtra("fcm_token"));
            }
        };
        registerReceiver(fcmTokenReceiver, new IntentFilter("com.pririlia.wazeweather.INTENT_FIREBASE_CM_TOKEN_REFRESHED"));

        findViewById(R.id.btWeatherPrevision).setOnClickListener(this);
        findViewById(R.id.btProfileEdit).setOnClickListener(this);
        findViewById(R.id.btSettings).setOnClickListener(this);
        findViewById(R.id.btSupportUs).setOnClickListener(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterReceiver(fcmTokenReceiver);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btWeatherPrevision:
                openWeatherPrevision();
                break;
            case R.id.btProfileEdit:
                startActivity(new Intent(this, ProfileEditActivity.class).putExtra("user_id", user.getUid()));
                break;
            case R.id.btSettings:
                startActivity(new Intent(this, SettingsActivity.class));
                break;
            case R.id.btSupportUs:
                startActivity(new Intent(this, SupportUsActivity.class));
                break;
        }
    }

    /**
     * The forecast gets the woeid of the user's place and their last report from the profile.
     */
    private void openWeatherPrevision() {
        mDatabase.child("user_profiles").child(user.getUid()).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                Intent intent = new Intent(MainActivity.this, WeatherPrevisionActivity.class);
                intent.putExtra("latitude", latitude);
                intent.putExtra("longitude", longitude);
                intent.putExtra("user_id", user.getUid());
                intent.putExtra("woeid", dataSnapshot.child("woeid").getValue(String.class));
                intent.putExtra("report_id", dataSnapshot.child("lastReportUid").getValue(String.class));
                startActivity(intent);
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
    }

    /**
     * Asks the weather service for the woeid of the place nearest to the device and keeps it in
     * the user's profile.
     */
    private void retrieveWoeid() {
        String query = "select woeid from geo.places(1) where text=\"(" + latitude + "," + longitude + ")\"";
        String url = PreferenceManager.getDefaultSharedPreferences(this).getString("yql_url", CONFIG_YQL_URL)
                + "?q=" + Uri.encode(query) + "&format=json";
        MyCallbackInterface callback = new MyCallbackInterface() {
            @Override
            public void callbackCall(JSONObject result) {
                try {
                    String woeid = result.getJSONObject("query").getJSONObject("results").getJSONObject("place").getString("woeid");
                    UsersHelper.updateUserWoeid(mDatabase, user.getUid(), woeid);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        };
        new UrlContentRetriever(callback, this, false).execute(url);
    }
}
