package com.pririlia.wazeweather;

import adapters.WeatherCodesAdapter;

import android.app.AlertDialog;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.firebase.geofire.GeoFire;
import com.firebase.geofire.GeoLocation;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ServerValue;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.OnProgressListener;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.UploadTask;
import com.squareup.picasso.Picasso;

import helpers.DialogHelper;
import helpers.ImagesHelper;
import helpers.PhotoScalerAndSaver;
import helpers.ReportConversor;
import helpers.ReportsHelper;
import helpers.UsersHelper;
import helpers.UtilsHelper;
import helpers.Weather;
import helpers.WeatherStatus;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

import jp.wasabeef.picasso.transformations.RoundedCornersTransformation;

import models.Units;
import models.WeatherReport;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An activity to create or update reports.
 */
public class ReportCreateActivity extends AppCompatActivity implements MediaPlayerFragment.OnFragmentInteractionListener {
    // Stores latitude and longitude from de parent activity
    private double latitude;
    private double longitude = 0;

    private String mUserId;
    private String mWoeid;
    private String mReportId;

    private Units units;
    private String temperatureUnit;
    private String windUnit;
    private String pressureUnit;
    private String precipitationUnit;
    private String visibilityUnit;

    private double temperature;

    private int humidity;
    private double pressure;
    private int uvIndex;
    private double windDirection;
    private int windSpeed;
    private double visibility;
    private String weatherStatus;

    private int defaultWeatherStatus = WEATHER_STATUS_FAIR_DAY;

    // Temperatures correctors
    double temperatureCorrector = 0;
    /**
     * Only temperatureCorrector is reassigned in this class; these stay 0, so their Math.abs terms
     * add nothing.
     */
    double pressureCorrector = 0;
    double visibilityCorrector = 0;
    double windSpeedCorrector = 0;


    private DatabaseReference mDatabase;
    private FirebaseAnalytics mFirebaseAnalytics;

    SharedPreferences preferences;
    BroadcastReceiver awaitingForRequest;
    FirebaseStorage storage = FirebaseStorage.getInstance();
    /**
     * Root of the storage bucket; photos and audio are uploaded under report_resources/<user id>/.
     */
    StorageReference storageRef = storage.getReferenceFromUrl("gs://waze-weather.appspot.com");
    // Used to keep and manage the objects for uploading the files with the loading of progress to Firebase.
    UploadTask uploadTask, uploadAudioTask;
    String title, description;
    Uri reportPhotoUri = null;
    String reportPhotoUrl = "", reportAudioUrl = "";
    // Audio recording container
    MediaRecorder recorder = null;

    // Constants for weather states.
    private final static int WEATHER_STATUS_FAIR_DAY = 34;
    private final static int WEATHER_STATUS_FAIR_NIGHT = 33;
    private WeatherReport weatherReport = null;
    private ProgressDialog dialog;

    // Fragment for media player
    private MediaPlayerFragment fragmentMediaPlayer;
    // Components of the layout
    RelativeLayout layoutTakePic;
    ImageView ivTakePic, ivRemovePic;
    TextView tvRecordTime;
    ImageButton ibtRecord, ibtAudioUpload, ibtAudioRemove;
    ProgressBar pbRecordProgress;

    /**
     * Executed at activity creation.
     * @param savedInstanceState Bundle with saved values to populate the activity controls.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Loads layout.
        setContentView(R.layout.activity_report_create);

        // Display the application tool bar.
        getSupportActionBar().setTitle(R.string.title_activity_report_create);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        // Order matters. preferences must be set before the settings are read. The spinner adapter
        // must exist before setDefaultWeatherStatus selects a position. The intent fields decide
        // which loader retrieveWeatherInfo uses. The photo and audio controls must be bound by
        // displayOrHideElementsBasedOnConfig before any weather data is displayed.
        loadValuesFromSettings();
        loadWeatherCodesFromResources();
        // finish() inside loadFieldsFromIntent does not stop onCreate; the remaining steps still
        // run with null ids.
        loadFieldsFromIntent();
        setDefaultWeatherStatus();
        createOwnBroadcastReceiver();

        mDatabase = FirebaseDatabase.getInstance().getReference();

        initializeControls();
        // These defaults are only the starting field values. They are replaced once a report or
        // cached weather is loaded.
        temperature = 0;
        humidity = 0;
        pressure = 1024;
        uvIndex = 0;

        displayOrHideElementsBasedOnConfig();

        // Retrieves the values for the controls from the parent reports
        retrieveWeatherInfo();
    }

    @Override
    public void onFragmentInteraction(Uri uri) {
        // The player reports nothing the form needs.
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // If the result comes from image capture.
        if (requestCode == REQUEST_IMAGE_CAPTURE) {
            if (resultCode == RESULT_OK) {
                // Gets the imageView to display the resulting image.
                ImageView photoView = (ImageView)findViewById(R.id.ivPhoto);
                // Gets resulting uri.
                reportPhotoUri = data.getData();
                // Creates the string that will contain the path of resulting image.
                String photoPath = null;
                try {
                    // Gets a bitmap from resulting photo uri, or the small image a camera returns
                    // without one.
                    Bitmap bitmap = reportPhotoUri != null
                            ? MediaStore.Images.Media.getBitmap(getContentResolver(), reportPhotoUri)
                            : (Bitmap) data.getExtras().get("data");

                    // Rotates the image according to its orientation.
                    if (reportPhotoUri != null) bitmap = ImagesHelper.rotateImage(getApplicationContext(), reportPhotoUri, bitmap);

                    // Scales and saves the image to a file.
                    photoPath = PhotoScalerAndSaver.saveScaledPhotoToFile(bitmap);

                    // Release resources.
                    bitmap.recycle();
                }
                catch (IOException e) {
                    e.printStackTrace();
                    // Nothing to show or upload; the camera's button comes back.
                    Toast.makeText(getApplicationContext(), getString(R.string.photo_upload_error), Toast.LENGTH_SHORT).show();
                    layoutTakePic.setVisibility(View.VISIBLE);
                    return;
                }

                // Loads the image to the view.
                Picasso.with(getApplicationContext())
                        .load(Uri.fromFile(new File(photoPath)))
                        .transform(new RoundedCornersTransformation(50, 4))
                        .placeholder(R.drawable.progress_animation)
                        .error(R.drawable.img_not_found)
                        .into(photoView);

                // Creates a new reference to upload the image to firebase based on current session user id.
                // Creates the path of the file for uploading.
                uploadTask= storageRef.child("report_resources/" + mUserId + "/report_photo_" + UtilsHelper.currentTimeStampString()).putFile(Uri.fromFile(new File(photoPath)));

                // Creates a new progress bar dialog to display progress of uploading process.
                final ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMax(100);
                progressDialog.setTitle(R.string.uploading_photo_title);
                progressDialog.setMessage(getString(R.string.message_uploading_photo));
                progressDialog.setIcon(R.drawable.ic_action_camera_icon);
                progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                progressDialog.setCancelable(false);
                progressDialog.setCanceledOnTouchOutside(false);
                progressDialog.show();

                // Defines the actions for upload task.
                uploadTask.addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception exception) {
                        Toast.makeText(getApplicationContext(), getString(R.string.photo_upload_error), Toast.LENGTH_SHORT).show();
                        layoutTakePic.setVisibility(View.VISIBLE);
                        ivRemovePic.setVisibility(View.GONE);
                        progressDialog.dismiss();
                    }
                }).addOnSuccessListener(new OnSuccessListener<UploadTask.TaskSnapshot>() {
                    @Override
                    public void onSuccess(UploadTask.TaskSnapshot taskSnapshot) {
                        // This URL is what a later save stores on the report.
                        reportPhotoUrl = taskSnapshot.getDownloadUrl().toString();
                        layoutTakePic.setVisibility(View.GONE);
                        ivRemovePic.setVisibility(View.VISIBLE);
                        Toast.makeText(getApplicationContext(), getString(R.string.photo_uploaded), Toast.LENGTH_SHORT).show();
                        progressDialog.dismiss();
                    }
                }).addOnProgressListener(new OnProgressListener<UploadTask.TaskSnapshot>() {
                    @Override
                    public void onProgress(UploadTask.TaskSnapshot taskSnapshot) {
                        // Percentage of bytes sent, for example 512 of 2048 gives 25.
                        double progress = (100.0 * taskSnapshot.getBytesTransferred()) / taskSnapshot.getTotalByteCount();
                        progressDialog.setProgress((int)progress);
                    }
                });
            } else {
                // The capture was cancelled; the layout hidden by the camera click is restored.
                layoutTakePic.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.report_create, menu);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_load_current_weather:
                // Re-reads weather from the cache or the network, overwriting the current slider
                // values and the title.
                retrieveWeatherInfoFromWoeid();
                break;
            case R.id.action_accept:
                actionSave();
                break;
            // Home closes the form without saving; the other items fall through to the superclass.
            case android.R.id.home:
                finish();
                return true;
            default:
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onDestroy() {
        // Unregister broadcast receiver.
        super.onDestroy();
        // Matches the registration made in createOwnBroadcastReceiver during onCreate.
        unregisterReceiver(awaitingForRequest);
        // A recording left running no longer updates the closed screen.
        customHandler.removeCallbacks(updateTimerThread);
        if (fragmentMediaPlayer != null)
            fragmentMediaPlayer.playerStop();
    }

    /**
     * Loads the array values of available weather codes taken from Yahoo!.
     * The format used for the weather codes is a maps between the string code as the string description.
     */
    private void loadWeatherCodesFromResources() {
        // Creates the map to contains each of the codes and descriptions.
        ArrayList<HashMap<String, String>> list = new ArrayList<>();
        // Cleans the encapsulating array list.
        list.clear();

        // Adds each of the values to the map.
        for (int i = 0; i < WeatherStatus.AVAILABLE_STATUSES.length; i++) {
            HashMap<String, String> option = new HashMap<>();
            // Code.
            option.put("code", String.valueOf(WeatherStatus.AVAILABLE_STATUSES[i]));
            // Description. Retrieves the description using a getter in another class.
            option.put("description", WeatherStatus.getStatusDescription(WeatherStatus.AVAILABLE_STATUSES[i], getApplicationContext()));
            list.add(option);
        }

        Spinner spinner = ( Spinner ) findViewById(R.id.spWeatherStatus);

        // Gets adapter from the encapsulating list.
        final WeatherCodesAdapter adapter = new WeatherCodesAdapter(ReportCreateActivity.this, list);
        // Sets the adapter of the spinner.
        spinner.setAdapter(adapter);

        // Sets a callback method for when an item of the list is selected.
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                // When an item is selected, this retrieves the data from adapter for the selected position.
                weatherStatus = adapter.getItemData(position).get("code");
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
    }

