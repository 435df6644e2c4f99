/*
 * Mutable holder for integer statistics of a 5.8G link, delivered through
 * IRCProtocolListener.onParam58G. These cover signal readings, delay, upstream and downstream
 * traffic and bandwidth, frequency and channel. Each field defaults to 0, and each setter stores
 * its argument as given, with no range check or unit conversion. Only toString is overridden, so
 * instances compare by identity.
 */
package com.selrevio.imagetransmission.contract.protocol;

public class Param58G {

    /**
     * signal
     */
    private int mSignal;

    /**
     * delay time
     */
    private int mDelayTime;

    /**
     * upstream amount
     */
    private int mUpstreamAmount;

    /**
     * down stream amount
     */
    private int mDownStreamAmount;

    /**
     * upstream band width
     */
    private int mUpstreamBandWidth;

    /**
     * down stream band width
     */
    private int mDownstreamBandWidth;

    /**
     * signal strength
     */
    private int mSignalStrength;

    /**
     * frequency
     */
    private int mFrequency;

    /**
     * channel
     */
    private int mChannel;

    public int getSignal() {
        return mSignal;
    }

    /**
     * mSignal and mSignalStrength are separate fields with separate setters, and nothing here
     * derives one from the other.
     */
    public void setSignal(int signal) {
        mSignal = signal;
    }

    public int getDelayTime() {
        return mDelayTime;
    }

    public void setDelayTime(int delayTime) {
        mDelayTime = delayTime;
    }

    public int getUpstreamAmount() {
        return mUpstreamAmount;
    }

    public void setUpstreamAmount(int upstreamAmount) {
        mUpstreamAmount = upstreamAmount;
    }

    public int getDownStreamAmount() {
        return mDownStreamAmount;
    }

    /**
     * The traffic accessors are spelled DownStream, while the bandwidth accessors use Downstream.
     * Each accessor follows its field name, so callers must match each spelling exactly.
     */
    public void setDownStreamAmount(int downStreamAmount) {
        mDownStreamAmount = downStreamAmount;
    }

    public int getUpstreamBandWidth() {
        return mUpstreamBandWidth;
    }

    public void setUpstreamBandWidth(int upstreamBandWidth) {
        mUpstreamBandWidth = upstreamBandWidth;
    }

    public int getDownstreamBandWidth() {
        return mDownstreamBandWidth;
    }

    public void setDownstreamBandWidth(int downstreamBandWidth) {
        mDownstreamBandWidth = downstreamBandWidth;
    }

    public int getSignalStrength() {
        return mSignalStrength;
    }

    public void setSignalStrength(int signalStrength) {
        mSignalStrength = signalStrength;
    }

    public int getFrequency() {
        return mFrequency;
    }

    public void setFrequency(int frequency) {
        mFrequency = frequency;
    }

    public int getChannel() {
        return mChannel;
    }

    public void setChannel(int channel) {
        mChannel = channel;
    }

    /**
     * Prints all nine fields by name, in declaration order.
     */
    @Override
    public String toString() {
        return "Param58G{" +
                "mSignal=" + mSignal +
                ", mDelayTime=" + mDelayTime +
                ", mUpstreamAmount=" + mUpstreamAmount +
                ", mDownStreamAmount=" + mDownStreamAmount +
                ", mUpstreamBandWidth=" + mUpstreamBandWidth +
                ", mDownstreamBandWidth=" + mDownstreamBandWidth +
                ", mSignalStrength=" + mSignalStrength +
                ", mFrequency=" + mFrequency +
                ", mChannel=" + mChannel +
                '}';
    }
}
