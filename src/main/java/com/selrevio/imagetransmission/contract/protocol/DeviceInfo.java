/*
 * Holds four version strings: the app and image-transmission versions for the RC end and for the
 * sky end. It is delivered through IRCProtocolListener.onDeviceInfo. Every field starts as an
 * empty string, and equality and hashing cover all four fields, so two instances match only when
 * every version matches.
 */
package com.selrevio.imagetransmission.contract.protocol;

import java.util.Objects;

public class DeviceInfo {

    /**
     * the app version of RC
     */
    private String mRcuVer = "";

    /**
     * the app version of sky
     */
    private String mSkyEndVer = "";

    /**
     * the image transmission version of RC
     */
    private String mRcuImageTransVer = "";

    /**
     * the image transmission version of sky
     */
    private String mSkyEndImageTransVer = "";

    public String getRcuVer() {
        return mRcuVer;
    }

    public void setRcuVer(String rcuVer) {
        // Setters accept null. equals and hashCode cope with null through Objects.equals and
        // Objects.hash, while toString prints it as null.
        mRcuVer = rcuVer;
    }

    public String getSkyEndVer() {
        return mSkyEndVer;
    }

    public void setSkyEndVer(String skyEndVer) {
        mSkyEndVer = skyEndVer;
    }

    public String getRcuImageTransVer() {
        return mRcuImageTransVer;
    }

    public void setRcuImageTransVer(String rcuImageTransVer) {
        mRcuImageTransVer = rcuImageTransVer;
    }

    public String getSkyEndImageTransVer() {
        return mSkyEndImageTransVer;
    }

    public void setSkyEndImageTransVer(String skyEndImageTransVer) {
        mSkyEndImageTransVer = skyEndImageTransVer;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // instanceof admits subclasses and returns false for a null argument.
        if (!(o instanceof DeviceInfo)) return false;
        DeviceInfo that = (DeviceInfo) o;
        return Objects.equals(mRcuVer, that.mRcuVer) && Objects.equals(mSkyEndVer, that.mSkyEndVer) && Objects.equals(mRcuImageTransVer, that.mRcuImageTransVer) && Objects.equals(mSkyEndImageTransVer, that.mSkyEndImageTransVer);
    }

    @Override
    public int hashCode() {
        // Hashes the same four fields that equals compares, so equal instances always give equal
        // hashes.
        return Objects.hash(mRcuVer, mSkyEndVer, mRcuImageTransVer, mSkyEndImageTransVer);
    }

    @Override
    public String toString() {
        return "DeviceInfo{" +
                "mRcuVer='" + mRcuVer + '\'' +
                ", mSkyEndVer='" + mSkyEndVer + '\'' +
                ", mRcuImageTransVer='" + mRcuImageTransVer + '\'' +
                ", mSkyEndImageTransVer='" + mSkyEndImageTransVer + '\'' +
                '}';
    }
}
