/*
 * Plain record that the database fills and writes through its getter and setter pairs. It holds
 * text details, two counters, a position and a creation time. The field types decide what an
 * absent key reads as: null for the strings and the Long counters, 0 for the doubles.
 */
package models;

/**
 * A user's profile as stored under user_profiles/<uid>.
 */
public class UserProfile {
    private String birthDate, fullName, nickName, business, moodStatus, email;
    /**
     * Long rather than Integer because the database returns whole numbers as Long; boxed, so an
     * absent counter is null and must be checked before arithmetic.
     */
    private Long reportsCount, loginsCount;
    /**
     * Primitive, so an absent position reads as 0, 0, the same values MainActivity writes when the
     * device knows no location.
     */
    private double latitude, longitude;
    /** ServerValue.TIMESTAMP when written; the database stores the time of the write. */
    private Object createdAt;

    /**
     * All fields stay at their defaults until a setter or the database's mapping fills them.
     */
    public UserProfile() {
        // Required by the database to map a stored record.
    }

    public String getBirthDate() {
        return birthDate;
    }

    public void setBirthDate(String birthDate) {
        this.birthDate = birthDate;
    }

    public String getFullName() {
        return fullName;
    }

    public void setFullName(String fullName) {
        this.fullName = fullName;
    }

    public String getNickName() {
        return nickName;
    }

    public void setNickName(String nickName) {
        this.nickName = nickName;
    }

    public String getBusiness() {
        return business;
    }

    public void setBusiness(String business) {
        this.business = business;
    }

    public String getMoodStatus() {
        return moodStatus;
    }

    public void setMoodStatus(String moodStatus) {
        this.moodStatus = moodStatus;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public Long getReportsCount() {
        return reportsCount;
    }

    public void setReportsCount(Long reportsCount) {
        this.reportsCount = reportsCount;
    }

    public Long getLoginsCount() {
        return loginsCount;
    }

    public void setLoginsCount(Long loginsCount) {
        this.loginsCount = loginsCount;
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

    /**
     * The database returns the stored time, a number, where a ServerValue.TIMESTAMP placeholder
     * was written, so readers check the runtime type before casting.
     */
    public Object getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(Object createdAt) {
        this.createdAt = createdAt;
    }
}
