/*
 * Keeps user settings in the private SharedPreferences file "settings" through static getter and
 * setter pairs, each opening the preferences on every call and falling back to a default when a
 * key was never stored. Only the decode type is also cached in a static field. The singleton
 * instance separately loads a JSON Config on the shared cached pool, from SLog/config.json under
 * external storage when that file exists and is readable, else from the bundled assets.
 * getCameraUnDistortParameters returns null until initConfig has been called and its background
 * load has finished.
 */
package com.selrevio.imagetransmission.config;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.os.Environment;

import util.ExecutorManager;

import com.google.gson.Gson;
import com.selrevio.imagetransmission.contract.protocol.camera.CameraInfo;
import com.selrevio.imagetransmission.log.Logcat;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.Executor;

public class SettingsConfig {
    private static final String FILE_CONFIG = "settings";
    public static final String KEY_DECODE_TYPE = "decode_type";
    public static final String KEY_RTSP_URL_1 = "rtsp_urls_1";
    public static final String KEY_RTSP_URL_2 = "rtsp_urls_2";
    private static final String KEY_SUPPORT_WIRELESS = "support_wireless";
    public static final String KEY_ENABLE_RECTIFY = "enable_rectify";
    public static final String KEY_RC_URL = "rc_url";
    //if -1 , then read from preference, otherwise do nothin.
    private static int mDecodeType = -1;

    /**
     * Eagerly created singleton; only the JSON config state lives on the instance, and every
     * preference method is static.
     */
    private static final SettingsConfig sConfig = new SettingsConfig();

    private SettingsConfig() {
    }


    public static SettingsConfig getInstance() {
        return sConfig;
    }

    /**
     * 是否支持无线连接
     */
    public static void setSupportWirelessConnection(Context context,boolean enable){
        saveBoolean(context,KEY_SUPPORT_WIRELESS,enable);
    }

    public static boolean getSupportWirelessConnection(Context context){
        // Defaults to true when never set, unlike rectify, which defaults to false.
        return getBooleanValue(context,KEY_SUPPORT_WIRELESS,true);
    }

    public static void setLogEnable(boolean enable){
        Logcat.setLogEnable(enable);
    }

    /**
     * 是否启用畸变矫正
     */
    public static void setRectify(Context context,boolean enable){
        saveBoolean(context,KEY_ENABLE_RECTIFY, enable);
    }

    public static boolean isRectify(Context context){
        return getBooleanValue(context,KEY_ENABLE_RECTIFY,false);
    }

    public static int getDecodeType(Context context) {
        // A stored value of -1 cannot be told apart from "not loaded", so in that case the
        // preference is read again on every call.
        if (mDecodeType == -1) {
            mDecodeType = getIntValue(context, SettingsConfig.KEY_DECODE_TYPE, 0);
        }
        return mDecodeType;
    }

    public static void setDecodeType(Context context,int decodeType) {
        // The cache is updated before the asynchronous save, so getDecodeType sees the new value
        // at once.
        SettingsConfig.mDecodeType = decodeType;
        saveInt(context, SettingsConfig.KEY_DECODE_TYPE, decodeType);
    }

    public static void setRtspUrlOne(Context context,String  url) {
        saveString(context, SettingsConfig.KEY_RTSP_URL_1, url);
    }
    public static String getRtspUrlOne(Context context) {
        // Returns a built-in default address when nothing is stored, while the second URL has no
        // default and returns null.
        return getString(context, SettingsConfig.KEY_RTSP_URL_1, "192.168.144.25:37256");
    }
    public static void setRtspUrlTwo(Context context,String url) {
        saveString(context, SettingsConfig.KEY_RTSP_URL_2, url);
    }
    public static String getRtspUrlTwo(Context context) {
        return getString(context, SettingsConfig.KEY_RTSP_URL_2, null);
    }

    /**
     * The rc "host:port" that setWirelessUrl connects to.
     */
    public static void setRcUrl(Context context, String url) {
        saveString(context, SettingsConfig.KEY_RC_URL, url);
    }
    public static String getRcUrl(Context context) {
        // Returns a built-in default host:port when no rc URL has been stored.
        return getString(context, SettingsConfig.KEY_RC_URL, "192.168.144.12:5864");
    }

