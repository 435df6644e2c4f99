/*
 * Defines the callback contract for telemetry. An implementer receives one method call per kind of
 * report (heartbeat, battery, GPS, attitude, position, RC channels, HUD, wind, home, video, gimbal
 * status and misc). Each call passes values already decoded into plain numbers or holder objects.
 */
package com.selrevio.imagetransmission.contract.protocol.osd;

public interface IOSDInfoListener {

    /**
     * Wireless mode codes run from 0 to 4 in declaration order, not in the order of the number in
     * each name, so 15K is 4 and comes after 40K at 3.
     */
    int V_INFO_WIRELESS_MODE_5K = 0;
    int V_INFO_WIRELESS_MODE_8K = 1;
    int V_INFO_WIRELESS_MODE_24K = 2;
    int V_INFO_WIRELESS_MODE_40K = 3;
    int V_INFO_WIRELESS_MODE_15K = 4;

    void onHeartbeat(boolean isConnected, String moduleVersion);

    void onBatteryInfo(float batteryVolt, float batteryCurrent, int percent, float remainingCapacity);

    void onGPSRaw(int gpsFixType, float hdop, int satellites);

    void onIMUTemperature(float imuTemperature);

    void onPressureTemperature(float pressureTemperature);

    void onAttitude(float roll, float pitch);

    void onGlobalPosition(GlobalPosition globalPosition);

    void onChannelRaw(int channel);

    void onRcChannels(RcChannel rcChannel);

    void onHud(int flyMode, float airSpeed, float groundSpeed, float throttlePercentage);

    void onWindInfo(int windDirection, float windSpeed);

    void onBatteryStatus(long sn, int remainingCapacity);

    void onHomePosition(float homeLat, float homeLon, int homeAlt);

    void onVideoInfo(long recordTime, int recordState);

    void onStatus(int gimbalMode, String version);

    void onMisc(float distanceFromTakeOff, int angleJoyStick);
}
