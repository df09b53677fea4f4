/*
 * Report record mapped by the database through its getter and setter pairs, with extra converted
 * getters kept out of the stored record by @Exclude. Each converted getter reads the user's unit
 * index for one measure from the default shared preferences, then passes the raw value, the
 * report's own unit index from Units and the chosen index to ReportConversor. The WithUnit
 * variants format that result to two decimals and add the label at the same index of the measure's
 * string array. Only the Context constructor makes the converted getters usable; a record the
 * database builds has no context.
 */
package models;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.firebase.database.Exclude;
import com.pririlia.wazeweather.R;

import helpers.ReportConversor;

/**
 * A weather report as stored under reports/<id>. Its values are in its own units; the converted
 * getters give them in the units the user chose in the settings, and need the report to be built
 * with a Context.
 */
public class WeatherReport {
    /**
     * Set only by the one-argument constructor; it has no getter, so the database neither stores
     * nor fills it.
     */
    private Context context;

    /** ServerValue.TIMESTAMP when written; the stored time when read. */
    private Object timeStamp;
    /**
     * The weather code is kept as a string, the form WeatherStatus looks resources up by.
     */
    private String userId, weatherCode, title, body, pictureUrl, audioUrl;
    private double latitude, longitude, temperature, pressure, windDirection, windSpeed, visibility, ttl;
    private int humidity, uvIndex;
    /**
     * The converted getters dereference this, so they need units to be set as well as a context.
     */
    private Units units;

    public WeatherReport() {
        // Required by the database to map a stored record.
    }

    public WeatherReport(Context context) {
        this.context = context;
    }

    /** The unit index the user chose for a measure, read as the screens read it. */
    private int preferredUnit(String key, String defaultIndex) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // Preferences hold the index as text, so the value is parsed; a non-numeric value throws
        // NumberFormatException. Each measure uses the same key and default in its number getter
        // and in its WithUnit getter, so the label always names the unit the number was converted
        // to; changing one default without the other would break that.
        return Integer.valueOf(preferences.getString(key, defaultIndex));
    }

    private String withUnit(double value, int unitsArray, int unitIndex) {
        // Formats in the default locale, so 21.456 shows as "21.46" or "21,46" before the label;
        // an index past the end of the array throws.
        return String.format("%.2f", value) + " " + context.getResources().getStringArray(unitsArray)[unitIndex];
    }

    @Exclude
    public double getConvertedTemperature() {
        // The preference is read here and again by getConvertedTemperatureWithUnit, so a change
        // between the two reads could mismatch number and label.
        return ReportConversor.convertTemperature(temperature, units.getTemperatureValue(), preferredUnit("temperature_unit", "0"));
    }

    @Exclude
    public double getConvertedPressure() {
        return ReportConversor.convertPressure(pressure, units.getPressureValue(), preferredUnit("pressure_unit", "6"));
    }

    @Exclude
    public double getConvertedWindSpeed() {
        return ReportConversor.convertWindSpeed(windSpeed, units.getWindValue(), preferredUnit("wind_unit", "1"));
    }

    @Exclude
    public double getConvertedVisibility() {
        return ReportConversor.convertVisibility(visibility, units.getVisibilityValue(), preferredUnit("visibility_unit", "1"));
    }

    @Exclude
    public String getConvertedTemperatureWithUnit() {
        // Converts first, then looks up the label at the same preference index.
        return withUnit(getConvertedTemperature(), R.array.temperatureUnitsArray, preferredUnit("temperature_unit", "0"));
    }

    @Exclude
    public String getConvertedPressureWithUnit() {
        return withUnit(getConvertedPressure(), R.array.pressureUnitsArray, preferredUnit("pressure_unit", "6"));
    }

    @Exclude
    public String getConvertedWindSpeedWithUnit() {
        return withUnit(getConvertedWindSpeed(), R.array.windUnitsArray, preferredUnit("wind_unit", "1"));
    }

    @Exclude
    public String getConvertedVisibilityWithUnit() {
        return withUnit(getConvertedVisibility(), R.array.visibilityUnitsArray, preferredUnit("visibility_unit", "1"));
    }

    /**
     * Holds the ServerValue.TIMESTAMP placeholder on write and the stored number on read, so
     * callers check the type before casting.
     */
    public Object getTimeStamp() {
        return timeStamp;
    }

    public void setTimeStamp(Object timeStamp) {
        this.timeStamp = timeStamp;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getWeatherCode() {
        return weatherCode;
    }

    public void setWeatherCode(String weatherCode) {
        this.weatherCode = weatherCode;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public String getPictureUrl() {
        return pictureUrl;
    }

    public void setPictureUrl(String pictureUrl) {
        this.pictureUrl = pictureUrl;
    }

    public String getAudioUrl() {
        return audioUrl;
    }

    public void setAudioUrl(String audioUrl) {
        this.audioUrl = audioUrl;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public double getTemperature() {
        return temperature;
    }

    public void setTemperature(double temperature) {
        this.temperature = temperature;
    }

    public double getPressure() {
        return pressure;
    }

    public void setPressure(double pressure) {
        this.pressure = pressure;
    }

    public double getWindDirection() {
        return windDirection;
    }

    public void setWindDirection(double windDirection) {
        this.windDirection = windDirection;
    }

    public double getWindSpeed() {
        return windSpeed;
    }

    public void setWindSpeed(double windSpeed) {
        this.windSpeed = windSpeed;
    }

    public double getVisibility() {
        return visibility;
    }

    public void setVisibility(double visibility) {
        this.visibility = visibility;
    }

    public double getTtl() {
        return ttl;
    }

    public void setTtl(double ttl) {
        this.ttl = ttl;
    }

    public int getHumidity() {
        return humidity;
    }

    public void setHumidity(int humidity) {
        this.humidity = humidity;
    }

    public int getUvIndex() {
        return uvIndex;
    }

    public void setUvIndex(int uvIndex) {
        this.uvIndex = uvIndex;
    }

    public Units getUnits() {
        return units;
    }

    public void setUnits(Units units) {
        this.units = units;
    }
}
