/*
 * Tests the helpers package, one adapter and a dialog one at a time inside a Robolectric
 * application, with a database whose root setUp clears before each test. Pure conversions and
 * lookups are called directly. Asynchronous work (server time, image download, list filtering,
 * database writes) is followed by Device.idle or Device.idleUntil before results are read back
 * through Device.read or the views. Each helper that needs an Activity gets a new bare one from
 * activity().
 */
package com.pririlia.wazeweather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import adapters.ForecastsAdapter;
import helpers.DialogHelper;
import helpers.DownloadImageTask;
import helpers.Networking;
import helpers.ReportConversor;
import helpers.ReportsHelper;
import helpers.ServerTime;
import helpers.UsersHelper;
import helpers.Weather;
import models.UserProfile;

@RunWith(RobolectricTestRunner.class)
public class HelpersTest {
    private Context ctx;
    private DatabaseReference db;

    @Before
    public void setUp() {
        ctx = RuntimeEnvironment.getApplication();
        db = FirebaseDatabase.getInstance().getReference();
        // Writing null to the root empties the database, so each test starts without data from
        // earlier ones.
        db.setValue(null);
    }

    @Test
    public void conversorConvertsToAndFromBaseUnits() {
        // The unit indices these checks fix: for temperature, 0 is °C and 1 is °F (20 × 9/5 + 32 =
        // 68); for wind, 0 is m/s, 1 is km/h and 2 is mph (36 km/h ÷ 3.6 = 10 m/s ≈ 22.369 mph).
        assertEquals(68.0, ReportConversor.convertTemperature(20, 0, 1), 1e-9);
        assertEquals(20.0, ReportConversor.convertTemperature(68, 1, 0), 1e-9);
        assertEquals(10.0, ReportConversor.convertWindSpeed(36, 1, 0), 1e-9);
        assertEquals(22.369, ReportConversor.convertWindSpeed(36, 1, 2), 1e-3);
        assertEquals(36.0, ReportConversor.convertWindSpeed(10, 0, 1), 1e-9);
        // For pressure, 0 is atm, 6 is hPa and 7 is kN/m² (1 atm = 1013.25 hPa = 101.325 kN/m²);
        // for visibility, 0 is m, 1 is km and 2 is miles (1 mile = 1.609344 km).
        assertEquals(1013.25, ReportConversor.convertPressure(1, 0, 6), 1e-9);
        assertEquals(101.325, ReportConversor.convertPressure(1013.25, 6, 7), 1e-9);
        assertEquals(5.0, ReportConversor.convertVisibility(5000, 0, 1), 1e-9);
        assertEquals(1.609344, ReportConversor.convertVisibility(1, 2, 1), 1e-9);
    }

    @Test
    public void weatherResolvesDirectionsAndUvBands() {
        // Every index of the angle table needs a non-empty abbreviation and name, so an angle
        // added without its strings fails here.
        for (int i = 0; i < Weather.DIRECTION_ANGLES.length; i++) {
            assertFalse(Weather.getDirectionAbbreviationFromAngleIndex(i, ctx).isEmpty());
            assertFalse(Weather.getDirectionNameFromAngleIndex(i, ctx).isEmpty());
        }
        // Lookup by value needs an exact table angle: 360 gives the last index, 15, and 157.5
        // gives 6, while 100, which falls between angles, gives -1, and 0 gives an empty name.
        assertEquals(15, Weather.getDirectionIndexFromValue(360.0));
        assertEquals(6, Weather.getDirectionIndexFromValue(157.5));
        assertEquals(-1, Weather.getDirectionIndexFromValue(100.0));
        assertEquals("", Weather.getDirectionNameFromAngleValue(0.0, ctx));
        assertEquals(Weather.getDirectionNameFromAngleIndex(6, ctx), Weather.getDirectionNameFromAngleValue(157.5, ctx));
        // Checks the UV bands at their edges: 2 is still low, 10 is still very high, 11 is already
        // extremely high, and a negative index maps to an empty string.
        assertEquals(ctx.getString(R.string.uv_index_low), Weather.uvIndexStringFromIndex(2, ctx));
        assertEquals(ctx.getString(R.string.uv_index_very_high), Weather.uvIndexStringFromIndex(10, ctx));
        assertEquals(ctx.getString(R.string.uv_index_extremely_high), Weather.uvIndexStringFromIndex(11, ctx));
        assertEquals("", Weather.uvIndexStringFromIndex(-1, ctx));
    }

