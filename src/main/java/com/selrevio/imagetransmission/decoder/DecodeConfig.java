/*
 * Holds five cache levels and four decode rates, each with a default, a getter and a setter, and
 * prints them all in toString. The setters store any value as given. They don't check sign, order,
 * or how the levels relate to the rates.
 */
package com.selrevio.imagetransmission.decoder;

public class DecodeConfig {
    /**
     * The default cache levels rise from 2 through 3, 5 and 8 to 18. A setter can break that
     * ascending order, because nothing here enforces it.
     */
    private int mCacheL1 = 2;
    private int mCacheL2 = 3;
    private int mCacheL3 = 5;
    private int mCacheL4 = 8;
    private int mCacheL5 = 18;
    /**
     * The default decode rates fall from 1.6 through 1.1 and 0.8 to 0.5. That is one value fewer
     * than there are cache levels.
     */
    private float mDecodeRate1 = 1.6f;
    private float mDecodeRate2 = 1.1f;
    private float mDecodeRate3 = 0.8f;
    private float mDecodeRate4 = 0.5f;

    public int getCacheL1() {
        return mCacheL1;
    }

    public void setCacheL1(int mCacheL1) {
        this.mCacheL1 = mCacheL1;
    }

    public int getCacheL2() {
        return mCacheL2;
    }

    public void setCacheL2(int mCacheL2) {
        this.mCacheL2 = mCacheL2;
    }

    public int getCacheL3() {
        return mCacheL3;
    }

    public void setCacheL3(int mCacheL3) {
        this.mCacheL3 = mCacheL3;
    }

    public int getCacheL4() {
        return mCacheL4;
    }

    public void setCacheL4(int mCacheL4) {
        this.mCacheL4 = mCacheL4;
    }

    public int getCacheL5() {
        return mCacheL5;
    }

    public void setCacheL5(int mCacheL5) {
        this.mCacheL5 = mCacheL5;
    }

    public float getDecodeRate1() {
        return mDecodeRate1;
    }

    public void setDecodeRate1(float mDecodeRate1) {
        this.mDecodeRate1 = mDecodeRate1;
    }

    public float getDecodeRate2() {
        return mDecodeRate2;
    }

    public void setDecodeRate2(float mDecodeRate2) {
        this.mDecodeRate2 = mDecodeRate2;
    }

    public float getDecodeRate3() {
        return mDecodeRate3;
    }

    public void setDecodeRate3(float mDecodeRate3) {
        this.mDecodeRate3 = mDecodeRate3;
    }

    public float getDecodeRate4() {
        return mDecodeRate4;
    }

    public void setDecodeRate4(float mDecodeRate4) {
        this.mDecodeRate4 = mDecodeRate4;
    }

    @Override
    public String toString() {
        // Lists all nine fields with their current values, which helps log or compare a whole
        // configuration in one line.
        return "DecodeConfig{" +
                "mCacheL1=" + mCacheL1 +
                ", mCacheL2=" + mCacheL2 +
                ", mCacheL3=" + mCacheL3 +
                ", mCacheL4=" + mCacheL4 +
                ", mCacheL5=" + mCacheL5 +
                ", mDecodeRate1=" + mDecodeRate1 +
                ", mDecodeRate2=" + mDecodeRate2 +
                ", mDecodeRate3=" + mDecodeRate3 +
                ", mDecodeRate4=" + mDecodeRate4 +
                '}';
    }
}