    /**
     * Executed when the client clicks/taps the 'Accept' button. This handles the saving routine of reports.
     * Business logic.
     */
    private void actionSave(){
        EditText etTitle = (EditText) findViewById(R.id.etTitle);
        EditText etDescription = (EditText) findViewById(R.id.etDescription);

        title = etTitle.getText().toString();
        description = etDescription.getText().toString();

        // If the preference is set to review the report it will launch the review intent before storage on Firebase.
        if (preferences.getBoolean("review_before_publish", true)) {

            // Creates an intent calling the activity to perform CRUD operations on reports.
            Intent reportReviewIntent = new Intent(getBaseContext(), ReportReviewActivity.class);
            // Pass parameters to the activity through the intent object.
            reportReviewIntent.putExtra("latitude", latitude);
            reportReviewIntent.putExtra("longitude", longitude);
            reportReviewIntent.putExtra("user_id",mUserId);
            reportReviewIntent.putExtra("report_id",mReportId);

            reportReviewIntent.putExtra("title", title);
            reportReviewIntent.putExtra("description", description);

            reportReviewIntent.putExtra("weather_status", weatherStatus);

            reportReviewIntent.putExtra("temperature", temperature);
            reportReviewIntent.putExtra("humidity", humidity);
            reportReviewIntent.putExtra("pressure", pressure);
            reportReviewIntent.putExtra("uv_index", uvIndex);
            reportReviewIntent.putExtra("wind_direction", windDirection);
            reportReviewIntent.putExtra("wind_speed", windSpeed);
            reportReviewIntent.putExtra("visibility", visibility);
            // An empty string is sent when no photo was captured in this session.
            reportReviewIntent.putExtra("report_photo_uri", (reportPhotoUri == null ? "" : reportPhotoUri.toString()));
            reportReviewIntent.putExtra("report_photo_url", reportPhotoUrl);
            reportReviewIntent.putExtra("report_audio_url", reportAudioUrl);

            reportReviewIntent.putExtra("ttl", MainActivity.configReportTtlMax);
            reportReviewIntent.putExtra("report_photo_attach", MainActivity.configReportPhotoAttach);

            // Calls the intent, also adds a transition to start the new activity.
            startActivity(reportReviewIntent);
            overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
        }
        else {
            WeatherReport report = new WeatherReport();
            // A server placeholder that the database replaces with its own time on write.
            report.setTimeStamp(ServerValue.TIMESTAMP);
            report.setUserId(mUserId);
            report.setWeatherCode(weatherStatus);

            report.setLatitude(latitude);
            report.setLongitude(longitude);

            report.setTitle(title);
            report.setBody(description);

            report.setTemperature(temperature);
            report.setHumidity(humidity);
            report.setPressure(pressure);
            report.setUvIndex(uvIndex);
            report.setWindDirection(windDirection);
            report.setWindSpeed(windSpeed);
            report.setVisibility(visibility);
            report.setUnits(units);
            report.setPictureUrl(reportPhotoUrl);
            report.setAudioUrl(reportAudioUrl);

            report.setTtl(MainActivity.configReportTtlMax);

            // Gets a reference to the geographic database in Firebase.
            GeoFire geoFire = new GeoFire(mDatabase.child("reports_location"));
            String key;

            Bundle analiticBundle = new Bundle();
            analiticBundle.putDouble("latitude", report.getLatitude());
            analiticBundle.putDouble("longitude", report.getLongitude());
            analiticBundle.putString("weather_code", report.getWeatherCode());
            String analyticEvent;

            // When creating a new report.
            if (mReportId == null) {
                // Inserting a new record in Firebase Database.
                key = mDatabase.child("reports").push().getKey();
                mDatabase.child("reports").child(key).setValue(report);

                // Inserting the location in Geofire.
                geoFire.setLocation(key, new GeoLocation(latitude, longitude));

                // The new key is stored before the broadcast and the counter update so both use
                // the created id.
                mReportId = key;

                // Calls for an intent to inform another activity that the report has been created.
                reportCreatedIntent(mReportId);

                String message = getResources().getString(R.string.report_created);

                Toast.makeText(ReportCreateActivity.this, message, Toast.LENGTH_SHORT)
                        .show();

                // Analytic report.
                analyticEvent = "report_created";
            }
            else {
                // Updating existing record.
                mDatabase.child("reports").child(mReportId).setValue(report);

                // Inserting the location in Geofire.
                geoFire.setLocation(mReportId, new GeoLocation(latitude, longitude));

                reportUpdatedIntent(mReportId);

                String message = getResources().getString(R.string.report_updated);

                Toast.makeText(ReportCreateActivity.this, message, Toast.LENGTH_SHORT)
                        .show();

                // Analytic report.
                analyticEvent = "report_updated";
            }

            // Analytic report.
            mFirebaseAnalytics.logEvent(analyticEvent, analiticBundle);

            // Updates the reports counter.
            UsersHelper.updateReportsCounter(mDatabase, mUserId, latitude, longitude, mReportId);

            finish();
        }
    }