    private static void saveString(Context context, String key, String value){
        SharedPreferences settings = context.getSharedPreferences(FILE_CONFIG, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(key, value);
        // apply() updates the in-memory preferences at once and writes to disk in the background,
        // so a getter called right after sees the new value.
        editor.apply();
    }
    private static String getString(Context context, String key, String defValue){
        SharedPreferences settings = context.getSharedPreferences(FILE_CONFIG, Context.MODE_PRIVATE);
        return settings.getString(key, defValue);
    }

    private static void saveInt(Context context, String key, int value){
        SharedPreferences settings = context.getSharedPreferences(FILE_CONFIG, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putInt(key, value);
        editor.apply();
    }

    private static int getIntValue(Context context, String key, int defValue){
        SharedPreferences settings = context.getSharedPreferences(FILE_CONFIG, Context.MODE_PRIVATE);
        return settings.getInt(key, defValue);
    }

    private static void saveBoolean(Context context, String key, boolean value){
        SharedPreferences settings = context.getSharedPreferences(FILE_CONFIG, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean(key, value);
        editor.apply();
    }

    private static boolean getBooleanValue(Context context, String key, boolean defValue){
        SharedPreferences settings = context.getSharedPreferences(FILE_CONFIG, Context.MODE_PRIVATE);
        return settings.getBoolean(key, defValue);
    }

    //config json 从assets中读取，或者从SLog/config.json路径下读取。
    private volatile Config mConfig;
    public void initConfig(Context context){
        String filePath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/SLog/config.json";
        File file = new File(filePath);
        // Both branches parse on the cached pool, so initConfig returns before loading is done.
        // Calling it again starts another load, and whichever finishes last sets mConfig.
        final Executor cached = ExecutorManager.getInstance().getCachedPool();
        if (file.exists() && file.canRead()) {
            cached.execute(() -> {
                try (BufferedReader bufferedReader = new BufferedReader(new FileReader(file))) {
                    StringBuilder stringBuilder = new StringBuilder();
                    String line;
                    while ((line = bufferedReader.readLine()) != null) {
                        // readLine drops line terminators, so lines are joined with no newline
                        // between them. JSON accepts this because line breaks only separate
                        // tokens.
                        stringBuilder.append(line);
                    }
                    String json = stringBuilder.toString();
                    // Gson returns null for empty input, so an empty file leaves mConfig null.
                    mConfig = new Gson().fromJson(json, Config.class);
                    Logcat.d("configs from file: " + mConfig);
                } catch (IOException e) {
                    // On a read failure mConfig keeps its previous value, which is null on the
                    // first load.
                    e.printStackTrace();
                }
            });
        }else {
            // The AssetManager is fetched on the calling thread, so the task captures it and not
            // the Context.
            AssetManager assetManager = context.getAssets();
            cached.execute(() -> {
                try (InputStream inputStream = assetManager.open("config.json")) {
                    // The buffer is sized from available(). The loop keeps reading until read
                    // returns no bytes, so when available() is short of the file size the loop
                    // simply takes more passes.
                    byte[] bytes = new byte[inputStream.available()];
                    int length;
                    StringBuilder stringBuilder = new StringBuilder();
                    while ((length = inputStream.read(bytes)) > 0) {
                        stringBuilder.append(new String(bytes, 0, length));
                    }
                    String json = stringBuilder.toString();
                    mConfig = new Gson().fromJson(json, Config.class);
                    Logcat.d("configs from assets: " + mConfig);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            });
        }
    }

    /**
     * Null until initConfig's background load has finished.
     */
    public CameraInfo.CameraUnDistortParameters getCameraUnDistortParameters(){
        // Reading the field once into a local keeps the null check and the call on the same
        // object, even if a later load replaces mConfig in between.
        Config config = mConfig;
        return config == null ? null : config.getCameraUnDistortParameters();
    }
}
