/*
 * Carries one position report: latitude and longitude, time since boot, two altitudes, a heading,
 * home course, home heading and home distance, and flight distance. It is handed as one object to
 * IOSDInfoListener.onGlobalPosition. Setters store values unchanged, and toString lists every
 * field for logging.
 */
package com.selrevio.imagetransmission.contract.protocol.osd;

public class GlobalPosition {
    /**
     * Coordinates are stored as float, which keeps only about seven significant decimal digits,
     * and nothing checks their range.
     */
    private float mLat;
    private float mLon;
    private long mBootTime;
    private float mAltRel;
    private float mAltMsl;
    private int mHdg;
    /**
     * Home course is a short while home heading is an int, so a caller must narrow a value to
     * short itself before setHomeCourse.
     */
    private short mHomeCourse;
    private int mHomeHeading;
    /**
     * Distances and boot time are longs, and nothing here converts units, so they keep whatever
     * scale the sender used.
     */
    private long mHomeDistance;
    private long mFlightDistance;

    public float getLat() {
        return mLat;
    }

    public void setLat(float lat) {
        mLat = lat;
    }

    public float getLon() {
        return mLon;
    }

    public void setLon(float lon) {
        mLon = lon;
    }

    public long getBootTime() {
        return mBootTime;
    }

    public void setBootTime(long bootTime) {
        mBootTime = bootTime;
    }

    public float getAltRel() {
        return mAltRel;
    }

    public void setAltRel(float altRel) {
        mAltRel = altRel;
    }

    public float getAltMsl() {
        return mAltMsl;
    }

    public void setAltMsl(float altMsl) {
        mAltMsl = altMsl;
    }

    public int getHdg() {
        return mHdg;
    }

    public void setHdg(int hdg) {
        mHdg = hdg;
    }

    public short getHomeCourse() {
        return mHomeCourse;
    }

    public void setHomeCourse(short homeCourse) {
        mHomeCourse = homeCourse;
    }

    public int getHomeHeading() {
        return mHomeHeading;
    }

    public void setHomeHeading(int homeHeading) {
        mHomeHeading = homeHeading;
    }

    public long getHomeDistance() {
        return mHomeDistance;
    }

    public void setHomeDistance(long homeDistance) {
        mHomeDistance = homeDistance;
    }

    public long getFlightDistance() {
        return mFlightDistance;
    }

    public void setFlightDistance(long flightDistance) {
        mFlightDistance = flightDistance;
    }

    @Override
    public String toString() {
        // Labels use the raw field names with the m prefix, so log output shows mLat rather than
        // lat.
        return "GlobalPosition{" +
                "mLat=" + mLat +
                ", mLon=" + mLon +
                ", mBootTime=" + mBootTime +
                ", mAltRel=" + mAltRel +
                ", mAltMsl=" + mAltMsl +
                ", mHdg=" + mHdg +
                ", mHomeCourse=" + mHomeCourse +
                ", mHomeHeading=" + mHomeHeading +
                ", mHomeDistance=" + mHomeDistance +
                ", mFlightDistance=" + mFlightDistance +
                '}';
    }
}