    /**
     * Use to read the extras bundle and assign values to the class variables.
     */
    private void loadFieldsFromIntent() {
        // Gets bundle from intent with data passed through different activities.
        Bundle bundle = this.getIntent().getExtras();
        if (bundle != null)
        {
            // Extracts latitude and longitude set back from popup.
            latitude = bundle.getDouble("latitude");
            longitude = bundle.getDouble("longitude");
            mUserId = bundle.getString("user_id");
            mWoeid = bundle.getString("woeid");
            mReportId = bundle.getString("report_id");
        }
        else {
            // Finishes the activity and release resources.
            finish();
        }
    }

    /**
     * The initialization of the different controls for the layout.
     */
    private void initializeControls() {
        final SeekBar sbTemperature = (SeekBar) findViewById(R.id.sbTemperature);
        final SeekBar sbHumidity = (SeekBar) findViewById(R.id.sbHumidity);
        final SeekBar sbPressure = (SeekBar) findViewById(R.id.sbPressure);
        final SeekBar sbUvIndex = (SeekBar) findViewById(R.id.sbUvIndex);
        final SeekBar sbWindDirection = (SeekBar) findViewById(R.id.sbWindDirection);
        final SeekBar sbWindSpeed = (SeekBar) findViewById(R.id.sbWindSpeed);
        final SeekBar sbVisibility = (SeekBar) findViewById(R.id.sbVisibility);

        final TextView tvTemperature = (TextView) findViewById(R.id.tvTemperature);
        final TextView tvHumidity = (TextView) findViewById(R.id.tvHumidity);
        final TextView tvPressure = (TextView) findViewById(R.id.tvPressure);
        final TextView tvUvIndex = (TextView) findViewById(R.id.tvUvIndex);
        final TextView tvWindDirection = (TextView) findViewById(R.id.tvWindDirection);
        final TextView tvWindSpeed = (TextView) findViewById(R.id.tvWindSpeed);
        final TextView tvVisibility = (TextView) findViewById(R.id.tvVisibility);

        sbTemperature.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                double temp = i;
                // Undoes the offset applied in displayWeatherInformation. For example, progress
                // 850 minus 600 gives 250, which is shown as 25.0 with the -60 Celsius minimum.
                temp = temp-(Math.abs(temperatureCorrector)*10);
                tvTemperature.setText(String.valueOf((float)temp/10)
                        + " " + temperatureUnit);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // Not used.
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // The field is written only when the user releases the slider. Programmatic
                // setProgress calls update the label through onProgressChanged but never this
                // field, so loaders set the fields themselves before calling
                // displayWeatherInformation.
                double progressCorrected = sbTemperature.getProgress()-(Math.abs(temperatureCorrector)*10);
                temperature = progressCorrected/10;
            }
        });

        sbHumidity.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                tvHumidity.setText(String.valueOf(i) + " %");
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // Not used.
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                humidity = sbHumidity.getProgress();
            }
        });

        sbPressure.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                tvPressure.setText(String.valueOf((float) i / 10) + " " + pressureUnit);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // Not used.
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                pressure = (double)sbPressure.getProgress()/10;
            }
        });

        sbUvIndex.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                String uvLevel = Weather.uvIndexStringFromIndex(i, getApplicationContext());
                tvUvIndex.setText(String.valueOf(i) + " - ("+uvLevel+")");
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // Not used.
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                uvIndex = sbUvIndex.getProgress();
            }
        });

        sbWindDirection.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                String windDegrees = String.valueOf(Weather.DIRECTION_ANGLES[i]);
                String direction = Weather.getDirectionAbbreviationFromAngleIndex(i, getApplicationContext());
                String directionName = Weather.getDirectionNameFromAngleIndex(i, getApplicationContext());
                tvWindDirection.setText(windDegrees + "° - " + direction + " " + directionName);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // Not used.
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                windDirection = Weather.DIRECTION_ANGLES[sbWindDirection.getProgress()];
            }
        });

        sbWindSpeed.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                tvWindSpeed.setText(String.valueOf(i) + " " + windUnit);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // Not used.
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                windSpeed = sbWindSpeed.getProgress();
            }
        });

        sbVisibility.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                tvVisibility.setText(String.valueOf(i) + " " + visibilityUnit);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // Not used.
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                visibility = sbVisibility.getProgress();
            }
        });
    }

    /**
     * Calls an intent to inform that the base activity has created a report.
     * The reference to the current report is embedded into the activity.
     * @param report_id A string contains the hash code to retrieve the report set from Firebase.
     */
    private void reportCreatedIntent(String report_id){
        // Creates an intent to inform the base activity and the map fragment about the added item.
        Intent created = new Intent("com.pririlia.wazeweather.INTENT_REPORT_CREATED");
        // Saves the hash code of the created report in the intent.
        created.putExtra("report_id", report_id);
        // Effectively calls the intent for other activities to catch.
        sendBroadcast(created);
    }

    /**
     * Calls an intent to inform that the base activity has update a report.
     * The reference to the current report is embedded into the activity.
     * @param report_id A string contains the hash code to retrieve the report set from Firebase.
     */
    private void reportUpdatedIntent(String report_id){
        // Creates an intent to inform the base activity and the map fragment about the added item.
        Intent updated = new Intent("com.pririlia.wazeweather.INTENT_REPORT_UPDATED ");
        // Saves the hash code of the updated report in the intent.
        updated.putExtra("report_id", report_id);
        // Effectively calls the intent for other activities to catch.
        sendBroadcast(updated);
    }

    /**
     * Loads values from settings stored as preferences.
     * Eg. units and more.
     */
    private void loadValuesFromSettings() {
        // Creates a structure (instance) of the kind of object used in Firebase Database.
        units = new Units();

        // Retrieves preference values.
        int temperatureIndex = Integer.valueOf(preferences.getString("temperature_unit", "0"));
        int windIndex = Integer.valueOf(preferences.getString("wind_unit", "1"));
        int pressureIndex = Integer.valueOf(preferences.getString("pressure_unit", "6"));
        int precipitationIndex = Integer.valueOf(preferences.getString("pricipitation_unit", "0"));
        int visilityIndex = Integer.valueOf(preferences.getString("visibility_unit", "1"));

        // Makes an array out of string descriptions for units and get the specific values from the index in the current preferences.
        temperatureUnit = getResources().getStringArray(R.array.temperatureUnitsArray)[temperatureIndex];
        windUnit = getResources().getStringArray(R.array.windUnitsArray)[windIndex];
        pressureUnit = getResources().getStringArray(R.array.pressureUnitsArray)[pressureIndex];
        precipitationUnit = getResources().getStringArray(R.array.precipitationUnitsArray)[precipitationIndex];
        visibilityUnit = getResources().getStringArray(R.array.visibilityUnitsArray)[visilityIndex];

        // Fills object with each of the preference values for each unit.
        units.setTemperatureUnit(temperatureUnit);
        units.setTemperatureValue(temperatureIndex);

        units.setPrecipitationUnit(precipitationUnit);
        units.setPrecipitationValue(precipitationIndex);

        units.setPressureUnit(pressureUnit);
        units.setPressureValue(pressureIndex);

        units.setVisibilityUnit(visibilityUnit);
        units.setVisibilityValue(visilityIndex);

        units.setWindUnit(windUnit);
        units.setWindValue(windIndex);
    }

    /**
     * Determine if the default weather status will depend on the time of day.
     */
    private void setDefaultWeatherStatus(){
        final Spinner spinner = (Spinner) findViewById(R.id.spWeatherStatus);
        // Cretaes an object based on the current time.
        Calendar calendar = Calendar.getInstance();
        // Gets the current hour of the day.
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        // If the hour is 06:00am or later up to 06:00pm is considered as a day hour (depending on the time of the year it will represent daylight for 11 up to 12 hours).
        if (hour >= 6 && hour <= 18) {
            // Day.
            defaultWeatherStatus = WEATHER_STATUS_FAIR_DAY;
        } else {
            // Night.
            defaultWeatherStatus = WEATHER_STATUS_FAIR_NIGHT;
        }

        // Once the proper default mode is set it will set the selected position of the spinner.
        spinner.setSelection(WeatherStatus.getIndexFromValue(defaultWeatherStatus));
    }

    /**
     * This creates an awaiting broadcast for receiving intent calls from other activities.
     * The created receiver is not a separated class that extends broadcast, we created to be attached as part of the parent activity's class.
     */
    private void createOwnBroadcastReceiver(){
        // The receiver finishes this activity on any create or update broadcast that carries a
        // non-empty report id. That includes the broadcasts this activity sends itself when it
        // saves directly.
        awaitingForRequest = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Catch an incoming intent with the known name and executes those actions.
                if ((intent.getAction().equals("com.pririlia.wazeweather.INTENT_REPORT_CREATED")) || (intent.getAction().equals("com.pririlia.wazeweather.INTENT_REPORT_UPDATED "))) {
                    // Validates the received message from the intent.
                    String report_id = intent.getStringExtra("report_id");
                    if (!report_id.isEmpty()) {
                        // Executed when confirmation of saved value is received.
                        ReportCreateActivity.this.finish();
                    } else {
                        // There was an error retrieving the created report.
                        DialogHelper.showDialog(ReportCreateActivity.this, "Error",
                                "Razón: error al obtener el reporte creado.", false);
                    }
                }
            }
        };

        // Configures the intent filter for the broadcast receiver to catch this intent calls.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.pririlia.wazeweather.INTENT_REPORT_CREATED");
        intentFilter.addAction("com.pririlia.wazeweather.INTENT_REPORT_UPDATED ");
        // Registered unconditionally in onCreate and paired with the unregisterReceiver call in
        // onDestroy.
        registerReceiver(awaitingForRequest, intentFilter);
    }

    /**
     * Executes the different services to get the weather information.
     */
    private void retrieveWeatherInfo() {
        dialog = new ProgressDialog(this);
        initializeProgressDialog();

        if (mReportId == null) {
            // Retrieves weather information through call through YQL service.
            retrieveWeatherInfoFromWoeid();
        }
        else
        {
            // Loads weather information from the parent report stored in Firebase.
            retrieveWeatherInfoFromLastReport();
        }
    }

    /**
     * Retrieves the information from a report stored on Firebase Database.
     */
    private void retrieveWeatherInfoFromLastReport(){
        // Retrieves report from Firebase Database.
        mDatabase.child("reports").child(mReportId).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if (dataSnapshot.exists()) {
                    // Uses default method to build the object.
                    weatherReport = Weather.reportFromDataSnapshot(dataSnapshot, getApplicationContext());

                    // Retrieves corresponding values for filling the control fields on the form.
                    temperature = weatherReport.getConvertedTemperature();
                    humidity = weatherReport.getHumidity();
                    pressure = weatherReport.getConvertedPressure();
                    uvIndex = weatherReport.getUvIndex();
                    windDirection = weatherReport.getWindDirection();
                    windSpeed = (int) weatherReport.getConvertedWindSpeed();
                    visibility = weatherReport.getConvertedVisibility();
                    weatherStatus = weatherReport.getWeatherCode();

                    // Last report's title and description.
                    title = weatherReport.getTitle();
                    description = weatherReport.getBody();

                    // Displays information from this last report as the initial report information.
                    displayWeatherInformation(weatherReport);

                    // Displays toast message.
                    Toast.makeText(getApplicationContext(), getString(R.string.weather_updated_to_current), Toast.LENGTH_LONG).show();
                }
                else
                {
                    // In case the report is not found, falls back to the weather information from the WOEID.
                    mReportId = null;
                    if (mWoeid != null){
                        retrieveWeatherInfoFromWoeid();
                    }
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                Toast.makeText(getApplicationContext(), "Read failed: " + databaseError.getMessage(), Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Retrieves the weather information using WOEID hash retrieved from base activity.
     */
    private void retrieveWeatherInfoFromWoeid () {
        // The YQL service requires an WOEID, if there is none available then it cancel to retrieve weather information.
        if (mWoeid == null) {
            return;
        }

        // Obtains the last time stamp of retrieved weather information.
        long timeStampWeatherRequested = preferences.getLong("weather_requested_at_" + mWoeid, 0);

        // Test validates if a current valid request have been made and if the difference in time is minor than expiration of cache time in milliseconds.
        if ((timeStampWeatherRequested == 0) || (UtilsHelper.currentTimeStamp() - timeStampWeatherRequested >= MainActivity.CONFIG_CACHE_EXPIRATION)) {
            // If cache expires then calls for remote resources.
            // This encapsulates the base url to query YQL for Waze.
            String url = preferences.getString("yql_url", MainActivity.CONFIG_YQL_URL) + "?q=select%20*%20from%20weather.forecast%20where%20woeid%20in%20(%22"+ mWoeid +"%22)%20%20and%20u%3D%22c%22&format=json&env=store%3A%2F%2Fdatatables.org%2Falltableswithkeys&callback=";
            // Initiates the call passing the necessary interface actions.
            MyCallbackInterface callback = new MyCallbackInterface() {

                @Override
                public void callbackCall(JSONObject result) {
                    // Updates user's timeStamp of retrieved weather information.
                    preferences.edit().putString("json_weather_info_" + mWoeid, result.toString()).commit();
                    // The timestamp is saved before the JSON is parsed. A response that fails to
                    // parse therefore stays cached and is re-read from preferences until the cache
                    // expires.
                    preferences.edit().putLong("weather_requested_at_" + mWoeid, UtilsHelper.currentTimeStamp()).commit();

                    // Retrieves the information from the JSON object into the fields.
                    WeatherReport report = retrieveWeatherInfoFromJson(result.toString());
                    if (report != null) {
                        displayWeatherInformation(report);

                        // Displays toast message.
                        Toast.makeText(getApplicationContext(), getString(R.string.weather_updated_to_current), Toast.LENGTH_LONG).show();
                    }
                }
            };

            // Fires the task calling a retriever, passing the necessary interface actions and context.
            UrlContentRetriever retriever = new UrlContentRetriever(callback, this, true);
            retriever.execute(url);
        }
        else {
            // Reads locally stored resources.
            String jsonStringWeatherInfo = preferences.getString("json_weather_info_" + mWoeid, "{}");
            WeatherReport report = retrieveWeatherInfoFromJson(jsonStringWeatherInfo);
            if (report != null) {
                displayWeatherInformation(report);

                // Displays toast message.
                Toast.makeText(getApplicationContext(), getString(R.string.weather_updated_to_current), Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Decodes values from JSON string and displays it to the control components of the form.
     * @param weather_info JSON containing the information of the weather from Yahoo.
     */
    private WeatherReport retrieveWeatherInfoFromJson (String weather_info){
        // Encapsulates weather information from JSON string.
        JSONObject weatherJSON = null;
        JSONObject wind;
        JSONObject atm;
        JSONObject condition;

        // In case no parameters are sent, this verification avoid strange errors.
        if (weather_info == null){
            return null;
        }

        try{
            weatherJSON = new JSONObject(weather_info);

            // Weather information is format as:
            // Query  -> Results -> Channel -> Atmosphere
            //                              -> Item -> Condition   and   -> Forecast -> [0...9]

            // Reaches better description building objects from each node.
            JSONObject query = weatherJSON.getJSONObject("query");
            JSONObject results = query.getJSONObject("results");
            JSONObject channel = results.getJSONObject("channel");
            wind = channel.getJSONObject("wind");
            atm = channel.getJSONObject("atmosphere");
            JSONObject item = channel.getJSONObject("item");
            condition = item.getJSONObject("condition");

            // Creates object to handle conversions.
            WeatherReport weatherReport = new WeatherReport(getApplicationContext());
            weatherReport.setTemperature(condition.getDouble("temp"));
            // Converts millibars to inches of mercury.
            weatherReport.setPressure(atm.getDouble("pressure")/33.86389);
            weatherReport.setWindSpeed(wind.getDouble("speed"));
            weatherReport.setVisibility(atm.getDouble("visibility"));

            // Sets units for the weather report.
            Units rawUnits = new Units();
            rawUnits.setTemperatureValue(0);
            rawUnits.setPressureValue(6);
            rawUnits.setWindValue(1);
            rawUnits.setVisibilityValue(1);
            weatherReport.setUnits(rawUnits);

            // Obtains the conversion on the report.
            temperature = weatherReport.getConvertedTemperature();
            humidity = atm.getInt("humidity");
            pressure = weatherReport.getConvertedPressure();
            uvIndex = 0;
            windDirection = wind.getDouble("direction");
            windSpeed = (int) weatherReport.getConvertedWindSpeed();
            visibility = weatherReport.getConvertedVisibility();

            weatherStatus = condition.getString("code");
            // The title is replaced by the status description, while the description field keeps
            // its current text and the photo and voice note already attached stay.
            title = WeatherStatus.getStatusDescription(weatherStatus, getApplicationContext());
            description = ((EditText) findViewById(R.id.etDescription)).getText().toString();
            weatherReport.setPictureUrl(reportPhotoUrl);
            weatherReport.setAudioUrl(reportAudioUrl);

            return weatherReport;
        }
        catch (JSONException e) {
            e.printStackTrace();
            Toast.makeText(getApplicationContext(), getString(R.string.weather_update_error), Toast.LENGTH_SHORT).show();
            return null;
        }
    }

    private void displayWeatherInformation(WeatherReport weatherReport){
        this.weatherReport = weatherReport;
        SeekBar sbTemperature = (SeekBar) findViewById(R.id.sbTemperature);
        SeekBar sbHumidity = (SeekBar) findViewById(R.id.sbHumidity);
        SeekBar sbPressure = (SeekBar) findViewById(R.id.sbPressure);
        SeekBar sbUvIndex = (SeekBar) findViewById(R.id.sbUvIndex);
        SeekBar sbWindDirection = (SeekBar) findViewById(R.id.sbWindDirection);
        SeekBar sbWindSpeed = (SeekBar) findViewById(R.id.sbWindSpeed);
        SeekBar sbVisibility = (SeekBar) findViewById(R.id.sbVisibility);
        Spinner spinnerWeatherCodes = (Spinner) findViewById(R.id.spWeatherStatus);
        EditText etTitle = (EditText) findViewById(R.id.etTitle);
        EditText etDescription = (EditText) findViewById(R.id.etDescription);
        ImageView ivPhoto = (ImageView)findViewById(R.id.ivPhoto);

        // Sets maximums and minimums for each of the controls based on parameters configuration
        setMaximumsAndMinimums(weatherReport);

        // weatherStatus must hold a numeric code string here, since Integer.valueOf throws on null
        // or non-numeric text.
        spinnerWeatherCodes.setSelection(WeatherStatus.getIndexFromValue(Integer.valueOf(weatherStatus)));

        // The slider holds tenths of a unit shifted up by the size of the minimum. With the
        // Celsius bounds of -60 to 60 the corrector is -60, so 25.0 becomes (25 + 60) * 10 = 850,
        // and onProgressChanged turns 850 back into (850 - 600) / 10 = 25.0.
        sbTemperature.setProgress((int) ((temperature + Math.abs(temperatureCorrector)) * 10));
        sbHumidity.setProgress(humidity);
        // Pressure in tenths, matching the division by 10 in the pressure listeners.
        sbPressure.setProgress((int) ((pressure + Math.abs(pressureCorrector)) * 10));
        sbWindDirection.setProgress(Weather.getDirectionIndexFromValue(windDirection));
        // Wind speed and visibility are whole units with no scaling, so any fractional part is
        // dropped by the cast.
        sbWindSpeed.setProgress((int) (windSpeed + Math.abs(windSpeedCorrector)));
        sbVisibility.setProgress((int) (visibility + Math.abs(visibilityCorrector)));
        sbUvIndex.setProgress(weatherReport.getUvIndex());

        if (MainActivity.configReportPhotoAttach) {
            // Loads the image to the view.
            if ((weatherReport.getPictureUrl() != null) && (!weatherReport.getPictureUrl().isEmpty())) {
                Picasso.with(getApplicationContext())
                        .load(weatherReport.getPictureUrl())
                        .transform(new RoundedCornersTransformation(50, 4))
                        .placeholder(R.drawable.progress_animation)
                        .error(R.drawable.img_not_found)
                        .into(ivPhoto);
                ivRemovePic.setVisibility(View.VISIBLE);
                layoutTakePic.setVisibility(View.GONE);
            }
            else if ((weatherReport.getPictureUrl() == null) || (weatherReport.getPictureUrl().isEmpty())) {
                ivRemovePic.setVisibility(View.GONE);
                layoutTakePic.setVisibility(View.VISIBLE);
            }
        }

        if (MainActivity.configReportAudioAttach) {
            if ((weatherReport.getAudioUrl() != null) && (!weatherReport.getAudioUrl().isEmpty())) {
                ibtAudioRemove.setVisibility(View.VISIBLE);
                ibtRecord.setVisibility(View.GONE);
                initializePLayerControls(weatherReport.getAudioUrl());
            }
            else if ((weatherReport.getAudioUrl() == null) || (weatherReport.getAudioUrl().isEmpty())) {
                ibtAudioRemove.setVisibility(View.GONE);
                ibtRecord.setVisibility(View.VISIBLE);
                initializePLayerControls("");
            }
        }

        etTitle.setText(title);
        etDescription.setText(description);

        // The display state now comes from the stored URLs, so any photo URI from an earlier
        // capture is dropped.
        reportPhotoUri = null;
        reportPhotoUrl = weatherReport.getPictureUrl();
        reportAudioUrl = weatherReport.getAudioUrl();

        // This is the only place the loading dialog from retrieveWeatherInfo is dismissed. If no
        // report is ever displayed it stays up until the user cancels it, and cancelling finishes
        // the activity.
        if (dialog.isShowing()) dialog.dismiss();
    }

    /**
     * Adjusts the maximums and minimums based on units.
     * @param weatherReport Contains the original values gotten from the server.
     */
    private void setMaximumsAndMinimums(WeatherReport weatherReport){
        // Initializes controls references.
        SeekBar sbTemperature = (SeekBar) findViewById(R.id.sbTemperature);
        SeekBar sbPressure = (SeekBar) findViewById(R.id.sbPressure);
        SeekBar sbWindSpeed = (SeekBar) findViewById(R.id.sbWindSpeed);
        SeekBar sbVisibility = (SeekBar) findViewById(R.id.sbVisibility);

        // Determines current units from preferences.
        int temperatureUnitIndex = Integer.valueOf(preferences.getString("temperature_unit", "0"));
        int windUnitIndex = Integer.valueOf(preferences.getString("wind_unit", "1"));
        int pressureUnitIndex = Integer.valueOf(preferences.getString("pressure_unit", "6"));
        int visibilityUnitIndex = Integer.valueOf(preferences.getString("visibility_unit", "1"));

        Double temperatureMaximum = 60.0;
        Double temperatureMinimum = -60.0;

        if (temperatureUnitIndex != 0) {
            temperatureMaximum = ReportConversor.convertTemperature(temperatureMaximum, 0, 1);
            temperatureMinimum = ReportConversor.convertTemperature(temperatureMinimum, 0, 1);
        }
        // The cast applies to the summed range before the multiplication, so a fractional range is
        // truncated first and then scaled. With Celsius this gives (60 + 60) * 10 = 1200 steps of
        // 0.1 degree.
        sbTemperature.setMax((int) (Math.abs(temperatureMaximum) + Math.abs(temperatureMinimum))*10);
        // This midpoint is only a placeholder; displayWeatherInformation sets the real progress
        // right after.
        sbTemperature.setProgress((int) ((Math.abs(temperatureMaximum) + Math.abs(temperatureMinimum))*10/2));
        // Sets the correction should be applied along with the unit conversion.
        temperatureCorrector = temperatureMinimum;

        Double pressureMaximum = 1080.0;
        // Bounds are stated for the default pressure index 6 and converted only when the
        // preference differs. The wind speed and visibility bounds below follow the same rule with
        // default index 1.
        if (pressureUnitIndex != 6) {
            pressureMaximum = ReportConversor.convertPressure(pressureMaximum, weatherReport.getUnits().getPressureValue(), pressureUnitIndex);
        }
        // Pressure is kept in tenths with no offset, because pressureCorrector is never reassigned
        // in this class. With the default unit, 1080.0 gives a maximum of 10800, and 1013.2 is
        // stored as progress 10132.
        sbPressure.setMax((int) (Math.abs(pressureMaximum))*10);

        Double windSpeedMaximum = 500.0;
        if (windUnitIndex != 1) {
            windSpeedMaximum = ReportConversor.convertWindSpeed(windSpeedMaximum, weatherReport.getUnits().getWindValue(), windUnitIndex);
        }
        sbWindSpeed.setMax((int) (Math.abs(windSpeedMaximum)));

        Double visibilityMaximum = 30.0;
        if (visibilityUnitIndex != 1) {
            visibilityMaximum = ReportConversor.convertVisibility(visibilityMaximum, weatherReport.getUnits().getVisibilityValue(), visibilityUnitIndex);
        }
        sbVisibility.setMax((int) (double) visibilityMaximum);
    }

    // Used for taking picture and uploading to Firebase.
    int REQUEST_IMAGE_CAPTURE = 1;

    /**
     * Initializes the photo taking controls and assigns the event for handling the action.
     */
    private void initializePhotoControls() {
        // Initializes the components of the photo taking function.
        ivTakePic = (ImageView)findViewById(R.id.ivTakePic);
        layoutTakePic = (RelativeLayout)findViewById(R.id.layoutTakePic);

        // Add the event for taking the picture.
        ivTakePic.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Hidden while the camera is open; onActivityResult shows it again on cancel or
                // upload failure.
                layoutTakePic.setVisibility(View.GONE);
                // Calls for taking an image.
                Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                startActivityForResult(intent, REQUEST_IMAGE_CAPTURE);
            }
        });
        // Initializes the component and assigns the onclick event for remove the image.
        ivRemovePic = (ImageView)findViewById(R.id.ivRemovePic);
        ivRemovePic.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                deleteFirebasePhoto(reportPhotoUrl);
            }
        });
    }

    /**
     * Defines the method to initializes the audio recording controls and assigns the event for handling actions.
     */
    private void initializeRecordControls() {
        tvRecordTime = (TextView)findViewById(R.id.tvRecordTime);
        ibtRecord = (ImageButton)findViewById(R.id.ibtRecord);
        ibtAudioUpload = (ImageButton)findViewById(R.id.ibtAudioUpload);
        ibtAudioRemove = (ImageButton)findViewById(R.id.ibtAudioRemove);
        pbRecordProgress = (ProgressBar)findViewById(R.id.pbRecordProgress);

        ibtRecord = (ImageButton)findViewById(R.id.ibtRecord);
        ibtRecord.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The tag is "1" while recording and "0" or null when idle, so each click toggles
                // between start and stop.
                if ((ibtRecord.getTag() != null) && (!ibtRecord.getTag().equals("0"))) {
                    // Recording is active, stops it.
                    stopRecording();
                }
                else {
                    // Starts audio recording.
                    startRecording();
                }
            }
        });

        // Assigns the onclick event for uploading the audio.
        ibtAudioUpload.setOnClickListener(new View.OnClickListener() {
           @Override
           public void onClick(View view) {
               uploadAudio();
           }
        });

        // Assigns the onclick event for removing the audio.
        ibtAudioRemove.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                deleteFirebaseAudio(reportAudioUrl);
            }
        });
    }

    /**
     * Initializes the different controls for the media player.
     * @param mediaUrl URL of the media available in the server.
     */
    private void initializePLayerControls(String mediaUrl) {
        LinearLayout layoutMediaPlayer = (LinearLayout)findViewById(R.id.layoutMediaPlayer);

        // Initializes the new fragment.
        fragmentMediaPlayer = MediaPlayerFragment.newInstance(mediaUrl);

        // A fragment is created either way, but it is only added to the container when there is a
        // URL to play.
        if ((mediaUrl == null) || (mediaUrl.isEmpty())){
            layoutMediaPlayer.setVisibility(View.GONE);
        }
        else {
            // Loads fragment into component.
            FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
            fragmentTransaction.replace(R.id.mediaPlayerFragmentContainer, fragmentMediaPlayer);
            fragmentTransaction.commit();

            layoutMediaPlayer.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Executes the delete method on a reference to the storage of Firebase.
     */
    private void deleteFirebasePhoto(String photoUrl){
        final ImageView ivPhoto = (ImageView)findViewById(R.id.ivPhoto);
        ivRemovePic.setVisibility(View.GONE);

        // Gets a reference to the path of the file.
        StorageReference deleteReference  = storage.getReferenceFromUrl(photoUrl);
        // Define the methods to execute for deleting the image from Firebase.
        deleteReference.delete().addOnSuccessListener(new OnSuccessListener() {
            @Override
            public void onSuccess(Object o) {
                reportPhotoUri = null;
                reportPhotoUrl = null;
                weatherReport.setPictureUrl(null);

                ivPhoto.setImageBitmap(null);
                layoutTakePic.setVisibility(View.VISIBLE);

                if (mReportId != null) ReportsHelper.setPhotoUrl(mDatabase, mReportId, "");

                Toast.makeText(getApplicationContext(), getString(R.string.photo_delete_success), Toast.LENGTH_SHORT).show();
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception exception) {
                // The class name is compared exactly, so only a plain StorageException takes this
                // path; any other exception type, including a subclass, falls to the error branch.
                // A storage error is treated as the file being already gone, so the database link
                // is cleared anyway.
                if (exception.getClass().getName().equals("com.google.firebase.storage.StorageException")){
                    reportPhotoUri = null;
                    reportPhotoUrl = null;
                    weatherReport.setPictureUrl(null);

                    // The file doesn't exist, this is valid to be deleted from the database.
                    if (mReportId != null) ReportsHelper.setPhotoUrl(mDatabase, mReportId, "");
                    ivPhoto.setImageBitmap(null);
                    layoutTakePic.setVisibility(View.VISIBLE);
                    ivRemovePic.setVisibility(View.GONE);

                    Toast.makeText(getApplicationContext(), getString(R.string.photo_delete_success), Toast.LENGTH_SHORT).show();
                }
                else {
                    ivRemovePic.setVisibility(View.VISIBLE);
                    Toast.makeText(getApplicationContext(), getString(R.string.photo_delete_error), Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Executes the delete method on a reference to the storage of Firebase.
     */
    private void deleteFirebaseAudio(String audioUrl){
        final ImageView ivPhoto = (ImageView)findViewById(R.id.ivPhoto);
        ibtAudioRemove.setVisibility(View.GONE);

        // Gets a reference to the path of the file.
        StorageReference deleteReference  = storage.getReferenceFromUrl(audioUrl);
        final LinearLayout layoutMediaPlayer = (LinearLayout)findViewById(R.id.layoutMediaPlayer);
        // Define the methods to execute for deleting the audio from Firebase.
        deleteReference.delete().addOnSuccessListener(new OnSuccessListener() {
            @Override
            public void onSuccess(Object o) {
                layoutMediaPlayer.setVisibility(View.GONE);
                ibtRecord.setVisibility(View.VISIBLE);
                reportAudioUrl = null;
                weatherReport.setAudioUrl(null);

                if (mReportId != null) ReportsHelper.setAudioUrl(mDatabase, mReportId, "");

                Toast.makeText(getApplicationContext(), getString(R.string.audio_delete_success), Toast.LENGTH_SHORT).show();
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception exception) {
                // Same exact class-name test as for photos: a StorageException clears the stored
                // audio link as if the file were already deleted.
                if (exception.getClass().getName().equals("com.google.firebase.storage.StorageException")){
                    reportAudioUrl = null;
                    weatherReport.setAudioUrl(null);

                    // The file doesn't exist, this is valid to be deleted from the database.
                    if (mReportId != null) ReportsHelper.setAudioUrl(mDatabase, mReportId, "");
                    layoutMediaPlayer.setVisibility(View.GONE);
                    ibtRecord.setVisibility(View.VISIBLE);
                    Toast.makeText(getApplicationContext(), getString(R.string.audio_delete_success), Toast.LENGTH_SHORT).show();
                }
                else {
                    ibtAudioRemove.setVisibility(View.VISIBLE);
                    Toast.makeText(getApplicationContext(), getString(R.string.audio_delete_error), Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Determines if the photo/audio option will be displayed based on constants set on base activity.
     */
    private void displayOrHideElementsBasedOnConfig() {
        LinearLayout layoutPhoto = (LinearLayout)findViewById(R.id.layoutPhoto);
        LinearLayout layoutAudio = (LinearLayout)findViewById(R.id.layoutAudio);

        if (MainActivity.configReportPhotoAttach) {
            layoutPhoto.setVisibility(View.VISIBLE);
            initializePhotoControls();
        }
        else {
            layoutPhoto.setVisibility(View.GONE);
        }

        if (MainActivity.configReportAudioAttach) {
            layoutAudio.setVisibility(View.VISIBLE);
            initializeRecordControls();
        }
        else {
            layoutAudio.setVisibility(View.GONE);
        }
    }

    /**
     * Sets the initial conditions of the progress dialog to retrieve weather information, like message and icon.
     */
    private void initializeProgressDialog(){
        dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        dialog.setMessage(getString(R.string.message_retrieving_weather_information));
        dialog.setIndeterminate(true);
        dialog.setCanceledOnTouchOutside(false);
        // Cancelling the loading dialog finishes the activity rather than leaving a form without
        // weather values.
        dialog.setCancelable(true);
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                Toast.makeText(getApplicationContext(), "Cancelado!", Toast.LENGTH_SHORT).show();
                finish();
            }
        });
        // Displays the dialog.
        dialog.show();
    }
    
    /**
     * Created during activity construction on the main thread, so updateTimerThread runs on the UI
     * thread and may update views.
     */
    private Handler customHandler = new Handler();
    private long timeInMilliseconds = 0L;
    private long startHTime = 0L;

    private long timeSwapBuff = 0L;
    private long updatedTime = 0L;

    /**
     * One fixed path, so each new recording overwrites the previous local file. uploadAudio always
     * sends this file.
     */
    private String reportAudioFileName = Environment.getExternalStorageDirectory().getAbsolutePath() + "/WazeWeather/myaudio.3gp";

    /**
     * Method for the runnable to update the time in the UI context. It updates the time every 15 mS.
     */
    private Runnable updateTimerThread = new Runnable() {
        public void run() {
            // uptimeMillis is the time since boot excluding deep sleep. For example, 75500 ms gives
            // 75 s and is shown as 01:15.
            timeInMilliseconds = SystemClock.uptimeMillis() - startHTime;
            updatedTime = timeSwapBuff + timeInMilliseconds;
            int secs = (int)(updatedTime / 1000);
            int mins = secs / 60;
            secs = secs % 60;
            tvRecordTime.setText(String.format("%02d", mins) + ":" + String.format("%02d", secs));
            // Progress is in milliseconds of recorded time.
            pbRecordProgress.setProgress((int)updatedTime);
            // Re-posts itself every 15 ms until stopRecording removes the callback.
            customHandler.postDelayed(this, 15);
        }
    };


    /**
     * Starts the audio recording.
     */
    private void startRecording() {

        // Playback is stopped first so the player and the recorder are not using audio at the same
        // time.
        if ((fragmentMediaPlayer != null) && fragmentMediaPlayer.isPlaying()) {
            // In case the MPlayer is currently running then we must stop it.
            fragmentMediaPlayer.playerStopAction();
        }

        ibtRecord.setImageResource(R.drawable.ic_stop);
        ibtRecord.setTag("1");

        File recordingFile = new File(reportAudioFileName);
        recordingFile.getParentFile().mkdirs();

        // Initializes the timer and the audio recording. Each recording replaces the last, so its
        // time starts from zero.
        startHTime = SystemClock.uptimeMillis();
        timeSwapBuff = 0L;
        customHandler.postDelayed(updateTimerThread, 15);

        // Any previous recorder is released first so the microphone is not held twice.
        if (recorder != null) {
            recorder.release();
        }

        recorder = new MediaRecorder();
        // MediaRecorder requires this order: source, then output format, then encoder and output
        // file, then prepare and start.
        recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
        recorder.setOutputFile(recordingFile.getAbsolutePath());
        // 300000 ms is five minutes; reaching it triggers the info listener below, which stops the
        // recording.
        recorder.setMaxDuration(300000);  // Expressed in milliseconds.
        recorder.setOnInfoListener(new MediaRecorder.OnInfoListener() {
            @Override
            public void onInfo(MediaRecorder mediaRecorder, int what, int extra) {
                if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED) {
                    Toast.makeText(getApplicationContext(), "Máximo tiempo de grabación alcanzado", Toast.LENGTH_SHORT).show();
                    stopRecording();
                }
            }
        });
        try {
            recorder.prepare();
            recorder.start();
        } catch (IOException e) {
            // Never started, so it is released rather than stopped.
            recorder.release();
            recorder = null;
            stopRecording();
            Log.e("waze-weather", "io problems while preparing [" + recordingFile.getAbsolutePath() + "]: " + e.getMessage());
        }
    }

    /**
     * Stops the recording of the audio.
     */
    private void stopRecording() {

        ibtRecord.setImageResource(R.drawable.ic_microphone);
        ibtRecord.setTag("0");

        // Stops the timer.
        timeSwapBuff += timeInMilliseconds;
        customHandler.removeCallbacks(updateTimerThread);
        if (recorder != null) {
            recorder.stop();
            recorder.release();
            recorder = null;
        }

        // Displays the button to upload audio.
        ibtAudioUpload.setVisibility(View.VISIBLE);

        // Calls for dialog for confirmation to upload audio.
        uploadAudioDialog();

        // Calls the player controls.
        initializePLayerControls(reportAudioFileName);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The recorder is released whenever the activity pauses, leaving the microphone free.
        if (recorder != null) {
            recorder.release();
            recorder = null;
        }
    }

    /**
     * Creates and shows the confirmation dialog for uploading the recorded audio.
     */
    private void uploadAudioDialog() {

        // This local dialog shadows the field of the same name. The loading dialog held in the
        // field is not touched here.
        AlertDialog dialog = new AlertDialog.Builder(this).setTitle(R.string.upload_audio_title)
                .setMessage(R.string.media_request_delete_message)
                .setIcon(R.drawable.ic_microphone)
                .setPositiveButton(R.string.accept_button, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        uploadAudio();
                    }
                })
                .setNegativeButton(R.string.cancel_button, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                    }
                })
                .create();
        // Explicitly calls for showing the dialog.
        dialog.show();
    }

    private void uploadAudio() {

        // Creates a new reference to upload the audio to firebase based on current session user id.
        // Creates the path of the file for uploading.
        uploadAudioTask = storageRef.child("report_resources/" + mUserId + "/report_audio_" + UtilsHelper.currentTimeStampString()).putFile(Uri.fromFile(new File(reportAudioFileName)));

        // Creates a new progress bar dialog to display progress of uploading process.
        final ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setMax(100);
        progressDialog.setTitle(R.string.uploading_audio_title);
        progressDialog.setMessage(getString(R.string.message_uploading_audio));
        progressDialog.setIcon(R.drawable.ic_microphone);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();

        // Defines the actions for upload task.
        uploadAudioTask.addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception exception) {
                Toast.makeText(getApplicationContext(), getString(R.string.audio_upload_error), Toast.LENGTH_SHORT).show();
                ibtRecord.setVisibility(View.VISIBLE);
                ibtAudioRemove.setVisibility(View.GONE);
                ibtAudioUpload.setVisibility(View.VISIBLE);
                progressDialog.dismiss();
            }
        }).addOnSuccessListener(new OnSuccessListener<UploadTask.TaskSnapshot>() {
            @Override
            public void onSuccess(UploadTask.TaskSnapshot taskSnapshot) {
                reportAudioUrl = taskSnapshot.getDownloadUrl().toString();
                ibtRecord.setVisibility(View.GONE);
                ibtAudioRemove.setVisibility(View.VISIBLE);
                ibtAudioUpload.setVisibility(View.GONE);
                Toast.makeText(getApplicationContext(), getString(R.string.audio_uploaded), Toast.LENGTH_SHORT).show();
                progressDialog.dismiss();
            }
        }).addOnProgressListener(new OnProgressListener<UploadTask.TaskSnapshot>() {
            @Override
            public void onProgress(UploadTask.TaskSnapshot taskSnapshot) {
                // Percentage of bytes sent, for example 512 of 2048 gives 25.
                double progress = (100.0 * taskSnapshot.getBytesTransferred()) / taskSnapshot.getTotalByteCount();
                progressDialog.setProgress((int)progress);
            }
        });
    }
}