    @Test
    public void serverTimeReportsTheWriteTime() throws Exception {
        // With a null listener the call must not fail, and it must leave nothing under serverTime
        // once the database is idle.
        new ServerTime(db).getTime(null);
        Device.idle();
        assertNull(Device.read("serverTime"));

        // A one-slot array lets the anonymous listener hand a value back to the test; it stays
        // null until the callback runs.
        final Long[] time = new Long[1];
        new ServerTime(db).getTime(new ServerTime.OnTimeRetrievedListener() {
            @Override
            public void onTimeRetrieved(Long t) {
                time[0] = t;
            }
        });
        Device.idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return time[0] != null;
            }
        });
        // The reported time must fall within 2 s of the local clock, so it reflects the moment of
        // the write rather than a fixed or zero value.
        assertTrue(Math.abs(System.currentTimeMillis() - time[0]) < 2000);
    }

    @Test
    public void downloadImageTaskShowsImageOrErrorIcon() throws Exception {
        // A real 4 × 4 PNG on disk gives the task a URL that decodes, and the same path with
        // .missing appended gives one that fails.
        File png = File.createTempFile("img", ".png");
        png.deleteOnExit();
        FileOutputStream out = new FileOutputStream(png);
        Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();

        final ImageView ok = download(png.toURI().toString());
        final ImageView bad = download(new File(png.getPath() + ".missing").toURI().toString());
        // The overlay added last holds the spinner and the error icon.
        final View errorIcon = ((ViewGroup) ((ViewGroup) bad.getParent()).getChildAt(1)).getChildAt(1);
        // Each poll advances the main looper by 100 ms so that posted and delayed view changes
        // run; the loop ends once the good image and the bad image's error icon are both visible.
        Device.idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                return ok.getVisibility() == View.VISIBLE && errorIcon.getVisibility() == View.VISIBLE;
            }
        });
        // A failed load leaves the image with no drawable and hides it completely (GONE), with the
        // error icon shown in the overlay.
        assertNotNull(ok.getDrawable());
        assertNull(bad.getDrawable());
        assertEquals(View.GONE, bad.getVisibility());
    }

    /**
     * Each call builds its own activity whose content is a FrameLayout holding only the ImageView,
     * because the task adds its overlay to the image's parent; the task starts at once, and the
     * view is returned before it finishes.
     */
    private ImageView download(String url) {
        Activity activity = activity();
        FrameLayout parent = new FrameLayout(activity);
        ImageView image = new ImageView(activity);
        parent.addView(image);
        activity.setContentView(parent);
        new DownloadImageTask(activity, image, url).execute();
        return image;
    }

    @Test
    public void checkConnectivityFollowsNetworks() {
        // The default shadow network counts as connected; turning mobile off while wifi is on
        // keeps the result true, and only with both off does it become false.
        assertTrue(Networking.checkConnectivity(ctx));
        setNetwork(ConnectivityManager.TYPE_MOBILE, false);
        setNetwork(ConnectivityManager.TYPE_WIFI, true);
        assertTrue(Networking.checkConnectivity(ctx));
        setNetwork(ConnectivityManager.TYPE_WIFI, false);
        assertFalse(Networking.checkConnectivity(ctx));
    }

    /**
     * Registers a NetworkInfo for the given type with matching detailed and coarse states, subtype
     * 0 and available set to true, so the connected state is the only difference between on and
     * off.
     */
    private void setNetwork(int type, boolean on) {
        ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setNetworkInfo(type, ShadowNetworkInfo.newInstance(on ? NetworkInfo.DetailedState.CONNECTED
                : NetworkInfo.DetailedState.DISCONNECTED, type, 0, true, on ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
    }

    @Test
    public void forecastsFilterNarrowsAndWidens() throws Exception {
        // The rows carry only port_name, the key the filter matches on.
        ArrayList<HashMap<String, String>> rows = new ArrayList<>();
        for (String port : new String[]{"Madrid", "Lisboa"}) {
            HashMap<String, String> row = new HashMap<>();
            row.put("port_name", port);
            rows.add(row);
        }
        final ForecastsAdapter adapter = new ForecastsAdapter(activity(), rows);
        // The query MAD matches Madrid regardless of case and leaves one row; the empty query then
        // brings both rows back.
        filter(adapter, "MAD", 1);
        assertEquals("Madrid", adapter.getItemData(0).get("port_name"));
        filter(adapter, "", 2);
    }

    /**
     * Filter results are published on a later looper pass, so the helper waits for the expected
     * count instead of asserting right after filter().
     */
    private static void filter(final ForecastsAdapter adapter, String text, final int count) throws Exception {
        adapter.getFilter().filter(text);
        Device.idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return adapter.getCount() == count;
            }
        });
    }

    @Test
    public void usersHelperKeepsUntouchedFields() {
        // Whole numbers come back from the database as Long, so the expected map uses 4L; map
        // equality treats Integer 4 and Long 4 as different.
        Map<String, Object> profile = new HashMap<>();
        profile.put("business", "Shop");
        profile.put("reportsCount", 4L);
        profile.put("fcmToken", "tok");
        profile.put("latitude", 1.5);
        profile.put("longitude", 2.5);
        profile.put("lastReportUid", "r1");
        db.child("user_profiles/u1").setValue(profile);

        UserProfile update = new UserProfile();
        update.setBirthDate("2000");
        update.setFullName("New");
        update.setNickName("nick");
        update.setMoodStatus("fine");
        update.setBusiness("Other");
        // The update sets business to Other, but the expected map below keeps Shop, so
        // updateUserProfile must write only fullName, nickName, birthDate and moodStatus and leave
        // every other child as it was.
        UsersHelper.updateUserProfile(db, "u1", update);
        // The counter goes from 4 to 5 for u1 and lastReportAt is stamped; u2 has no profile, so
        // its counter starts from nothing and becomes 1.
        UsersHelper.updateReportsCounter(db, "u1");
        UsersHelper.updateReportsCounter(db, "u2");
        Device.idle();

        Map<?, ?> p = (Map<?, ?>) Device.read("user_profiles/u1");
        // lastReportAt is removed after checking that it is a Long, because its value depends on
        // the clock; what remains must equal the original map plus the four updated fields and the
        // new count.
        assertTrue(p.remove("lastReportAt") instanceof Long);
        profile.put("fullName", "New");
        profile.put("nickName", "nick");
        profile.put("birthDate", "2000");
        profile.put("moodStatus", "fine");
        profile.put("reportsCount", 5L);
        assertEquals(profile, p);
        assertEquals(1L, Device.read("user_profiles/u2/reportsCount"));
    }

    @Test
    public void reportsHelperSetsOnlyMediaUrls() {
        Map<String, Object> report = new HashMap<>();
        report.put("title", "Rain");
        report.put("pictureUrl", "old");
        db.child("reports/r1").setValue(report);
        // Only pictureUrl and audioUrl may change; title stays, and a size of 3 shows that no
        // other child was added.
        ReportsHelper.setPhotoUrl(db, "r1", "photo");
        ReportsHelper.setAudioUrl(db, "r1", "audio");
        Device.idle();
        Map<?, ?> r = (Map<?, ?>) Device.read("reports/r1");
        assertEquals("photo", r.get("pictureUrl"));
        assertEquals("audio", r.get("audioUrl"));
        assertEquals("Rain", r.get("title"));
        assertEquals(3, r.size());
    }

    @Test
    public void dialogFinishesActivityOnlyWhenAsked() {
        // Runs once without finishing and once with it, each time on a new activity so that a
        // finish from the first pass cannot affect the second.
        for (boolean finish : new boolean[]{false, true}) {
            Activity activity = activity();
            DialogHelper.showDialog(activity, "Title", "Message", finish);
            AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
            assertEquals("Title", shadowOf(dialog).getTitle().toString());
            assertEquals("Message", shadowOf(dialog).getMessage().toString());
            // The dialog cannot be cancelled, so it has to be closed through its positive button,
            // labelled Aceptar.
            assertFalse(shadowOf(dialog).isCancelable());
            Button ok = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
            assertEquals("Aceptar", ok.getText().toString());
            ok.performClick();
            // The result is checked after the looper runs: finish must have been called only when
            // the flag was true.
            Device.idle();
            assertEquals(finish, activity.isFinishing());
        }
    }

    /**
     * A bare Activity taken through create, start and resume, for helpers that need an Activity
     * but none of this app's screens.
     */
    private static Activity activity() {
        return Robolectric.buildActivity(Activity.class).setup().get();
    }
}
