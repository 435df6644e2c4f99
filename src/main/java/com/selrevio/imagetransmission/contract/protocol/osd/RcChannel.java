/*
 * Holds one snapshot of remote control input: four stick axes, channels five through sixteen, and
 * a signal strength value. It is passed whole to IOSDInfoListener.onRcChannels. Each getter
 * returns exactly what the matching setter last stored, or zero before any set.
 */
package com.selrevio.imagetransmission.contract.protocol.osd;

/**
 * There is no toString override, unlike GlobalPosition, so logging an RcChannel prints only the
 * class name and hash code.
 */
public class RcChannel {
    /**
     * The first four inputs are kept under axis names (roll, pitch, throttle, yaw) rather than
     * numbers, which is why the numbered fields begin at 5.
     */
    private int mControlRoll;
    private int mControlPitch;
    private int mControlThrottle;
    private int mControlYaw;
    /**
     * Channels five to sixteen are separate int fields rather than an array. Nothing can index
     * them by number, and adding a channel means adding a field with its own getter and setter.
     */
    private int mRcChannel5;
    private int mRcChannel6;
    private int mRcChannel7;
    private int mRcChannel8;
    private int mRcChannel9;
    private int mRcChannel10;
    private int mRcChannel11;
    private int mRcChannel12;
    private int mRcChannel13;
    private int mRcChannel14;
    private int mRcChannel15;
    private int mRcChannel16;
    /**
     * Signal strength is a plain int with no range check; its scale is set by whoever fills the
     * object.
     */
    private int mRcRssi;

    public int getControlRoll() {
        return mControlRoll;
    }

    /**
     * Setters do no clamping, so out-of-range stick values pass straight through to listeners.
     */
    public void setControlRoll(int controlRoll) {
        mControlRoll = controlRoll;
    }

    public int getControlPitch() {
        return mControlPitch;
    }

    public void setControlPitch(int controlPitch) {
        mControlPitch = controlPitch;
    }

    public int getControlThrottle() {
        return mControlThrottle;
    }

    public void setControlThrottle(int controlThrottle) {
        mControlThrottle = controlThrottle;
    }

    public int getControlYaw() {
        return mControlYaw;
    }

    public void setControlYaw(int controlYaw) {
        mControlYaw = controlYaw;
    }

    public int getRcChannel5() {
        return mRcChannel5;
    }

    public void setRcChannel5(int rcChannel5) {
        mRcChannel5 = rcChannel5;
    }

    public int getRcChannel6() {
        return mRcChannel6;
    }

    public void setRcChannel6(int rcChannel6) {
        mRcChannel6 = rcChannel6;
    }

    public int getRcChannel7() {
        return mRcChannel7;
    }

    public void setRcChannel7(int rcChannel7) {
        mRcChannel7 = rcChannel7;
    }

    public int getRcChannel8() {
        return mRcChannel8;
    }

    public void setRcChannel8(int rcChannel8) {
        mRcChannel8 = rcChannel8;
    }

    public int getRcChannel9() {
        return mRcChannel9;
    }

    public void setRcChannel9(int rcChannel9) {
        mRcChannel9 = rcChannel9;
    }

    public int getRcChannel10() {
        return mRcChannel10;
    }

    public void setRcChannel10(int rcChannel10) {
        mRcChannel10 = rcChannel10;
    }

    public int getRcChannel11() {
        return mRcChannel11;
    }

    public void setRcChannel11(int rcChannel11) {
        mRcChannel11 = rcChannel11;
    }

    public int getRcChannel12() {
        return mRcChannel12;
    }

    public void setRcChannel12(int rcChannel12) {
        mRcChannel12 = rcChannel12;
    }

    public int getRcChannel13() {
        return mRcChannel13;
    }

    public void setRcChannel13(int rcChannel13) {
        mRcChannel13 = rcChannel13;
    }

    public int getRcChannel14() {
        return mRcChannel14;
    }

    public void setRcChannel14(int rcChannel14) {
        mRcChannel14 = rcChannel14;
    }

    public int getRcChannel15() {
        return mRcChannel15;
    }

    public void setRcChannel15(int rcChannel15) {
        mRcChannel15 = rcChannel15;
    }

    public int getRcChannel16() {
        return mRcChannel16;
    }

    public void setRcChannel16(int rcChannel16) {
        mRcChannel16 = rcChannel16;
    }

    public int getRcRssi() {
        return mRcRssi;
    }

    public void setRcRssi(int rcRssi) {
        mRcRssi = rcRssi;
    }
}
