/*
 * Shows a weather report the user has just composed so they can check it, then writes it to
 * Firebase when they tap publish. The intent extras drive everything: loadFieldsFromIntent builds
 * the shared WeatherReport and Units and fills the views, and actionSave later writes that same
 * object, with the intent's coordinates, to the report store and the GeoFire location index. The
 * report id from the intent decides whether a new record is created or an existing one is
 * overwritten. Audio playback is handed to an embedded MediaPlayerFragment, which must be stopped
 * when the activity is destroyed.
 */
package com.pririlia.wazeweather;

import android.app.FragmentTransaction;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.firebase.geofire.GeoFire;
import com.firebase.geofire.GeoLocation;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ServerValue;
import com.squareup.picasso.Picasso;

import helpers.ReportConversor;
import helpers.UsersHelper;
import helpers.Weather;
import helpers.WeatherStatus;

import jp.wasabeef.picasso.transformations.RoundedCornersTransformation;

import models.Units;
import models.WeatherReport;

public class ReportReviewActivity extends AppCompatActivity implements MediaPlayerFragment.OnFragmentInteractionListener {

    private FirebaseAnalytics mFirebaseAnalytics;

    /**
     * Filled from the intent and used by actionSave for the GeoFire location and the user's report
     * counter; both default to 0.0 if the extras lack them.
     */
    private double latitude, longitude = 0;
    /**
     * A null mReportId means the report is new; actionSave then replaces it with a freshly pushed
     * key before anything else uses it.
     */
    private String mUserId, mReportId;
    /**
     * Both photo fields come from the intent; the photo is shown only when the attach flag is
     * true, and the local URI takes precedence over a stored picture URL.
     */
    private boolean reportPhotoAttach = false;
    private Uri reportPhotoUri = null;
    /**
     * Built once in loadFieldsFromIntent and written unchanged by actionSave, so the preview and
     * the saved record hold the same values.
     */
    WeatherReport weatherReport;
    /**
     * Stays null unless an audio URL is present and audio display is enabled; onDestroy relies on
     * that null check.
     */
    MediaPlayerFragment fragmentMediaPlayer = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_report_review);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // getSupportActionBar only returns the toolbar after setSupportActionBar above has run.
        getSupportActionBar().setTitle(R.string.title_activity_report_review);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        // Must run before the publish button can be used, because actionSave reads weatherReport,
        // which is only created here.
        loadFieldsFromIntent();

        FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab_publish);

        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The indefinite snackbar needs no dismissal, because actionSave finishes the
                // activity in the same click.
                Snackbar.make(view, "Publishing...", Snackbar.LENGTH_INDEFINITE)
                        .setAction("publishing", null).show();

                actionSave();
            }
        });
    }

    @Override
    public void onFragmentInteraction(Uri uri) {
        // The player reports nothing this screen needs.
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The up arrow leaves without saving anything.
        if (id == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops playback so audio does not continue after the screen is gone.
        if (fragmentMediaPlayer != null) {
            fragmentMediaPlayer.playerStop();
        }
    }

    private void loadFieldsFromIntent() {
        Bundle bundle = getIntent().getExtras();
        // Without extras there is nothing to preview or save, so the screen closes at once.
        if (bundle != null) {

            latitude = bundle.getDouble("latitude");
            longitude = bundle.getDouble("longitude");

            mUserId = bundle.getString("user_id");
            mReportId = bundle.getString("report_id");

            // Uri.parse is given the raw extra; the emptiness checks further down test this parsed
            // URI's string form.
            reportPhotoUri = Uri.parse(bundle.getString("report_photo_uri"));
            reportPhotoAttach = bundle.getBoolean("report_photo_attach", false);

            weatherReport = new WeatherReport();

            Units units = new Units();

            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
            // ServerValue.TIMESTAMP is a placeholder that the Firebase server replaces with its
            // own time when the record is written, so the device clock is not used.
            weatherReport.setTimeStamp(ServerValue.TIMESTAMP);
            weatherReport.setUserId(bundle.getString("user_id"));
            weatherReport.setWeatherCode(bundle.getString("weather_status"));
            weatherReport.setLatitude(bundle.getDouble("latitude"));
            weatherReport.setLongitude(bundle.getDouble("longitude"));
            weatherReport.setTitle(bundle.getString("title"));
            weatherReport.setBody(bundle.getString("description"));
            weatherReport.setTemperature(bundle.getDouble("temperature"));
            weatherReport.setHumidity(bundle.getInt("humidity"));
            weatherReport.setPressure(bundle.getDouble("pressure"));
            weatherReport.setUvIndex(bundle.getInt("uv_index"));
            weatherReport.setWindDirection(bundle.getDouble("wind_direction"));
            weatherReport.setWindSpeed(bundle.getInt("wind_speed"));
            weatherReport.setTtl(bundle.getLong("ttl"));
            weatherReport.setVisibility(bundle.getDouble("visibility"));
            weatherReport.setPictureUrl(bundle.getString("report_photo_url"));
            weatherReport.setAudioUrl(bundle.getString("report_audio_url"));

            int temperatureIndex, windIndex, pressureIndex, visibilityIndex;

            // Preferences hold indexes as strings; each must parse as an integer and fall within
            // its string array below, otherwise Integer.valueOf or the array lookup throws.
            temperatureIndex = Integer.valueOf(sharedPref.getString("temperature_unit", "0"));
            windIndex = Integer.valueOf(sharedPref.getString("wind_unit", "1"));
            pressureIndex = Integer.valueOf(sharedPref.getString("pressure_unit", "6"));
            visibilityIndex = Integer.valueOf(sharedPref.getString("visibility_unit", "1"));

            // Each preference index selects the unit label shown next to the matching value; Units
            // keeps both the index and the label for the saved record.
            String temperatureUnit = getResources().getStringArray(R.array.temperatureUnitsArray)[temperatureIndex];
            String windUnit = getResources().getStringArray(R.array.windUnitsArray)[windIndex];
            String pressureUnit = getResources().getStringArray(R.array.pressureUnitsArray)[pressureIndex];
            String visibilityUnit = getResources().getStringArray(R.array.visibilityUnitsArray)[visibilityIndex];

            units.setPressureValue(pressureIndex);
            units.setPressureUnit(pressureUnit);
            units.setTemperatureValue(temperatureIndex);
            units.setTemperatureUnit(temperatureUnit);
            units.setWindValue(windIndex);
            units.setWindUnit(windUnit);
            units.setVisibilityValue(visibilityIndex);
            units.setVisibilityUnit(visibilityUnit);
            weatherReport.setUnits(units);

            WeatherStatus weather = new WeatherStatus();

            // An empty title falls back to the status text for the weather code, and an empty body
            // falls back to a fixed message.
            String weatherStatus = weatherReport.getTitle().isEmpty() ? weather.getStatusDescription(weatherReport.getWeatherCode(), getApplicationContext()) : weatherReport.getTitle();
            String description = weatherReport.getBody().isEmpty() ? getResources().getString(R.string.no_description_provided) : weatherReport.getBody();

            TextView tvTemperature = (TextView) findViewById(R.id.tvTemperature);
            TextView tvDescription = (TextView) findViewById(R.id.tvDescription);
            TextView tvTitle = (TextView) findViewById(R.id.tvTitle);
            TextView tvCreatedAt = (TextView) findViewById(R.id.tvCreatedAt);
            ImageView ivWeatherCode = (ImageView) findViewById(R.id.ivWeatherCode);
            ImageView ivReportPhoto = (ImageView) findViewById(R.id.ivReportPhotoMain);

            TextView tvTemperatureValue = (TextView) findViewById(R.id.tvTemperatureValue);
            TextView tvHumidityValue = (TextView) findViewById(R.id.tvHumidityValue);
            TextView tvPressureValue = (TextView) findViewById(R.id.tvPressureValue);
            TextView tvUVIndexValue = (TextView) findViewById(R.id.tvUvIndexValue);
            TextView tvWindDirectionValue = (TextView) findViewById(R.id.tvWindDirectionValue);
            TextView tvWindSpeedValue = (TextView) findViewById(R.id.tvWindSpeedValue);
            TextView tvVisibilityValue = (TextView) findViewById(R.id.tvVisibilityValue);
            ImageView ivReportPhotoSmall = (ImageView) findViewById(R.id.ivPhoto);

            LinearLayout layoutMediaPlayer = (LinearLayout) findViewById(R.id.layoutMediaPlayer);

            ivWeatherCode.setImageResource(weather.getStatusImage(weatherReport.getWeatherCode(), ivWeatherCode.getContext()));
            // This header shows the stored temperature without conversion or rounding, while the
            // details section below shows the converted, two-decimal value.
            tvTemperature.setText(String.valueOf(weatherReport.getTemperature()) + " " + units.getTemperatureUnit());
            String uvIndexText = Weather.uvIndexStringFromIndex(weatherReport.getUvIndex(), getApplicationContext());
            String direction = String.valueOf(weatherReport.getWindDirection());
            String directionText = Weather.getDirectionAbbreviationFromAngleValue(weatherReport.getWindDirection(), getApplicationContext());
            String directionName = Weather.getDirectionNameFromAngleValue(weatherReport.getWindDirection(), getApplicationContext());

            // Conversions
            Double temperature = ReportConversor.convertTemperature(weatherReport.getTemperature(), units.getTemperatureValue(), temperatureIndex);
            // Each conversion is passed the index stored in Units and the index read from
            // preferences; here both come from the same preference read above.
            Double windSpeed = ReportConversor.convertWindSpeed(weatherReport.getWindSpeed(), units.getWindValue(), windIndex);
            Double pressure = ReportConversor.convertPressure(weatherReport.getPressure(), units.getPressureValue(), pressureIndex);

            // "%.2f" rounds to two decimals in the default locale, e.g. 21.456 becomes "21.46",
            // and some locales use a comma as the separator.
            tvTemperatureValue.setText(String.format("%.2f", temperature) + " " + temperatureUnit);
            tvHumidityValue.setText(String.valueOf(weatherReport.getHumidity()) + " %");
            tvPressureValue.setText(String.format("%.2f", pressure) + " " + pressureUnit);
            tvUVIndexValue.setText(String.valueOf(weatherReport.getUvIndex()) + " - (" + uvIndexText + ")");
            // A direction of 270.0 renders as "270.0°", then " - ", then the abbreviation and full
            // name returned by the Weather helpers.
            tvWindDirectionValue.setText(direction + "\u00B0" + " - " + directionText + " " + directionName);
            tvWindSpeedValue.setText(String.format("%.2f", windSpeed) + " " + windUnit);
            tvVisibilityValue.setText(String.format("%.2f", weatherReport.getVisibility()) + " " + visibilityUnit);

            tvTitle.setText(weatherStatus);
            tvDescription.setText(description);
            // The record has no server time yet, so a fixed "not created" message stands in the
            // date field.
            tvCreatedAt.setText(getString(R.string.message_not_created_yet));

            // Either source is enough, but nothing is loaded unless the attach flag is set; e.g. a
            // stored URL with the flag false shows no photo.
            if ((weatherReport.getPictureUrl() != null && !weatherReport.getPictureUrl().isEmpty() ||
                    !reportPhotoUri.toString().isEmpty()) &&
                    reportPhotoAttach) {
                // When both sources are present, the local URI is loaded instead of the URL.
                if (!reportPhotoUri.toString().isEmpty()) {
                    Picasso.with(getApplicationContext())
                            .load(reportPhotoUri)
                            .error(R.drawable.img_not_found)
                            .into(ivReportPhoto);

                    // Loads the thumbnail as a separate request with 50-pixel rounded corners and
                    // a 4-pixel margin, showing a loading animation until it arrives.
                    Picasso.with(getApplicationContext())
                            .load(reportPhotoUri)
                            .transform(new RoundedCornersTransformation(50, 4))
                            .placeholder(R.drawable.progress_animation)
                            .error(R.drawable.img_not_found)
                            .into(ivReportPhotoSmall);
                } else {
                    Picasso.with(getApplicationContext())
                            .load(weatherReport.getPictureUrl())
                            .error(R.drawable.img_not_found)
                            .into(ivReportPhoto);

                    // Fallback path for a report with only a stored picture URL, mirroring the two
                    // local-URI loads above.
                    Picasso.with(getApplicationContext())
                            .load(weatherReport.getPictureUrl())
                            .transform(new RoundedCornersTransformation(50, 4))
                            .placeholder(R.drawable.progress_animation)
                            .error(R.drawable.img_not_found)
                            .into(ivReportPhotoSmall);
                }
            }

            // The static flag on MainActivity can hide the player even when an audio URL exists.
            if (weatherReport.getAudioUrl() != null && !weatherReport.getAudioUrl().isEmpty() &&
                    MainActivity.configReportAudioShow) {
                layoutMediaPlayer.setVisibility(View.VISIBLE);

                fragmentMediaPlayer = MediaPlayerFragment.newInstance(weatherReport.getAudioUrl());
                // The fragment is added to the container inside the layout made visible just
                // above.
                FragmentTransaction transaction = getFragmentManager().beginTransaction();
                transaction.add(R.id.mediaPlayerFragmentContainer, fragmentMediaPlayer);
                transaction.commit();
            }
        } else {
            finish();
        }
    }

    private void actionSave() {
        // The report record and its GeoFire entry are written from the same root reference, both
        // keyed by mReportId.
        DatabaseReference mDatabase = FirebaseDatabase.getInstance().getReference();
        DatabaseReference mGeoFireRef = mDatabase.child("reports_location");
        GeoFire geoFire = new GeoFire(mGeoFireRef);

        // Parameters for the analytics event, taken from the report rather than from the intent
        // fields.
        Bundle bundle = new Bundle();
        bundle.putDouble("latitude", weatherReport.getLatitude());
        bundle.putDouble("longitude", weatherReport.getLongitude());
        bundle.putString("weather_code", weatherReport.getWeatherCode());

        // Save report to database with GeoFire
        if (mReportId == null) {
            // push().getKey() creates a unique key on the device without a server round trip, so
            // the id can be used straight away for the location entry and the broadcast.
            mReportId = mDatabase.child("reports").push().getKey();
            mDatabase.child("reports").child(mReportId).setValue(weatherReport);
            geoFire.setLocation(mReportId, new GeoLocation(latitude, longitude));
            reportCreatedIntent(mReportId);
            Toast.makeText(this, getResources().getString(R.string.report_created), Toast.LENGTH_SHORT).show();
        } else {
            // An existing id overwrites the whole record at that key with the current report.
            mDatabase.child("reports").child(mReportId).setValue(weatherReport);
            geoFire.setLocation(mReportId, new GeoLocation(latitude, longitude));
            reportUpdatedIntent(mReportId);
            Toast.makeText(this, getResources().getString(R.string.report_updated), Toast.LENGTH_SHORT).show();
        }

        // The same event name is logged on both the create and the update path.
        mFirebaseAnalytics.logEvent("report_created", bundle);

        // Called on both paths with the final report id.
        UsersHelper.updateReportsCounter(mDatabase, mUserId, latitude, longitude, mReportId);

        // The writes are issued without waiting for them to finish, so the screen closes before
        // the server confirms them.
        finish();
    }

    private void reportCreatedIntent(String reportId) {
        // Tells listeners in the app that a new report was created, with its id as the "report_id"
        // extra.
        Intent intent = new Intent("com.pririlia.wazeweather.INTENT_REPORT_CREATED");
        intent.putExtra("report_id", reportId);
        sendBroadcast(intent);
    }

    private void reportUpdatedIntent(String reportId) {
        // Sends the updated report's id as "report_id" under this action string, exactly as
        // written.
        Intent intent = new Intent("com.pririlia.wazeweather.INTENT_REPORT_UPDATED ");
        intent.putExtra("report_id", reportId);
        sendBroadcast(intent);
    }
}
