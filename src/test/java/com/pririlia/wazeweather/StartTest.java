/*
 * Robolectric tests that drive MainActivity, SettingsActivity, WeatherPrevisionActivity and
 * FCMInstanceIdService against the process-wide Firebase database and a weather HTTP server
 * started through Device. Each test begins with an emptied database root and a fresh server, and
 * the server is stopped afterwards. start() sets a device location, builds MainActivity and idles
 * until the local user's profile holds a woeid. The first three tests call start() first, then
 * change stored values or the location and check what the app writes back.
 */
package com.pririlia.wazeweather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.preference.ListPreference;
import android.preference.PreferenceFragment;
import android.widget.TextView;

import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.iid.FirebaseInstanceId;
import com.sun.net.httpserver.HttpServer;

import fcm.FCMInstanceIdService;

import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    private HttpServer server;

    @Before
    public void setUp() throws Exception {
        // The database instance lives for the whole process, so writing null at the root removes
        // the whole tree, including any profile an earlier test left.
        FirebaseDatabase.getInstance().getReference().setValue(null);
        server = Device.startWeatherService();
    }

    @After
    public void tearDown() {
        // A delay of 0 closes the server without waiting for open exchanges, so the next setUp can
        // start its own.
        server.stop(0);
    }

    private Activity start() throws Exception {
        Device.setLocation(40.4168, -3.7038);
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Waiting on the woeid means start() returns only once the profile holds a place, which
        // the woeid checks and extras below rely on.
        Device.idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return Device.read("user_profiles/local-user/woeid") != null;
            }
        });
        return main;
    }

    @Test
    public void startCreatesTheProfileWithTheLocationAndPlaceAndOpensEachScreen() throws Exception {
        Activity main = start();
        Map profile = (Map) Device.read("user_profiles/local-user");
        assertEquals(40.4168, (Double) profile.get("latitude"), 1e-9);
        assertEquals(-3.7038, (Double) profile.get("longitude"), 1e-9);
        assertEquals("766273", profile.get("woeid"));
        // 0L, not 0: whole numbers come back from the tree as Long, so an Integer would not be
        // equal.
        assertEquals(0L, profile.get("reportsCount"));
        // The token is random per process, so it is compared with the token source rather than
        // with a literal.
        assertEquals(FirebaseInstanceId.getInstance().getToken(), profile.get("fcmToken"));
        // createdAt is the time of the write, so only its type is checked.
        assertTrue(profile.get("createdAt") instanceof Long);

        // Set directly so that the forecast intent can be shown to carry it as report_id.
        FirebaseDatabase.getInstance().getReference().child("user_profiles/local-user/lastReportUid").setValue("r1");
        main.findViewById(R.id.btWeatherPrevision).performClick();
        // Only this click is idled before its check; any work posted behind the forecast start
        // runs before getNextStartedActivity() reads the intent.
        Device.idle();
        // getNextStartedActivity() removes the intent it returns, so each later call sees the next
        // button's intent.
        Intent forecast = shadowOf(main).getNextStartedActivity();
        assertEquals(WeatherPrevisionActivity.class.getName(), forecast.getComponent().getClassName());
        assertEquals(40.4168, forecast.getDoubleExtra("latitude", 0), 1e-9);
        assertEquals(-3.7038, forecast.getDoubleExtra("longitude", 0), 1e-9);
        assertEquals("local-user", forecast.getStringExtra("user_id"));
        assertEquals("766273", forecast.getStringExtra("woeid"));
        assertEquals("r1", forecast.getStringExtra("report_id"));

        main.findViewById(R.id.btProfileEdit).performClick();
        Intent profileEdit = shadowOf(main).getNextStartedActivity();
        assertEquals(ProfileEditActivity.class.getName(), profileEdit.getComponent().getClassName());
        assertEquals("local-user", profileEdit.getStringExtra("user_id"));
        main.findViewById(R.id.btSettings).performClick();
        assertEquals(SettingsActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        main.findViewById(R.id.btSupportUs).performClick();
        assertEquals(SupportUsActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aSecondStartKeepsTheProfileAndMovesItsLocation() throws Exception {
        start();
        // A value that start() did not write, so finding it still there proves the second start
        // kept the profile instead of replacing it.
        FirebaseDatabase.getInstance().getReference().child("user_profiles/local-user/reportsCount").setValue(3);
        Device.setLocation(20.6597, -103.3496);
        Robolectric.buildActivity(MainActivity.class).setup();
        // The new woeid marks that the second start has rewritten the location and place.
        Device.idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return "124162".equals(Device.read("user_profiles/local-user/woeid"));
            }
        });
        assertEquals(3L, Device.read("user_profiles/local-user/reportsCount"));
        assertEquals(20.6597, (Double) Device.read("user_profiles/local-user/latitude"), 1e-9);
    }

    @Test
    public void aRefreshedFcmTokenIsStoredInTheProfile() throws Exception {
        start();
        // Cleared so that the assertion below proves the service wrote the token back, not
        // start().
        FirebaseDatabase.getInstance().getReference().child("user_profiles/local-user/fcmToken").setValue(null);
        // Flags 0 and startId 1; starting the service triggers onTokenRefresh().
        Robolectric.buildService(FCMInstanceIdService.class).create().startCommand(0, 1);
        Device.idle();
        assertEquals(FirebaseInstanceId.getInstance().getToken(), Device.read("user_profiles/local-user/fcmToken"));
        // Only the app itself receives the token.
        List<Intent> broadcasts = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        // The last broadcast is the one checked; its package limits delivery to this app.
        assertEquals(RuntimeEnvironment.getApplication().getPackageName(), broadcasts.get(broadcasts.size() - 1).getPackage());
    }

    @Test
    public void aUnitChosenInTheSettingsChangesWhatTheForecastShows() throws Exception {
        // No start() here: this test needs no profile, only the two unit choices that the
        // ListPreferences persist.
        Activity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        PreferenceFragment fragment = (PreferenceFragment) settings.getFragmentManager().findFragmentById(android.R.id.content);
        ((ListPreference) fragment.findPreference("pressure_unit")).setValue("4");
        ((ListPreference) fragment.findPreference("temperature_unit")).setValue("1");

        // Only a woeid is passed; no location or user extras are given.
        final Activity forecast = Robolectric.buildActivity(WeatherPrevisionActivity.class,
                new Intent().putExtra("woeid", "766273")).setup().get();
        Device.idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The TextView stays empty until the forecast has been fetched and shown.
                return ((TextView) forecast.findViewById(R.id.tvPressure)).getText().length() > 0;
            }
        });
        // Madrid's 1030 mbar and 8 °C.
        assertEquals("30.42 inHg", ((TextView) forecast.findViewById(R.id.tvPressure)).getText().toString());
        // Both strings convert those values: 1030 mbar / 33.864 ≈ 30.42 inHg and 8 × 9/5 + 32 =
        // 46.40 °F, each with two decimals.
        assertEquals("46.40 °F", ((TextView) forecast.findViewById(R.id.tvTemperature)).getText().toString());
    }
}
