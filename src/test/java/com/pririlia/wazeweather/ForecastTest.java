/*
 * Runs the forecast screen under Robolectric against a local weather HTTP server, which each test
 * starts in setUp and stops in tearDown, and checks what the screen shows. The forecast helper
 * opens WeatherPrevisionActivity for a woeid and returns only once the location label is filled,
 * so the asserts that follow read loaded values. The cache test and the unknown-woeid test depend
 * on the responses the activity keeps in the default shared preferences.
 */
package com.pririlia.wazeweather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.util.HashMap;
import java.util.concurrent.Callable;

import adapters.ForecastsAdapter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ForecastTest {
    /**
     * Replaced in every setUp; stopping it partway through a test shows what the screen can do
     * with no service.
     */
    private HttpServer server;

    @Before
    public void setUp() throws Exception {
        server = Device.startWeatherService();
    }

    @After
    public void tearDown() {
        // A delay of 0 stops the server without waiting for open exchanges.
        server.stop(0);
    }

    /**
     * Reads a label's current text; a missing id or a view that is not a TextView makes it throw
     * rather than return empty.
     */
    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Creates, starts and resumes the activity through setup(), then waits until the location
     * label is non-empty; without that wait the asserts would run before the forecast is shown and
     * see blank labels.
     */
    private static Activity forecast(String woeid) throws Exception {
        final Activity activity = Robolectric.buildActivity(WeatherPrevisionActivity.class,
                new Intent().putExtra("woeid", woeid).putExtra("user_id", "u1")).setup().get();
        Device.idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return text(activity, R.id.tvLocation).length() > 0;
            }
        });
        return activity;
    }

    @Test
    public void theForecastShowsTheConditionsAndEachDayInTheUsersUnits() throws Exception {
        // No unit preferences are set, so the defaults apply: °C, km, hPa and km/h.
        Activity activity = forecast("116545");
        assertEquals("Mexico City, CDMX, Mexico", text(activity, R.id.tvLocation));
        assertEquals("21.00 °C", text(activity, R.id.tvTemperature));
        assertEquals(activity.getString(R.string.weather_status_30), text(activity, R.id.tvDescription));
        assertEquals("7:02 am", text(activity, R.id.tvSunrise));
        assertEquals("45%", text(activity, R.id.tvHumidity));
        assertEquals("16.10 km", text(activity, R.id.tvVisibility));
        // The service sends millibars times 33.86389.
        assertEquals("1022.00 hPa", text(activity, R.id.tvPressure));
        assertEquals("11.27 km/h", text(activity, R.id.tvSpeed));
        assertEquals("340 °", text(activity, R.id.tvDirection));

        // The adapter is read back from the list to check the rows for each day, whose values are
        // display strings in a map keyed low, high and code.
        ForecastsAdapter adapter = (ForecastsAdapter) ((ListView) activity.findViewById(R.id.lvForecasts)).getAdapter();
        assertEquals(5, adapter.getCount());
        HashMap<String, String> day = adapter.getItemData(0);
        assertEquals("9.00 °C", day.get("low"));
        assertEquals("24.00 °C", day.get("high"));
        // The first day carries the same condition code, 30, as the current conditions above.
        assertEquals("30", day.get("code"));
    }

    @Test
    public void withinTheCacheExpiryTheForecastIsShownAgainWithoutAsking() throws Exception {
        // Fills the cache entry for 116545 while the server is still running.
        forecast("116545");
        // Another place is asked for, not taken from the first one's cache.
        assertEquals("Madrid, Madrid, Spain", text(forecast("766273"), R.id.tvLocation));
        // With the server gone, the third call can only show a temperature through the cache
        // filled by the first call.
        server.stop(0);
        assertEquals("21.00 °C", text(forecast("116545"), R.id.tvTemperature));
    }

    @Test
    public void anUnknownWoeidLeavesTheScreenEmpty() throws Exception {
        // No user_id extra is passed here, and the service does not know woeid 1.
        final Activity activity = Robolectric.buildActivity(WeatherPrevisionActivity.class,
                new Intent().putExtra("woeid", "1")).setup().get();
        Device.idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Waits for json_weather_info_ plus the woeid to appear in the default preferences
                // file (package name plus _preferences; mode 0 is private), which shows the
                // response came back and was stored even though nothing can be displayed.
                return RuntimeEnvironment.getApplication().getSharedPreferences(
                        RuntimeEnvironment.getApplication().getPackageName() + "_preferences", 0).contains("json_weather_info_1");
            }
        });
        // The screen stays open with an empty label and no list adapter instead of closing.
        assertFalse(activity.isFinishing());
        assertEquals("", text(activity, R.id.tvTemperature));
        assertEquals(null, ((ListView) activity.findViewById(R.id.lvForecasts)).getAdapter());
    }

    @Test
    public void sharingSendsAnImageOfTheConditions() throws Exception {
        Activity activity = forecast("116545");
        // The menu click starts the share flow at once, so the chooser is already recorded as the
        // next started activity.
        shadowOf(activity).clickMenuItem(R.id.action_share_content);
        Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("image/png", share.getType());
        // The stream extra is a file URI, and its path must name a written, non-empty image.
        File image = new File(((Uri) share.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
        assertTrue(image.length() > 0);
    }
}
