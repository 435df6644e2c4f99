/*
 * Keeps one active link to the image transmission hardware and picks it from a matching AOA
 * accessory, a matching USB serial device or, if settings allow, a wireless dual-stream client.
 * USB broadcasts and checkConnectWithIntent lead to the attach and detach handlers, which create
 * or replace connectionClient, push the cached listeners to it through applyListeners, and hand it
 * a Surface before connect is called. Listeners and surfaces set while no client exists are held
 * in fields and applied when a client is created; those set later go straight to the live client.
 * Link changes reach the app as ConnectionListener callbacks carrying the TYPE constants. release
 * unregisters the receiver, drops the singleton and frees the client.
 */
package com.selrevio.imagetransmission.connection;

import app.client.WirelessConfig;
import app.client.DoubleConnectionClient;

import aoa.AoaClient;

import connect.ConnAttribute;
import connect.ConnectManager;
import connect.ConnectWrapper;

import serial.UsbSerialClient;

import util.ExecutorManager;
import util.UsbDeviceMatcher;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.view.Surface;

import com.selrevio.imagetransmission.config.SettingsConfig;
import com.selrevio.imagetransmission.contract.protocol.IRCProtocolListener;
import com.selrevio.imagetransmission.contract.protocol.osd.IOSDInfoListener;
import com.selrevio.imagetransmission.decoder.IDecodeConfigListener;
import com.selrevio.imagetransmission.log.Logcat;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ConnectionManager {
    private static final String TAG = "ConnectionManager";

    /**
     * Receives the TYPE_USB, TYPE_AOA or TYPE_WIRELESS codes; every notify call is skipped while
     * this is null.
     */
    private ConnectionListener connectionListener;
    /**
     * These three listeners are cached so that applyListeners can attach them to each client built
     * later, including one that replaces a client of another transport.
     */
    private IRCProtocolListener cyraRiaListener;
    private IDecodeConfigListener decodeConfigListener;
    private IOSDInfoListener osdInfoListener;

    /**
     * frameListener goes to channel 1 of a DoubleConnectionClient or to the only channel of other
     * clients; secondFrameListener is used only by a DoubleConnectionClient, as channel 2.
     */
    private FrameListener frameListener;
    private FrameListener secondFrameListener;

    /**
     * The single active client: null until a device attaches or the wireless path builds one, and
     * replaced when an attach of another transport type arrives.
     */
    private ConnectManager connectionClient;
    /**
     * Read only by checkUsbConnectState; a wireless client is never built while this is null.
     */
    private WirelessConfig wirelessConfig;

    /**
     * Static caches for surfaces that arrive before any client exists; the creation paths hand
     * them to the new client.
     */
    private static Surface surfaceToDisplay;
    private static Surface secondSurfaceToDisplay;
    private Context context;

    /**
     * Built on the first getCameraController call made while the client is a
     * DoubleConnectionClient, then returned unchanged on later calls.
     */
    private ConnectWrapper cameraController;

    private static ConnectionManager instance;

    /**
     * The context is used only on the first call after start or after release; later calls ignore
     * their argument and return the existing manager.
     */
    public static ConnectionManager getInstance(Context context) {
        if (instance == null) {
            synchronized (ConnectionManager.class) {
                if (instance == null) {
                    instance = new ConnectionManager(context);
                }
            }
        }
        return instance;
    }

    /**
     * Registering here means USB attach and detach broadcasts start flowing to usbReceiver as soon
     * as the manager exists.
     */
    private ConnectionManager(Context context) {
        this.context = context;
        registerUsbReceiver();
    }

    /**
     * Probes in a fixed priority: the first matching accessory, then the first matching USB
     * device, each returning at once; only when neither matches is the wireless path tried.
     */
    private void checkUsbConnectState() {
        Logcat.d(TAG, "checkUsbConnectState..");
        UsbManager usbManager = (UsbManager) this.context.getSystemService(Context.USB_SERVICE);

        // 先检测 aoa
        UsbAccessory[] accessories = usbManager.getAccessoryList();
        if (accessories != null && accessories.length != 0) {
            for (UsbAccessory accessory : accessories) {
                if (UsbDeviceMatcher.isTargetAccessory(accessory)) {
                    onAoaAttached(accessory);
                    return;
                }
            }
        }
        //再检测USB设备：独享型
        HashMap<String, UsbDevice> deviceList = usbManager.getDeviceList();
        // HashMap order is unspecified, so with two matching devices either one may be the one
        // connected.
        if (deviceList.size() > 0) {
            UsbDevice device;
            for (Map.Entry<String, UsbDevice> entry: deviceList.entrySet()) {
                device = entry.getValue();
                if (UsbDeviceMatcher.isTargetDevice(device)) {
                    onUsbDeviceAttached(device);
                    return;
                }
            }
        } else {
            Logcat.w(TAG, "no usb device attached");
        }
        // 再检测wifi: socket
        if(!SettingsConfig.getSupportWirelessConnection(context)){
            return;
        }
        if (wirelessConfig != null && connectionClient == null) {
            // The inner callback ignores the type it is given and always reports TYPE_WIRELESS.
            connectionClient = new DoubleConnectionClient(context, wirelessConfig, new ConnectionListener() {
                @Override
                public void onConnected(int type) {
                    notifyConnected(ConnectionListener.TYPE_WIRELESS);
                }

                @Override
                public void onDisconnected(int type) {
                    notifyDisconnected(ConnectionListener.TYPE_WIRELESS);

                }
            });
            // Must run after the assignment above because applyListeners calls methods on
            // connectionClient.
            applyListeners();

            Logcat.d(TAG, "mConnectionClient: " + connectionClient
                    + ", mSurfaceToDisplay: " + surfaceToDisplay
                    + "mSecondSurfaceToDisplay: " + secondSurfaceToDisplay);
            // Cached surfaces are handed over so that video can be drawn once the wireless link
            // comes up.
            if (surfaceToDisplay != null) {
                connectionClient.onSurfaceCreated(surfaceToDisplay);
            }
            if (secondSurfaceToDisplay != null) {
                connectionClient.onSecondSurfaceCreated(secondSurfaceToDisplay);
            }
        }
    }

    /** aoa 设备插入：去连接 */
    private void onAoaAttached(UsbAccessory accessory) {
        if (UsbDeviceMatcher.isTargetAccessory(accessory)) {
            //检测当前是否已经连接了
            if (connectionClient != null && accessory.equals(connectionClient.getDevice())) {
                Logcat.w(TAG, "attached device is same to connected device " + accessory);
                return;
            } else {
                notifyConnected(ConnectionListener.TYPE_AOA);
            }

            // 根据连接类型实例化连接协议，避免重复申请
            if (connectionClient != null && !(connectionClient instanceof AoaClient)) {
                // The surface is taken before release so that the new AoaClient keeps drawing to
                // the same surface the old client had.
                Surface surface = connectionClient.getSurface();
                Logcat.d(TAG, "surface..." + surface);
                connectionClient.release();
                connectionClient = new AoaClient(context);
                if (surface != null) {
                    Logcat.d(TAG, "set surface...");
                    connectionClient.onSurfaceCreated(surface);
                }

                applyListeners();
            } else if (connectionClient == null) {
                connectionClient = new AoaClient(context);
                // A fresh client gets the static cached surface only when it does not report a
                // usable surface already.
                if (surfaceToDisplay != null && !connectionClient.isSurfaceAvailable()) {
                    Logcat.d(TAG, "set surface...");
                    connectionClient.onSurfaceCreated(surfaceToDisplay);
                }
                applyListeners();
            }
            // Also reached when an AoaClient already exists for a different accessory; that client
            // is reused rather than rebuilt.
            connectionClient.connect(accessory);
        } else {
            Logcat.d(TAG, "onAoaAttached, invalid accessory: " + accessory);
        }
    }

    /* aoa设备断开 */
    private void onAoaDetached(UsbAccessory accessory) {
        if (UsbDeviceMatcher.isTargetAccessory(accessory)) {
            if (connectionClient != null && connectionClient instanceof AoaClient) {
                this.connectionClient.disconnect(accessory);
            } else {
                Logcat.w(TAG, "mConnectionManager(" + connectionClient + ") is invalid type");
            }
        } else {
            Logcat.d(TAG, "onAoaDetached, invalid accessory: " + accessory);
        }

        // Sits outside the match check, so TYPE_AOA disconnected is reported for any accessory
        // detach, and the client is kept rather than released.
        notifyDisconnected(ConnectionListener.TYPE_AOA);
    }

    /** 独享型设备插入*/
    private void onUsbDeviceAttached(UsbDevice device) {
        if (UsbDeviceMatcher.isTargetDevice(device)) {
            // Unlike the AOA path, TYPE_USB connected is reported before the duplicate check, so
            // re-attaching the device already held still notifies once more.
            notifyConnected(ConnectionListener.TYPE_USB);
            //检测当前是否已经连接了
            if (connectionClient != null && device.equals(connectionClient.getDevice())) {
                Logcat.w(TAG, "attached device is same to connected device " + device);
                return;
            }

            // 根据连接类型实例化连接协议，避免重复申请
            if (connectionClient != null && !(connectionClient instanceof UsbSerialClient)) {
                Surface surface = connectionClient.getSurface();
                Logcat.d(TAG, "surface..." + surface);
                connectionClient.release();
                connectionClient = new UsbSerialClient(context);
                if (surface != null) {
                    connectionClient.onSurfaceCreated(surface);
                }

                applyListeners();
            } else if (connectionClient == null) {
                connectionClient = new UsbSerialClient(context);
                if (surfaceToDisplay != null && !connectionClient.isSurfaceAvailable()) {
                    Logcat.d(TAG, "set surface...");
                    connectionClient.onSurfaceCreated(surfaceToDisplay);
                }
                applyListeners();
            }
            connectionClient.connect(device);
        }
    }

    /** 独享型设备断开*/
    private void onUsbDeviceDetached(UsbDevice device) {
        if (UsbDeviceMatcher.isTargetDevice(device)) {
            if (connectionClient != null && connectionClient instanceof UsbSerialClient) {
                this.connectionClient.disconnect(device);
            } else {
                Logcat.w(TAG, "mConnectionManager(" + connectionClient + ") is invalid type");
            }
            // Only matching devices report TYPE_USB disconnected; the client stays for a later
            // attach.
            notifyDisconnected(ConnectionListener.TYPE_USB);
        }
    }

    private void notifyConnected(int type) {
        if(null != connectionListener){
            connectionListener.onConnected(type);
        }
    }

    /**
     * Needs a non-null connectionClient; a cached listener that is null is skipped, so the client
     * keeps any listener it already has.
     */
    private void applyListeners() {
        if (this.cyraRiaListener != null) {
            connectionClient.setProtocolListener(this.cyraRiaListener);
        }
        if (decodeConfigListener != null) {
            connectionClient.setDecodeConfigListener(decodeConfigListener);
        }
        if (osdInfoListener != null) {
            connectionClient.setOsdInfoListener(osdInfoListener);
        }
        if (frameListener != null) {
            // A DoubleConnectionClient takes a channel index, with 1 for the first stream and 2
            // for the second.
            if(connectionClient instanceof DoubleConnectionClient){
                ((DoubleConnectionClient) connectionClient).setFrameListener(1, frameListener);
            } else {
                connectionClient.setFrameListener(frameListener);
            }
        }
        if (secondFrameListener != null && connectionClient instanceof DoubleConnectionClient) {
            ((DoubleConnectionClient)connectionClient).setFrameListener(2, secondFrameListener);
        }
    }

    private void notifyDisconnected(int type) {
        if (connectionListener != null) {
            connectionListener.onDisconnected(type);
        }
    }

    /**
     * All four USB attach and detach actions are handled by usbReceiver.
     */
    private void registerUsbReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        filter.addAction(UsbManager.ACTION_USB_ACCESSORY_DETACHED);
        filter.addAction(UsbManager.ACTION_USB_ACCESSORY_ATTACHED);
        context.registerReceiver(usbReceiver, filter);
    }

    /**
     * unregisterReceiver throws IllegalArgumentException, a RuntimeException, when the receiver is
     * not registered, as on a second release; it is caught and only printed.
     */
    private void unregisterUsbReceiver() {
        try {
            this.context.unregisterReceiver(usbReceiver);
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
    }

    /** use wireless connection */
    public void setWirelessUrl(String url, String platformName) {
        // config with the camera address of the settings
        setWirelessConfig(url, platformName, SettingsConfig.getRcUrl(context));
    }

    /**
     * @param url           : 192.168.144.11:5766
     * @param platformName  : iPhone
     * @param cameraIpAndPort   : 192.168.144.12:5864
     */
    void setWirelessConfig(String url, String platformName, String cameraIpAndPort) {
        // The config object is reused, so later calls overwrite its fields. A client is built from
        // it only in checkUsbConnectState while no client exists.
        if (this.wirelessConfig == null) {
            this.wirelessConfig = new WirelessConfig();
        }
        this.wirelessConfig.setRcUrl(cameraIpAndPort);
        this.wirelessConfig.setSecondaryUrl(url);
        this.wirelessConfig.setPrimaryUrl(platformName);
    }

    /** 第二路 FrameListener 只对双通道连接生效 */
    public void setFrameListeners(FrameListener first, FrameListener second) {
        // Passing null clears the cache, but the live client keeps its old listener because nulls
        // are not pushed below.
        this.frameListener = first;
        this.secondFrameListener = second;

        if(connectionClient != null) {
            if (frameListener != null) {
                if(connectionClient instanceof DoubleConnectionClient){
                    ((DoubleConnectionClient) connectionClient).setFrameListener(1, frameListener);
                } else {
                    connectionClient.setFrameListener(frameListener);
                }
            }
            if (secondFrameListener != null && connectionClient instanceof DoubleConnectionClient) {
                ((DoubleConnectionClient)connectionClient).setFrameListener(2, secondFrameListener);
            }
        }
    }

    /** 更新视频流链路 */
    public void updateVideoUrl(int type, String url, boolean restart) {
        // Does nothing unless the active client is a DoubleConnectionClient.
        if (connectionClient instanceof DoubleConnectionClient) {
            ((DoubleConnectionClient) connectionClient).updateUrl(type, url, restart);
        }
    }

    public void release() {
        // Unregistering first stops further USB broadcasts from reaching the handlers.
        unregisterUsbReceiver();

        // Clearing the singleton makes the next getInstance build a new manager that registers its
        // receiver again.
        instance = null;
        if (connectionClient != null) {
            // The protocol listener is detached from the client before the client is released.
            connectionClient.setProtocolListener(null);
            connectionClient.release();
            connectionClient = null;
        }

        surfaceToDisplay = null;
        cyraRiaListener = null;
        decodeConfigListener = null;
        osdInfoListener = null;
        // Releases the shared ExecutorManager singleton as well.
        ExecutorManager.getInstance().release();
    }

    /**
     * Checks the accessory extra first, then the device extra; only with neither, or with a null
     * intent, does it run the full scan in checkUsbConnectState.
     */
    public void checkConnectWithIntent(Intent intent) {
        if (intent != null) {
            UsbAccessory accessory = intent.getParcelableExtra(UsbManager.EXTRA_ACCESSORY);
            Logcat.d(TAG, "accessory: " + accessory);
            if (accessory != null) {
                onAoaAttached(accessory);
            } else {
                UsbDevice usbDevice = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                Logcat.d(TAG, "usbDevice: " + usbDevice);
                if (usbDevice != null) {
                    onUsbDeviceAttached(usbDevice);
                } else {
                    checkUsbConnectState();
                }
            }
        } else {
            checkUsbConnectState();
        }
    }

    public void setConnectionListener(ConnectionListener connectionListener) {
        this.connectionListener = connectionListener;
    }

    public void setCyraRiaListener(IRCProtocolListener cyraRiaListener) {
        // Cached for clients created later through applyListeners, and given to a live client.
        this.cyraRiaListener = cyraRiaListener;
        if (connectionClient != null) {
            this.connectionClient.setProtocolListener(cyraRiaListener);
        }
    }

    public void setDecodeConfigListener(IDecodeConfigListener decodeConfigListener) {
        // Same rule as setCyraRiaListener.
        this.decodeConfigListener = decodeConfigListener;
        if (connectionClient != null) {
            connectionClient.setDecodeConfigListener(decodeConfigListener);
        }
    }

    public void setOsdInfoListener(IOSDInfoListener osdInfoListener) {
        // Same rule as setCyraRiaListener.
        this.osdInfoListener = osdInfoListener;
        if (connectionClient != null) {
            this.connectionClient.setOsdInfoListener(osdInfoListener);
        }
    }

    /**
     * Each action reads its device or accessory extra from the intent and passes it to the
     * matching handler; other actions are ignored.
     */
    private BroadcastReceiver usbReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Logcat.d(TAG, "action: " + action);
            if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
                UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                onUsbDeviceAttached(device);
            } else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
                UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                onUsbDeviceDetached(device);
            } else if (UsbManager.ACTION_USB_ACCESSORY_DETACHED.equals(action)) {
                UsbAccessory accessory = intent.getParcelableExtra(UsbManager.EXTRA_ACCESSORY);
                onAoaDetached(accessory);
            } else if (UsbManager.ACTION_USB_ACCESSORY_ATTACHED.equals(action)) {
                UsbAccessory accessory = intent.getParcelableExtra(UsbManager.EXTRA_ACCESSORY);
                onAoaAttached(accessory);
            }
        }
    };

    /** 当 surface 已经 ready之后直接调用就行*/
    public void notifySurfaceCreate(Surface surface) {
        Logcat.d(TAG, "notifySurfaceCreate, surface: " + surface);
        // With a live client the surface goes straight to it and is not cached; otherwise it is
        // cached for the next client built.
        if (connectionClient != null) {
            connectionClient.onSurfaceCreated(surface);
        } else {
            Logcat.d(TAG, "device not connected yet, cache surface");
            surfaceToDisplay = surface;
        }
    }

    public void notifySurfaceDestroy(Surface surface) {
        Logcat.d(TAG, "notifySurfaceDestroy, surface: " + surface);
        if (connectionClient != null) {
            connectionClient.onSurfaceDestroyed(surface);
        }
        // The cache is cleared even when a client exists, so a later client will not get a
        // destroyed surface.
        surfaceToDisplay = null;
    }

    public void notifySecondSurfaceCreate(Surface surface) {
        Logcat.d(TAG, "notifySecondSurfaceCreate, surface: " + surface);
        if (connectionClient != null) {
            connectionClient.onSecondSurfaceCreated(surface);
        } else {
            Logcat.d(TAG, "device not connected yet, cache surface");
            // Cached only while no client exists, the same as the first surface.
            secondSurfaceToDisplay = surface;
        }
    }

    public void notifySecondSurfaceDestroy(Surface surface) {
        Logcat.d(TAG, "notifySecondSurfaceDestroy, surface: " + surface);
        if (connectionClient != null) {
            connectionClient.onSecondSurfaceDestroyed(surface);
        }
        secondSurfaceToDisplay = null;
    }

    /**
     * 获取所有已连接的设备
     */
    public List<ConnAttribute> getConnectionAttrs() {
        // Returns a new empty list when no client exists, so callers never receive null.
        if (connectionClient != null) {
            return connectionClient.getAttributes();
        }
        return new ArrayList<>();
    }

    /** 获取相机对象，以执行相机指令*/
    public ConnectWrapper getCameraController() {
        // Returns null whenever the active client is not a DoubleConnectionClient, including when
        // no client exists.
        if (connectionClient instanceof DoubleConnectionClient) {
            if (cameraController == null) {
                cameraController = new ConnectWrapper((DoubleConnectionClient) connectionClient);
            }
            return cameraController;
        }
        return null;
    }

    /**
     * 判断连接协议其中一条链路的视频解码界面是否可刷新
     */
    public boolean isSurfaceAvailable() {
        // With no client this returns true, so callers treat the surface as available before any
        // connection.
        if (connectionClient != null) {
            return connectionClient.isSurfaceAvailable();
        }
        return true;
    }

    public String getSDKVersion(){
        // A fixed string returned without reading any client.
        return "2.5.12";
    }
}
