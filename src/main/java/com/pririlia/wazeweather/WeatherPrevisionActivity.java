/*
 * Shows current conditions and a day-by-day forecast for a location given by a woeid in the intent
 * extras. It also lets the user share a capture of the conditions panel or go on to create a
 * report. After onCreate reads the extras, retrieveWeatherInfoFromWoeid either reuses a JSON
 * response cached in the default SharedPreferences under keys suffixed with the woeid, or fetches
 * a fresh one through UrlContentRetriever and caches it with a timestamp. Both paths end in
 * processJsonData. That method walks the query/results/channel tree and fills each view, or writes
 * "--" when a section is missing. It converts numbers through one WeatherReport with fixed target
 * units, then binds the forecast rows to a ListView sized to hold every row.
 */
package com.pririlia.wazeweather;

import adapters.ForecastsAdapter;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import helpers.UtilsHelper;
import helpers.WeatherStatus;

import java.util.ArrayList;
import java.util.HashMap;

import models.Units;
import models.WeatherReport;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WeatherPrevisionActivity extends AppCompatActivity {
    /**
     * Both start at 0.0: the initializer applies only to longitude, and latitude takes the field
     * default. Both are overwritten from the extras when extras exist.
     */
    private double latitude, longitude = 0;
    private String mUserId, mWoeid, mReportId;
    SharedPreferences preferences;
    ListView list;
    ForecastsAdapter adapter;
    /**
     * Forecast rows handed to ForecastsAdapter; processJsonData clears the list first, so a
     * repeated call does not append rows twice.
     */
    ArrayList<HashMap<String,String>> aForecasts = new ArrayList<HashMap<String, String>>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_weather_prevision);
        //Toolbar
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setTitle(R.string.title_activity_weather_prevision);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        // This must be assigned before loadFieldsFromIntent, because that call goes on to read the
        // cache from these preferences.
        preferences = PreferenceManager.getDefaultSharedPreferences(this);

        loadFieldsFromIntent();
        initializeFab();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.weather_prevision, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.action_share_content:
                actionShareContent();
                return true;
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    private void initializeFab(){
        FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // All five values received in the extras are passed on, and finish drops this
                // screen from the back stack, so Back from the report screen does not return here.
                Intent intentLocAct = new Intent(getBaseContext(),
                        ReportCreateActivity.class);
                intentLocAct.putExtra("latitude", latitude);
                intentLocAct.putExtra("longitude", longitude);
                intentLocAct.putExtra("user_id", mUserId);
                intentLocAct.putExtra("woeid", mWoeid);
                intentLocAct.putExtra("report_id", mReportId);
                startActivity(intentLocAct);
                finish();
            }
        });
    }

    private void loadFieldsFromIntent(){
        Intent intent = getIntent();
        Bundle extras = intent.getExtras();

        if(extras !=null) {
            // getDouble returns 0.0 and getString returns null for a missing key, so a partial set
            // of extras still reaches the fetch.
            latitude = extras.getDouble("latitude");
            longitude = extras.getDouble("longitude");
            this.mUserId = extras.getString("user_id");
            this.mWoeid = extras.getString("woeid");
            this.mReportId = extras.getString("report_id");

            retrieveWeatherInfoFromWoeid();
        } else {
            // Without any extras the screen closes immediately and nothing is fetched.
            finish();
        }
    }

    /**
     * This method obtain the weather info provided by yahoo from woeid
     */
    private void retrieveWeatherInfoFromWoeid(){
        // Without a woeid no cache key or query can be built, so the views keep their layout
        // defaults.
        if( mWoeid == null )
            return;

        // 0 means never fetched, which forces a network request. Each woeid is cached apart.
        long weatherRequestedAt = preferences.getLong("weather_requested_at_" + mWoeid,0);

        //If cache isn't expired, I use this data to fill the screen, instead of calling the web service.
        if (weatherRequestedAt != 0 && UtilsHelper.currentTimeStamp() - weatherRequestedAt < MainActivity.CONFIG_CACHE_EXPIRATION) {
            // If the stored JSON is missing, the "{}" fallback has no "query" key, so
            // processJsonData hits a JSONException and returns without filling anything.
            String previusResult = preferences.getString("json_weather_info_" + mWoeid,"{}");
            processJsonData(previusResult);
            return;
        }

        MyCallbackInterface cb = new MyCallbackInterface() {
            @Override
            public void callbackCall(JSONObject result) {
                // The JSON is committed before its timestamp, so a timestamp is only ever stored
                // once its data is stored; if only the JSON was saved, the next visit simply
                // refetches.
                preferences.edit().putString("json_weather_info_" + mWoeid,result.toString()).commit();
                preferences.edit().putLong("weather_requested_at_" + mWoeid,UtilsHelper.currentTimeStamp()).commit();
                processJsonData(result.toString());
            }
        };

        // The base URL can be overridden by the "yql_url" preference. The woeid is spliced into
        // the quoted query, and u="c" with format=json requests Celsius values as JSON.
        String url = preferences.getString("yql_url", MainActivity.CONFIG_YQL_URL) + "?q=select%20*%20from%20weather.forecast%20where%20woeid%20in%20(%22" + mWoeid + "%22)%20%20and%20u%3D%22c%22&format=json&env=store%3A%2F%2Fdatatables.org%2Falltableswithkeys&callback=";
        // Passing true shows the progress dialog while the request runs.
        UrlContentRetriever urlRetriever = new UrlContentRetriever(cb,this,true);
        urlRetriever.execute(url);
    }

    private void processJsonData(String txtJson){
        WeatherReport report = new WeatherReport(getApplicationContext());

        //Setting default target units
        Units targetUnits = new Units();
        // The numeric codes are interpreted by Units and WeatherReport. This one report object is
        // reused for every conversion below, so these targets apply to every displayed value.
        targetUnits.setTemperatureValue(0);
        targetUnits.setPressureValue(6);
        targetUnits.setWindValue(1);
        targetUnits.setVisibilityValue(1);

        report.setUnits(targetUnits);

        Log.d("DATA",txtJson);
        aForecasts.clear();
        try {
            JSONObject resultsJSON = new JSONObject(txtJson);
            JSONObject queryJSON = resultsJSON.getJSONObject("query");
            JSONObject channelJSON = queryJSON.getJSONObject("results").getJSONObject("channel");

            JSONObject defaultUnits = new JSONObject("{temperature: '--', distance: '--', pressure: '--'}");
            if( channelJSON.has("units") )
                defaultUnits = channelJSON.getJSONObject("units");

            ImageView ivWeatherCode = (ImageView) findViewById(R.id.ivWeatherCode);
            TextView tvTemperature = (TextView) findViewById(R.id.tvTemperature);
            TextView tvDescription = (TextView) findViewById(R.id.tvDescription);
            TextView tvDate = (TextView) findViewById(R.id.tvDate);
            TextView tvLocation = (TextView) findViewById(R.id.tvLocation);

            // getJSONObject("item") throws when "item" is absent, which sends the whole method to
            // the catch before any view is touched.
            if( channelJSON.getJSONObject("item").has("condition") ){
                JSONObject conditionJSON = channelJSON.getJSONObject("item").getJSONObject("condition");
                ivWeatherCode.setImageResource(WeatherStatus.getStatusImage(conditionJSON.getString("code"),getApplicationContext()));

                report.setTemperature(conditionJSON.getDouble("temp"));
                tvTemperature.setText(report.getConvertedTemperatureWithUnit());

                tvDescription.setText(WeatherStatus.getStatusDescription(conditionJSON.getString("code"),getApplicationContext()));
                tvDate.setText(conditionJSON.getString("date"));

                if( channelJSON.has("location") ) {
                    JSONObject location = channelJSON.getJSONObject("location");
                    tvLocation.setText(location.getString("city") + ", " + location.getString("region") + ", " + location.getString("country"));
                } else {
                    tvLocation.setText("--");
                }
            } else {
                // A fixed status code picks the image used when there is no current condition.
                ivWeatherCode.setImageResource(WeatherStatus.getStatusImage("3200",getApplicationContext()));
                tvTemperature.setText("--");
                tvDescription.setText("--");
                tvDate.setText("--");
                tvLocation.setText("--");
            }

            //Getting the city from report
            String strCity = tvLocation.getText().toString();
            TextView tvSunrise = (TextView) findViewById(R.id.tvSunrise);
            TextView tvSunset = (TextView) findViewById(R.id.tvSunset);

            if( channelJSON.has("astronomy") ){
                JSONObject astronomyJSON = channelJSON.getJSONObject("astronomy");
                tvSunrise.setText(astronomyJSON.getString("sunrise"));
                tvSunset.setText(astronomyJSON.getString("sunset"));
            } else {
                tvSunrise.setText("--");
                tvSunset.setText("--");
            }

            TextView tvHumidity = (TextView) findViewById(R.id.tvHumidity);
            TextView tvVisibility = (TextView) findViewById(R.id.tvVisibility);
            TextView tvPressure = (TextView) findViewById(R.id.tvPressure);

            if( channelJSON.has("atmosphere") ) {
                JSONObject atmosphereJSON = channelJSON.getJSONObject("atmosphere");
                tvHumidity.setText(atmosphereJSON.getString("humidity") + "%");

                report.setVisibility(atmosphereJSON.getDouble("visibility"));
                tvVisibility.setText(report.getConvertedVisibilityWithUnit());

                // The service sends millibars times 33.86389 with u="c", as ReportCreateActivity reads it too.
                report.setPressure(atmosphereJSON.getDouble("pressure")/33.86389);
                tvPressure.setText(report.getConvertedPressureWithUnit());
            } else {
                tvHumidity.setText("--");
                tvVisibility.setText("--");
                tvPressure.setText("--");
            }

            TextView tvChill = (TextView) findViewById(R.id.tvChill);
            TextView tvDirection = (TextView) findViewById(R.id.tvDirection);
            TextView tvSpeed = (TextView) findViewById(R.id.tvSpeed);

            if( channelJSON.has("wind") ){
                JSONObject windJSON = channelJSON.getJSONObject("wind");
                // The report's single temperature field is reused for the wind chill and later for
                // each forecast low and high. Each setter is followed at once by reading the
                // converted text, and this reuse depends on that order.
                report.setTemperature(windJSON.getDouble("chill"));
                tvChill.setText(report.getConvertedTemperatureWithUnit());

                // The direction is shown as received, followed by a degree sign.
                tvDirection.setText(windJSON.getString("direction") + " \u00b0");

                report.setWindSpeed(windJSON.getDouble("speed"));
                tvSpeed.setText(report.getConvertedWindSpeedWithUnit());
            } else {
                tvChill.setText("--");
                tvDirection.setText("--");
                tvSpeed.setText("--");
            }

            if( channelJSON.getJSONObject("item").has("forecast") ){
                JSONArray forecastJ = channelJSON.getJSONObject("item").getJSONArray("forecast");

                // Each forecast entry becomes a map with the keys day, date, low, high, text and
                // code, which is the shape given to ForecastsAdapter.
                for(int u=0;u<forecastJ.length();u++){
                    JSONObject forecast = forecastJ.getJSONObject(u);

                    HashMap<String,String> aForecast = new HashMap<String, String>();
                    aForecast.put("day", forecast.getString("day"));
                    aForecast.put("date", forecast.getString("date"));

                    report.setTemperature(forecast.getDouble("low"));
                    aForecast.put("low",report.getConvertedTemperatureWithUnit());

                    report.setTemperature(forecast.getDouble("high"));
                    aForecast.put("high", report.getConvertedTemperatureWithUnit());

                    aForecast.put("text", WeatherStatus.getStatusDescription(forecast.getString("code"),getApplicationContext()));
                    aForecast.put("code", forecast.getString("code"));
                    aForecasts.add(aForecast);
                }
            } else {
                aForecasts.clear();
            }

        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }

        list=(ListView) findViewById(R.id.lvForecasts);
        // A new adapter is built on every call and replaces the list's previous one.
        adapter = new ForecastsAdapter(this,aForecasts);
        list.setAdapter(adapter);

        // Sizing the list to all its rows lets the surrounding NestedScrollView scroll the whole
        // screen.
        setListViewHeightBasedOnChildren(list);

        //After filling the ListViews
        final NestedScrollView scrollview = ((NestedScrollView)findViewById(R.id.scrollview));
        // Posting defers the scroll until after the layout pass triggered by the new list height,
        // so the view ends up at the top rather than wherever the resize left it.
        scrollview.post(new Runnable() {
            @Override
            public void run() {
                scrollview.fullScroll(View.FOCUS_UP);
            }
        });
    }

    private void setListViewHeightBasedOnChildren(ListView listView) {
        // The adapter is null until processJsonData has bound one, and then there is nothing to
        // measure.
        if( adapter == null)
            return;

        int totalHeight = 0;

        for (int i = 0; i < adapter.getCount(); i++) {
            // Each row is inflated again just to measure it. Passing null as the recycled view
            // keeps the displayed rows untouched.
            View listItem = adapter.getView(i, null, listView);
            // Measure specs of 0 mean UNSPECIFIED in both directions, so each row reports its
            // natural height.
            listItem.measure(0, 0);
            totalHeight += listItem.getMeasuredHeight();
        }

        ViewGroup.LayoutParams params = listView.getLayoutParams();
        // Dividers sit only between rows: 5 rows of 100px with a 2px divider give 500 + 2 * 4 =
        // 508. With 0 rows this gives 0.
        params.height = totalHeight + (listView.getDividerHeight() * Math.max(adapter.getCount() - 1, 0));
        listView.setLayoutParams(params);
        listView.requestLayout();
    }

    private void actionShareContent(){
        // Renders the conditions panel to a bitmap and shares it under a fixed name through
        // UtilsHelper.
        Bitmap bitmap = UtilsHelper.getViewBitmap(findViewById(R.id.layoutConditions));
        UtilsHelper.shareBitmap(getApplicationContext(),bitmap,"waze-weather-capture");
    }
}
