package com.selrevio.imagetransmission.contract.protocol.osd;

/**
 * Receives OSD values, with one callback for each kind of data.
 */
public interface IOSDInfoListener {

    /**
     * Wireless mode codes run from 0 to 4. They are not ordered by the K figure: 15K is 4 and
     * comes after 40K.
     */
    int V_INFO_WIRELESS_MODE_5K = 0;
    int V_INFO_WIRELESS_MODE_8K = 1;
    int V_INFO_WIRELESS_MODE_24K = 2;
    int V_INFO_WIRELESS_MODE_40K = 3;
    int V_INFO_WIRELESS_MODE_15K = 4;

    void onHeartbeat(boolean isLocked, String cmsInfoString);

    void onBatteryInfo(float voltage, float ampere, int totalPercent, float temperature);

    void onGPSRaw(int ppmOrMode, float alt, int gpsFixType);

    void onIMUTemperature(float imuTemperature);

    void onPressureTemperature(float pressureTemperature);

    void onAttitude(float yaw, float flagsOrG);

    void onGlobalPosition(GlobalPosition globalPosition);

    void onChannelRaw(int appOrCmsLinkMode);

    void onRcChannels(RcChannel rcChannel);

    void onHud(int flagsOrHeading, float airSpeedOrMultiplier, float groundSpeedOrFpcTemperature, float climbOrGimbalYaw);

    void onWindInfo(int flagsOrCourse, float speedOrSlew);

    void onBatteryStatus(long totalCapacity, int option);

    void onHomePosition(float longOrGimbalPitch, float latOrGimbalRoll, int cameraMode);

    void onVideoInfo(long routeOrSpeed, int option);

    void onStatus(int mountDetection, String rcInfoString);

    void onMisc(float voltage, int option);
}
