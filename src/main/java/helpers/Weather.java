/*
 * Builds a WeatherReport from a database snapshot and turns compass angles and UV index numbers
 * into text from the app's string resources. The direction helpers either take a position in
 * DIRECTION_ANGLES directly or find one by matching an angle value. They then build a resource
 * name from that angle's string form and look it up by name at runtime. The value-based helpers
 * return an empty string when the angle is 0.0 or matches no table entry.
 */
package helpers;

import android.content.Context;

import com.pririlia.wazeweather.R;
import com.google.firebase.database.DataSnapshot;

import models.Units;
import models.WeatherReport;

public class Weather {
    /**
     * Sixteen compass angles in 22.5-degree steps, so index i holds 22.5 * (i + 1): index 0 is
     * 22.5 and index 15 is 360.0. Every direction lookup reads this shared table.
     */
    public static double[] DIRECTION_ANGLES = new double[]{22.5, 45.0, 67.5, 90.0, 112.5, 135.0, 157.5, 180.0, 202.5, 225.0, 247.5, 270.0, 292.5, 315.0, 337.5, 360.0};

    /**
     * Each field is read from a child keyed by its name. If the snapshot does not exist, the
     * report comes back with only an empty Units attached.
     */
    public static WeatherReport reportFromDataSnapshot(DataSnapshot snapshot, Context context) {

        WeatherReport report = new WeatherReport(context);
        Units units = new Units();
        if (snapshot.exists()) {
            // Read without a target type, so the stored object is passed through as whatever type
            // the database returns.
            report.setTimeStamp(snapshot.child("timeStamp").getValue());
            report.setUserId(snapshot.child("userId").getValue(String.class));
            report.setWeatherCode(snapshot.child("weatherCode").getValue(String.class));
            report.setLatitude(snapshot.child("latitude").getValue(Double.class));
            report.setLongitude(snapshot.child("longitude").getValue(Double.class));
            report.setTitle(snapshot.child("title").getValue(String.class));
            report.setBody(snapshot.child("body").getValue(String.class));
            report.setTemperature(snapshot.child("temperature").getValue(Double.class));
            report.setHumidity(snapshot.child("humidity").getValue(Integer.class));
            report.setPressure(snapshot.child("pressure").getValue(Double.class));
            report.setUvIndex(snapshot.child("uvIndex").getValue(Integer.class));
            report.setWindDirection(snapshot.child("windDirection").getValue(Double.class));
            report.setWindSpeed(snapshot.child("windSpeed").getValue(Integer.class));
            report.setTtl(snapshot.child("ttl").getValue(Double.class));
            report.setVisibility(snapshot.child("visibility").getValue(Double.class));
            report.setPictureUrl(snapshot.child("pictureUrl").getValue(String.class));
            report.setAudioUrl(snapshot.child("audioUrl").getValue(String.class));
            // Unit values and labels sit under a nested "units" child, not at the top level of the
            // snapshot.
            units.setPrecipitationValue(snapshot.child("units").child("precipitationValue").getValue(Integer.class));
            units.setPrecipitationUnit(snapshot.child("units").child("precipitationUnit").getValue(String.class));
            units.setPressureValue(snapshot.child("units").child("pressureValue").getValue(Integer.class));
            units.setPressureUnit(snapshot.child("units").child("pressureUnit").getValue(String.class));
            units.setTemperatureValue(snapshot.child("units").child("temperatureValue").getValue(Integer.class));
            units.setTemperatureUnit(snapshot.child("units").child("temperatureUnit").getValue(String.class));
            units.setWindValue(snapshot.child("units").child("windValue").getValue(Integer.class));
            units.setWindUnit(snapshot.child("units").child("windUnit").getValue(String.class));
            units.setVisibilityValue(snapshot.child("units").child("visibilityValue").getValue(Integer.class));
            units.setVisibilityUnit(snapshot.child("units").child("visibilityUnit").getValue(String.class));
        }
        // Units are attached whether or not the snapshot existed, so callers always get a Units
        // object.
        report.setUnits(units);


        return report;

    }

    /**
     * The index must be 0 to 15. For example, index 3 gives angle 90.0, which becomes the resource
     * name "direction_abbreviation_90.0". If no string resource has that name, getIdentifier
     * returns 0 and getString throws Resources.NotFoundException.
     */
    public static String getDirectionAbbreviationFromAngleIndex(int index, Context context) {
        double angle = DIRECTION_ANGLES[index];
        String abbreviation_id = "direction_abbreviation_".concat(String.valueOf(angle));
        int identifier = context.getResources().getIdentifier(abbreviation_id, "string", context.getPackageName());
        return context.getResources().getString(identifier);
    }

    /**
     * Same lookup as the abbreviation variant, but under the "direction_name_" prefix, so index 3
     * resolves "direction_name_90.0".
     */
    public static String getDirectionNameFromAngleIndex(int index, Context context) {
        double angle = DIRECTION_ANGLES[index];
        String name_id = "direction_name_".concat(String.valueOf(angle));
        int identifier = context.getResources().getIdentifier(name_id, "string", context.getPackageName());
        return context.getResources().getString(identifier);
    }

    /**
     * The value must equal a table angle exactly. For example, 45.0 gives index 1 and resolves
     * "direction_abbreviation_45.0", while 30.0 or 0.0 returns "".
     */
    public static String getDirectionAbbreviationFromAngleValue(double value, Context context) {
        int index = getDirectionIndexFromValue(value);
        if (value != 0.0 && index != -1) {
            double angle = DIRECTION_ANGLES[index];
            String abbreviation_id = "direction_abbreviation_".concat(String.valueOf(angle));
            int identifier = context.getResources().getIdentifier(abbreviation_id, "string", context.getPackageName());
            return context.getResources().getString(identifier);
        } else {
            return "";
        }
    }

    /**
     * Follows the same matching rules as getDirectionAbbreviationFromAngleValue but resolves the
     * full direction name.
     */
    public static String getDirectionNameFromAngleValue(double value, Context context) {
        int index = getDirectionIndexFromValue(value);
        if (value != 0.0 && index != -1) {
            double angle = DIRECTION_ANGLES[index];
            String name_id = "direction_name_".concat(String.valueOf(angle));
            int identifier = context.getResources().getIdentifier(name_id, "string", context.getPackageName());
            return context.getResources().getString(identifier);
        } else {
            return "";
        }
    }


    /**
     * Matches by exact double equality, so 22.4999 gives -1.
     */
    public static int getDirectionIndexFromValue(double value) {
        // Linear scan that returns the first match; the table has no duplicate angles, so at most
        // one entry can match.
        for (int i = 0; i < DIRECTION_ANGLES.length; i++) {
            if (DIRECTION_ANGLES[i] == value) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Bands are 0–2, 3–5, 6–7, 8–10, and 11 or more. For example, 7 gives uv_index_high and 12
     * gives uv_index_extremely_high.
     */
    public static String uvIndexStringFromIndex(int index, Context context) {
        if (index >= 0 && index <= 2) {
            return context.getString(R.string.uv_index_low);
        } else if (index >= 3 && index <= 5) {
            return context.getString(R.string.uv_index_lowly);
        } else if (index >= 6 && index <= 7) {
            return context.getString(R.string.uv_index_high);
        } else if (index >= 8 && index <= 10) {
            return context.getString(R.string.uv_index_very_high);
        } else if (index >= 11)
            return context.getString(R.string.uv_index_extremely_high);
        // Reached only for negative indices, since every non-negative value falls into one of the
        // bands above.
        return "";
    }
}
