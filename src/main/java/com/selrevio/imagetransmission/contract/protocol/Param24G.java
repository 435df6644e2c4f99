/*
 * Mutable holder for integer statistics of a 2.4G link, delivered through
 * IRCProtocolListener.onParam24G. These cover frequency, packet loss and validity, and transfer
 * rates. Every value defaults to 0, and each setter stores its argument as given, with no range
 * check or unit conversion.
 */
package com.selrevio.imagetransmission.contract.protocol;

public class Param24G {

    /**
     * frequency
     */
    private int mFrequency;

    /**
     * loss rate
     */
    private int mLossRate;

    /**
     * valid pkg
     */
    private int mValidPkg;

    /**
     * valid pkg rate
     */
    private int mValidPkgRate;

    /**
     * upload rate
     */
    private int mUpload;

    /**
     * download rate
     */
    private int mDownload;

    /**
     * video download rate
     */
    private int mVideoDownload;

    public int getFrequency() {
        return mFrequency;
    }

    public void setFrequency(int frequency) {
        mFrequency = frequency;
    }

    public int getLossRate() {
        return mLossRate;
    }

    public void setLossRate(int lossRate) {
        mLossRate = lossRate;
    }

    public int getValidPkg() {
        return mValidPkg;
    }

    public void setValidPkg(int validPkg) {
        mValidPkg = validPkg;
    }

    public int getValidPkgRate() {
        return mValidPkgRate;
    }

    /**
     * Stored independently of mValidPkg and mLossRate. The class derives none of these from the
     * others, so a caller has to set each one.
     */
    public void setValidPkgRate(int validPkgRate) {
        mValidPkgRate = validPkgRate;
    }

    public int getUpload() {
        return mUpload;
    }

    public void setUpload(int upload) {
        mUpload = upload;
    }

    public int getDownload() {
        return mDownload;
    }

    public void setDownload(int download) {
        mDownload = download;
    }

    public int getVideoDownload() {
        return mVideoDownload;
    }

    public void setVideoDownload(int videoDownload) {
        mVideoDownload = videoDownload;
    }

    /**
     * toString is the only override. With no equals or hashCode, two instances holding the same
     * values still compare unequal.
     */
    @Override
    public String toString() {
        return "Param24G{" +
                "mFrequency=" + mFrequency +
                ", mLossRate=" + mLossRate +
                ", mValidPkg=" + mValidPkg +
                ", mValidPkgRate=" + mValidPkgRate +
                ", mUpload=" + mUpload +
                ", mDownload=" + mDownload +
                ", mVideoDownload=" + mVideoDownload +
                '}';
    }
}
