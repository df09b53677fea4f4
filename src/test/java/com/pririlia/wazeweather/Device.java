/*
 * Prepares the simulated device for the tests and the start runner. It starts a local HTTP server
 * that answers weather queries from stubs/yql/places.json and points the yql_url preference at it,
 * sets the GPS last known location, and drives the main looper until a condition holds. Both setup
 * calls must run before the activity is built, because MainActivity reads the location and the
 * preference in onCreate.
 */
package com.pririlia.wazeweather;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.util.concurrent.Callable;

import org.robolectric.RuntimeEnvironment;

import yql.YqlServer;

/**
 * What the tests and the start runner set up as the device: the weather service's stand-in, the
 * location, and waiting for the app's background work.
 */
class Device {
    static HttpServer startWeatherService() throws Exception {
        // Port 0 lets the system choose a free port; the actual port is read back from the
        // server's address.
        HttpServer server = YqlServer.start(0, new File("stubs/yql/places.json"));
        // commit writes synchronously, so the URL is in place before any activity reads it; the
        // path matches that of CONFIG_YQL_URL.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("yql_url", "http://127.0.0.1:" + server.getAddress().getPort() + "/v1/public/yql").commit();
        return server;
    }

    static void setLocation(double latitude, double longitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        // Only the GPS provider is set, the one MainActivity asks for.
        shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
    }

    /** Runs the main thread until the condition holds; background tasks go on meanwhile. */
    static void idleUntil(Callable<Boolean> condition) throws Exception {
        // 1500 rounds with 10 ms sleeps give background work about 15 seconds, plus idle time,
        // before failing.
        for (int i = 0; i < 1500; i++) {
            // Runs the tasks queued on the main thread, where the database and HTTP callbacks
            // land.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call())
                return;
            Thread.sleep(10);
        }
        throw new AssertionError("timed out");
    }

    /** The database's value at path, as the app would read it. */
    static Object read(String path) {
        // A one-element array, because the anonymous listener may only capture effectively final
        // locals yet must hand the value back.
        final Object[] value = new Object[1];
        FirebaseDatabase.getInstance().getReference().child(path).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                value[0] = snapshot.getValue();
            }

            @Override
            public void onCancelled(DatabaseError error) {
            }
        });
        // The looper is idled only once, so a listener still unanswered leaves null, the same
        // result as an absent path; callers poll through idleUntil.
        idle();
        return value[0];
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
