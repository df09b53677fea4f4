/*
 * Drives the report form (ReportCreateActivity), the review screen (ReportReviewActivity) and the
 * media player fragment they host, against a local weather server and a database that setUp
 * clears. openForm opens the form for a new or stored report and waits until its title is filled,
 * and storeNorthReport seeds report r1. The review_before_publish preference decides whether
 * accept writes the report at once or opens the review screen, which then publishes it. Results
 * are checked through Device.read, the last broadcast, files on disk and private URL fields read
 * by reflection. Voice-note tests set ShadowMediaPlayer's media info or exceptions first and
 * advance the main looper by hand so that timed playback runs.
 */
package com.pririlia.wazeweather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.firebase.database.FirebaseDatabase;
import com.sun.net.httpserver.HttpServer;

import adapters.WeatherCodesAdapter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.HashMap;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class ReportTest {
    private HttpServer server;

    @Before
    public void setUp() throws Exception {
        // Clears the whole database so that reports and profiles start empty, then starts the
        // server that supplies the form's current-weather values.
        FirebaseDatabase.getInstance().getReference().setValue(null);
        server = Device.startWeatherService();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    /**
     * commit() writes synchronously, so the form created afterwards reads the flag; tests that
     * never call this leave it unset, and then accept opens the review screen.
     */
    private static void setReview(boolean review) {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("review_before_publish", review).commit();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Seek bars hold integers, so values are checked here as their whole-number positions.
     */
    private static int progress(Activity activity, int id) {
        return ((SeekBar) activity.findViewById(id)).getProgress();
    }

    /**
     * Kept so that a test can take the form's own lifecycle down to destroy.
     */
    private ActivityController<ReportCreateActivity> formController;

    /** The report form as the forecast's button opens it, once its values have loaded. */
    private Activity openForm(String reportId) throws Exception {
        // A null report_id opens the form for a new report, and r1 loads the stored one; woeid
        // 116545 is the place the weather server answers for.
        Intent intent = new Intent().putExtra("latitude", 19.4326).putExtra("longitude", -99.1332)
                .putExtra("user_id", "u1").putExtra("woeid", "116545").putExtra("report_id", reportId);
        formController = Robolectric.buildActivity(ReportCreateActivity.class, intent).setup();
        final Activity form = formController.get();
        Device.idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return text(form, R.id.etTitle).length() > 0;
            }
        });
        return form;
    }

    /** A report stored in base units (°C, m/s, atm, m) with a north wind. */
    private static void storeNorthReport(String pictureUrl) {
        // The units map stores one unit index per quantity next to the values, and the form
        // converts from those indices when it loads.
        Map<String, Object> units = new HashMap<>();
        units.put("temperatureValue", 0);
        units.put("windValue", 0);
        units.put("pressureValue", 0);
        units.put("visibilityValue", 0);
        Map<String, Object> report = new HashMap<>();
        report.put("userId", "u1");
        report.put("weatherCode", "24");
        report.put("title", "Viento del norte");
        report.put("body", "Frío");
        report.put("temperature", 10.0);
        // Whole numbers written here come back from the database as Long, as the later check for
        // 3L on uvIndex shows.
        report.put("humidity", 50);
        report.put("uvIndex", 3);
        report.put("ttl", 1000.0);
        report.put("pressure", 1.02);
        // 360.0 is an exact table angle, so it resolves to an index and a name instead of the
        // empty result other angles give.
        report.put("windDirection", 360.0);
        report.put("windSpeed", 10);
        report.put("visibility", 5000.0);
        report.put("latitude", 19.4326);
        report.put("longitude", -99.1332);
        report.put("pictureUrl", pictureUrl);
        report.put("units", units);
        FirebaseDatabase.getInstance().getReference().child("reports/r1").setValue(report);
    }

    /**
     * The last intent the application broadcast; an empty list makes get throw an
     * IndexOutOfBoundsException.
     */
    private static Intent lastBroadcast() {
        List<Intent> broadcasts = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        return broadcasts.get(broadcasts.size() - 1);
    }

    @Test
    public void aNewReportGetsTheServiceValuesAndIsPublishedDirectly() throws Exception {
        setReview(false);
        Activity form = openForm(null);
        // Mexico City's weather, in the default units.
        assertEquals(810, progress(form, R.id.sbTemperature));
        assertEquals("21.0 °C", text(form, R.id.tvTemperature));
        assertEquals(45, progress(form, R.id.sbHumidity));
        assertEquals("1022.0 hPa", text(form, R.id.tvPressure));
        // The service's 11.27 km/h and 16.10 km sit at positions 11 and 16.
        assertEquals(11, progress(form, R.id.sbWindSpeed));
        assertEquals(16, progress(form, R.id.sbVisibility));
        Spinner status = (Spinner) form.findViewById(R.id.spWeatherStatus);
        // The spinner's selected row must carry the service's condition code 30, and the title
        // defaults to that condition's text.
        assertEquals("30", ((WeatherCodesAdapter) status.getAdapter()).getItemData(status.getSelectedItemPosition()).get("code"));
        assertEquals(form.getString(R.string.weather_status_30), text(form, R.id.etTitle));

        ((EditText) form.findViewById(R.id.etDescription)).setText("Nubes altas");
        // With review off, accept writes the report and closes the form without starting any other
        // screen.
        shadowOf(form).clickMenuItem(R.id.action_accept);
        Device.idle();
        assertTrue(form.isFinishing());
        assertNull(shadowOf(form).getNextStartedActivity());

        // Exactly one report exists, under a generated key; that key is then looked for in
        // reports_location, in the user's profile and in the broadcast.
        Map reports = (Map) Device.read("reports");
        assertEquals(1, reports.size());
        String key = (String) reports.keySet().iterator().next();
        Map report = (Map) reports.get(key);
        assertEquals("Nubes altas", report.get("body"));
        assertEquals("30", report.get("weatherCode"));
        // Values are saved in the user's units with the unit index beside them, here 1022 hPa with
        // pressureValue 6, not converted back to atm.
        assertEquals(1022.0, (Double) report.get("pressure"), 0.01);
        assertEquals(45L, report.get("humidity"));
        assertEquals(6L, ((Map) report.get("units")).get("pressureValue"));
        assertTrue(report.get("timeStamp") instanceof Long);
        // No convertedTemperature child may appear in the stored report.
        assertFalse(report.containsKey("convertedTemperature"));
        // The location entry holds the latitude at l/0 and a string g that must start with a fixed
        // prefix for these coordinates.
        assertEquals(19.4326, (Double) Device.read("reports_location/" + key + "/l/0"), 1e-9);
        assertTrue(((String) Device.read("reports_location/" + key + "/g")).startsWith("9g3w"));
        assertEquals(1L, Device.read("user_profiles/u1/reportsCount"));
        assertEquals(key, Device.read("user_profiles/u1/lastReportUid"));
        assertEquals("com.pririlia.wazeweather.INTENT_REPORT_CREATED", lastBroadcast().getAction());
        assertEquals(key, lastBroadcast().getStringExtra("report_id"));
    }

    @Test
    public void aReviewedReportShowsItsValuesAndIsPublishedFromTheReview() throws Exception {
        Activity form = openForm(null);
        // The flag was not set, so accept only starts the review screen, and nothing is written
        // yet.
        shadowOf(form).clickMenuItem(R.id.action_accept);
        Intent intent = shadowOf(form).getNextStartedActivity();
        assertEquals(ReportReviewActivity.class.getName(), intent.getComponent().getClassName());
        assertNull(Device.read("reports"));

        // The review is built from the exact intent the form started, so it can show only what the
        // form passed on.
        Activity review = Robolectric.buildActivity(ReportReviewActivity.class, intent).setup().get();
        assertEquals("21.00 °C", text(review, R.id.tvTemperatureValue));
        assertEquals("1022.00 hPa", text(review, R.id.tvPressureValue));
        // Wind reads 11.00 rather than the service's 11.27, because the review shows the form's
        // value, which the seek bar held as 11.
        assertEquals("11.00 km/h", text(review, R.id.tvWindSpeedValue));
        assertEquals("45 %", text(review, R.id.tvHumidityValue));
        // No description was typed, so the review shows the placeholder string.
        assertEquals(review.getString(R.string.no_description_provided), text(review, R.id.tvDescription));

        review.findViewById(R.id.fab_publish).performClick();
        Device.idle();
        Map reports = (Map) Device.read("reports");
        Map report = (Map) reports.values().iterator().next();
        assertEquals(21.0, report.get("temperature"));
        // A new report's ttl is MainActivity.configReportTtlMax; it is stored as a Double and
        // compared as its long value.
        assertEquals(MainActivity.configReportTtlMax, ((Double) report.get("ttl")).longValue());
        assertEquals(1L, Device.read("user_profiles/u1/reportsCount"));
        assertTrue(review.isFinishing());
    }

    @Test
    public void theLastReportIsLoadedInTheUsersUnitsAndOverwritten() throws Exception {
        storeNorthReport(null);
        setReview(false);
        // Pressure unit 7 is kN/m², the same index the conversor test uses.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("pressure_unit", "7").commit();
        Activity form = openForm("r1");
        assertEquals("Viento del norte", text(form, R.id.etTitle));
        // 10 m/s, 1.02 atm and 5000 m, shown in km/h, kN/m² and km.
        assertEquals(36, progress(form, R.id.sbWindSpeed));
        assertEquals("103.3 kN/m²", text(form, R.id.tvPressure));
        assertEquals(5, progress(form, R.id.sbVisibility));
        // North is the last angle of the table.
        assertEquals(15, progress(form, R.id.sbWindDirection));
        assertEquals("360.0° - N Norte", text(form, R.id.tvWindDirection));

        shadowOf(form).clickMenuItem(R.id.action_accept);
        Device.idle();
        // The overwrite stores values in the units now shown (wind 36.0 km/h, pressure unit 7),
        // while uvIndex 3 passes through unchanged.
        assertEquals(36.0, Device.read("reports/r1/windSpeed"));
        assertEquals(3L, Device.read("reports/r1/uvIndex"));
        assertEquals(7L, Device.read("reports/r1/units/pressureValue"));
        // Still one report, because an existing id is overwritten rather than added.
        assertEquals(1, ((Map) Device.read("reports")).size());
        // The expected action ends with a space and is compared exactly, so it must match the sent
        // string character for character.
        assertEquals("com.pririlia.wazeweather.INTENT_REPORT_UPDATED ", lastBroadcast().getAction());
        assertEquals("r1", lastBroadcast().getStringExtra("report_id"));
        assertEquals("r1", Device.read("user_profiles/u1/lastReportUid"));
    }

    /**
     * Every data source is reported as 1000 ms long and ready after the given delay, which sets
     * when play is enabled and gives a remaining time of 0:01.
     */
    private static void playAnyNote(final int preparationDelay) {
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override
            public ShadowMediaPlayer.MediaInfo get(DataSource source) {
                return new ShadowMediaPlayer.MediaInfo(1000, preparationDelay);
            }
        });
    }

    @Test
    public void theReviewNamesANorthWindAndPlaysTheVoiceNote() throws Exception {
        storeNorthReport(null);
        // Only the audioUrl child is added, so r1 keeps all its other fields.
        FirebaseDatabase.getInstance().getReference().child("reports/r1/audioUrl").setValue("file:///tmp/note.3gp");
        // The note takes 5 s to buffer, which the screen does not wait for.
        playAnyNote(5000);
        Activity form = openForm("r1");
        shadowOf(form).clickMenuItem(R.id.action_accept);
        // Read from Robolectric's clock before the review is created; the screen's setup must
        // return before the 5 s preparation has passed.
        long opened = SystemClock.uptimeMillis();
        ActivityController<ReportReviewActivity> controller = Robolectric.buildActivity(ReportReviewActivity.class, shadowOf(form).getNextStartedActivity()).setup();
        Activity review = controller.get();
        assertTrue(SystemClock.uptimeMillis() - opened < 5000);
        // A wind direction of 360 shows as the angle followed by its abbreviation and name.
        assertEquals("360.0° - N Norte", text(review, R.id.tvWindDirectionValue));
        assertEquals(View.VISIBLE, review.findViewById(R.id.layoutMediaPlayer).getVisibility());
        MediaPlayerFragment player = (MediaPlayerFragment) review.getFragmentManager().findFragmentById(R.id.mediaPlayerFragmentContainer);
        View play = player.getView().findViewById(R.id.ivPlayerPlay);
        // Play stays disabled while the note prepares and is enabled only after the looper has
        // advanced the full 5 s.
        assertFalse(play.isEnabled());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertTrue(play.isEnabled());
        // 1000 ms of media shows as 0:01 remaining.
        assertEquals("0:01", text(review, R.id.tvRemaining));

        // Paused when the screen closes, the player is released all the same.
        play.performClick();
        player.getView().findViewById(R.id.ivPlayerPause).performClick();
        review.findViewById(R.id.fab_publish).performClick();
        assertEquals("com.pririlia.wazeweather.INTENT_REPORT_UPDATED ", lastBroadcast().getAction());
        // Taking the review through pause, stop and destroy must release its player, which the
        // shadow reports as the END state.
        controller.pause().stop().destroy();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player.mediaPlayer).getState());
    }

    @Test
    public void aVoiceNoteThatCannotBeLoadedCannotBePlayed() throws Exception {
        storeNorthReport(null);
        FirebaseDatabase.getInstance().getReference().child("reports/r1/audioUrl").setValue("file:///tmp/gone.3gp");
        // Using this URL as a data source throws an IOException, so the note never loads.
        ShadowMediaPlayer.addException(DataSource.toDataSource("file:///tmp/gone.3gp"), new IOException());
        Activity form = openForm("r1");
        // The player is taken from the form itself; after a second of looper time, play must still
        // be disabled.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        MediaPlayerFragment player = (MediaPlayerFragment) form.getFragmentManager().findFragmentById(R.id.mediaPlayerFragmentContainer);
        assertFalse(player.getView().findViewById(R.id.ivPlayerPlay).isEnabled());
    }

    @Test
    public void aPhotoIsSavedUploadedAndRemoved() throws Exception {
        setReview(false);
        final Activity form = openForm(null);
        // A 2048 × 1536 JPEG file serves as the camera's full-size picture.
        File picture = File.createTempFile("camera", ".jpg");
        FileOutputStream out = new FileOutputStream(picture);
        Bitmap.createBitmap(2048, 1536, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        out.close();

        form.findViewById(R.id.ivTakePic).performClick();
        // The camera intent started for a result is kept and reused as the request for each of the
        // three results below.
        Intent camera = shadowOf(form).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // Starting the camera hides the take-picture layout at once.
        assertEquals(View.GONE, form.findViewById(R.id.layoutTakePic).getVisibility());
        // A picture that cannot be read brings the camera's button back.
        shadowOf(form).receiveResult(camera, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(new File(picture.getPath() + ".gone"))));
        assertEquals(View.VISIBLE, form.findViewById(R.id.layoutTakePic).getVisibility());

        form.findViewById(R.id.ivTakePic).performClick();
        shadowOf(form).receiveResult(camera, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        // The remove button appears once saving and uploading have finished.
        Device.idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return form.findViewById(R.id.ivRemovePic).getVisibility() == View.VISIBLE;
            }
        });
        // The picture is saved exactly once in the app's folder on external storage; the failed
        // attempt left nothing there.
        File[] saved = new File(Environment.getExternalStorageDirectory(), "WazeWeather").listFiles();
        assertEquals(1, saved.length);
        // The uploaded URL is a file URI whose path must hold the uploaded bytes.
        File uploaded = new File(Uri.parse(uploadedUrl(form, "reportPhotoUrl")).getPath());
        assertTrue(uploaded.length() > 0);

        // Removed from a report that has no id yet.
        form.findViewById(R.id.ivRemovePic).performClick();
        Device.idle();
        // Removal deletes the uploaded file and shows the camera button again; with no report id,
        // nothing is written under reports.
        assertFalse(uploaded.exists());
        assertEquals(View.VISIBLE, form.findViewById(R.id.layoutTakePic).getVisibility());
        assertNull(Device.read("reports"));

        // A camera that gives only a small image in the result.
        form.findViewById(R.id.ivTakePic).performClick();
        // A result with only a data bitmap and no URI must still produce an uploaded photo.
        shadowOf(form).receiveResult(camera, Activity.RESULT_OK, new Intent().putExtra("data", Bitmap.createBitmap(160, 120, Bitmap.Config.ARGB_8888)));
        Device.idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return form.findViewById(R.id.ivRemovePic).getVisibility() == View.VISIBLE;
            }
        });
        String url = uploadedUrl(form, "reportPhotoUrl");
        // Reloading the current weather keeps the text and the photo.
        ((EditText) form.findViewById(R.id.etDescription)).setText("Nubes altas");
        // Reloading resets the values from the service, while the description text and the photo
        // stay.
        shadowOf(form).clickMenuItem(R.id.action_load_current_weather);
        assertEquals(View.VISIBLE, form.findViewById(R.id.ivRemovePic).getVisibility());
        shadowOf(form).clickMenuItem(R.id.action_accept);
        // Review is off, so accept writes at once, and the new report carries the thumbnail's URL
        // and the typed body.
        Map report = (Map) ((Map) Device.read("reports")).values().iterator().next();
        assertEquals(url, report.get("pictureUrl"));
        assertEquals("Nubes altas", report.get("body"));
    }

    /**
     * Reads a private String field of the form by name; renaming that field breaks these tests
     * with NoSuchFieldException.
     */
    private static String uploadedUrl(Activity form, String name) throws Exception {
        java.lang.reflect.Field field = ReportCreateActivity.class.getDeclaredField(name);
        field.setAccessible(true);
        return (String) field.get(form);
    }

    @Test
    public void removingAPhotoAlreadyGoneFromStorageClearsTheReportsUrl() throws Exception {
        // The stored pictureUrl is a file URL under the temporary folder's storage tree where no
        // file exists, so the form offers to remove a photo that is already gone.
        storeNorthReport(Uri.fromFile(new File(System.getProperty("java.io.tmpdir"),
                "firebase-storage/waze-weather.appspot.com/report_resources/u1/gone")).toString());
        Activity form = openForm("r1");
        assertEquals(View.VISIBLE, form.findViewById(R.id.ivRemovePic).getVisibility());
        form.findViewById(R.id.ivRemovePic).performClick();
        Device.idle();
        // Removal still goes through: pictureUrl becomes an empty string, and the rest of r1, such
        // as the title, stays.
        assertEquals("", Device.read("reports/r1/pictureUrl"));
        assertEquals("Viento del norte", Device.read("reports/r1/title"));
        assertEquals(View.VISIBLE, form.findViewById(R.id.layoutTakePic).getVisibility());
    }

    @Test
    public void aVoiceNoteIsRecordedPlayedUploadedAndRemoved() throws Exception {
        // A zero preparation delay lets each play start at once, and each note lasts 1000 ms.
        playAnyNote(0);
        final Activity form = openForm(null);
        View record = form.findViewById(R.id.ibtRecord);
        record.performClick();
        // The device's recorder writes the note into the app's folder.
        File note = new File(Environment.getExternalStorageDirectory(), "WazeWeather/myaudio.3gp");
        // Starting to record must create the app's folder; the test writes the file there itself,
        // empty for this first take.
        assertTrue(note.getParentFile().isDirectory());
        new FileOutputStream(note).close();
        record.performClick();
        Device.idle();
        AlertDialog askUpload = ShadowAlertDialog.getLatestAlertDialog();
        // Declining the upload keeps the recording local, but the player is still shown for it.
        askUpload.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        assertEquals(View.VISIBLE, form.findViewById(R.id.layoutMediaPlayer).getVisibility());

        // Played twice through: each player, the one Stop recreates too, resets the controls.
        MediaPlayerFragment player = (MediaPlayerFragment) form.getFragmentManager().findFragmentById(R.id.mediaPlayerFragmentContainer);
        View play = player.getView().findViewById(R.id.ivPlayerPlay);
        for (int i = 0; i < 2; i++) {
            play.performClick();
            assertFalse(play.isEnabled());
            // 1100 ms passes the end of the 1000 ms note, so its completion enables play again.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
            assertTrue(play.isEnabled());
        }
        // Recording again stops the note that plays.
        play.performClick();
        // A note is playing when recording starts again, and the record click must stop it.
        assertTrue(player.mediaPlayer.isPlaying());
        record.performClick();
        assertFalse(player.mediaPlayer.isPlaying());
        FileOutputStream out = new FileOutputStream(note);
        // The second take is 4096 bytes long, so the uploaded file's size shows which take was
        // sent.
        out.write(new byte[4096]);
        out.close();
        record.performClick();
        Device.idle();
        // This time the upload is accepted, and the remove button appears once the upload is done.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Device.idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return form.findViewById(R.id.ibtAudioRemove).getVisibility() == View.VISIBLE;
            }
        });
        File stored = new File(Uri.parse(uploadedUrl(form, "reportAudioUrl")).getPath());
        assertEquals(4096, stored.length());

        // Removing the note deletes the uploaded file, hides the player and shows the record
        // button again.
        form.findViewById(R.id.ibtAudioRemove).performClick();
        Device.idle();
        assertFalse(stored.exists());
        assertEquals(View.GONE, form.findViewById(R.id.layoutMediaPlayer).getVisibility());
        assertEquals(View.VISIBLE, record.getVisibility());

        // Closed while recording, the form's clock stops.
        record.performClick();
        // The time label is read after destroy and must still match after 2 s more of looper time.
        formController.pause().stop().destroy();
        String shown = text(form, R.id.tvRecordTime);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(shown, text(form, R.id.tvRecordTime));
    }
}
