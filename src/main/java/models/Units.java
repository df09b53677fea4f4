/*
 * Plain record that the database fills and writes through its getter and setter pairs. It holds
 * five measures, each as a pair of a boxed Integer unit index and a String label. Nothing here
 * checks that a label matches its index, so callers set both together.
 */
package models;

/**
 * The units a report's values were taken in: for each measure the index of the unit in its
 * R.array (the index ReportConversor takes) and the unit's label.
 */
public class Units {
    /**
     * Boxed, so a measure missing from a stored record reads as null rather than 0.
     */
    private Integer temperatureValue, windValue, pressureValue, visibilityValue, precipitationValue;
    /**
     * Stored beside the index only as text; changing one field of a pair leaves the other as it
     * was.
     */
    private String temperatureUnit, windUnit, pressureUnit, visibilityUnit, precipitationUnit;

    /**
     * Every field stays null until a setter or the database's mapping fills it.
     */
    public Units() {
        // Required by the database to map a stored record.
    }

    /**
     * The database names stored keys after these getter and setter pairs, so renaming a pair
     * renames the key and stops older records from mapping.
     */
    public Integer getTemperatureValue() {
        return temperatureValue;
    }

    public void setTemperatureValue(Integer temperatureValue) {
        this.temperatureValue = temperatureValue;
    }

    public String getTemperatureUnit() {
        return temperatureUnit;
    }

    public void setTemperatureUnit(String temperatureUnit) {
        this.temperatureUnit = temperatureUnit;
    }

    public Integer getWindValue() {
        return windValue;
    }

    public void setWindValue(Integer windValue) {
        this.windValue = windValue;
    }

    public String getWindUnit() {
        return windUnit;
    }

    public void setWindUnit(String windUnit) {
        this.windUnit = windUnit;
    }

    public Integer getPressureValue() {
        return pressureValue;
    }

    public void setPressureValue(Integer pressureValue) {
        this.pressureValue = pressureValue;
    }

    public String getPressureUnit() {
        return pressureUnit;
    }

    public void setPressureUnit(String pressureUnit) {
        this.pressureUnit = pressureUnit;
    }

    public Integer getVisibilityValue() {
        return visibilityValue;
    }

    public void setVisibilityValue(Integer visibilityValue) {
        this.visibilityValue = visibilityValue;
    }

    public String getVisibilityUnit() {
        return visibilityUnit;
    }

    public void setVisibilityUnit(String visibilityUnit) {
        this.visibilityUnit = visibilityUnit;
    }

    public Integer getPrecipitationValue() {
        return precipitationValue;
    }

    public void setPrecipitationValue(Integer precipitationValue) {
        this.precipitationValue = precipitationValue;
    }

    public String getPrecipitationUnit() {
        return precipitationUnit;
    }

    public void setPrecipitationUnit(String precipitationUnit) {
        this.precipitationUnit = precipitationUnit;
    }
}
