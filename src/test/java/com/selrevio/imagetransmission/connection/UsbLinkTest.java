package com.selrevio.imagetransmission.connection;

import static com.selrevio.imagetransmission.TestHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Parcelable;

import com.selrevio.imagetransmission.TestHost;
import com.selrevio.imagetransmission.contract.protocol.IRCProtocolListener;
import com.selrevio.imagetransmission.contract.protocol.Param24G;

import fantastic.ControlPacket;
import fantastic.CyraRiaV1;
import fantastic.CyraRiaV2;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = UsbLinkTest.DeviceEnd.class)
public class UsbLinkTest {
    private static final byte[] FRAME = {0, 0, 0, 1, 0x65, 0x11, 0x22, 0x33};

    private final Context context = RuntimeEnvironment.getApplication();
    private final List<String> events = new CopyOnWriteArrayList<>();
    private final List<Object> reports = new CopyOnWriteArrayList<>();
    private final List<byte[]> frames = new CopyOnWriteArrayList<>();
    private ConnectionManager manager;
    private final IRCProtocolListener rcListener = (IRCProtocolListener) Proxy.newProxyInstance(getClass().getClassLoader(),
            new Class<?>[]{IRCProtocolListener.class}, (proxy, method, args) -> reports.add(args[0]));

    /** The USB manager, keeping the device end of the connection that the SDK opens. */
    @Implements(UsbManager.class)
    public static class DeviceEnd extends ShadowUsbManager {
        static volatile UsbDeviceConnection opened;

        @Implementation
        @Override
        protected UsbDeviceConnection openDevice(UsbDevice device) {
            opened = super.openDevice(device);
            return opened;
        }
    }

    @Before
    public void setUp() {
        TestHost.registerDecoders();
        manager = ConnectionManager.getInstance(context);
        manager.setConnectionListener(new ConnectionListener() {
            @Override
            public void onConnected(int type) {
                events.add("connected " + type);
            }

            @Override
            public void onDisconnected(int type) {
                events.add("disconnected " + type);
            }
        });
        manager.setCyraRiaListener(rcListener);
        manager.setFrameListeners(TestHost.counting(frames), null);
        // the app's surface comes before the attach
        manager.notifySurfaceCreate(TestHost.surface());
        DeviceEnd.opened = null;
    }

    @After
    public void tearDown() {
        manager.release();
    }

    private static byte[] concat(byte[]... parts) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) out.write(part);
        return out.toByteArray();
    }

    private static byte[] rc24G(ControlPacket packet) {
        return packet.set(130, 0, new byte[]{0x6C, 0x09, 0, 0}).getBytes();
    }

    private static final UsbAccessory ACCESSORY = new UsbAccessory("SIYI", "android.usbaoa", "link", "1.0", null, "1");

    /** The accessory file holds what the accessory sends. */
    private static File accessoryFile(byte[] sent) throws Exception {
        File accessoryFile = new File(RuntimeEnvironment.getTempDirectory().createIfNotExists("usb-accessory").toFile(),
                "usb-accessory-file");
        Files.write(accessoryFile.toPath(), sent);
        return accessoryFile;
    }

    @Test
    public void accessoryLinkCarriesRcReportsAndVideo() throws Exception {
        File accessoryFile = accessoryFile(concat(rc24G(new CyraRiaV2()),
                new CyraRiaV2().set(0x90, 0, FRAME).getBytes(),
                new CyraRiaV2().set(43, ControlPacket.FLAG_NEED_ACK, new byte[13]).getBytes()));
        Intent attached = new Intent(UsbManager.ACTION_USB_ACCESSORY_ATTACHED).putExtra(UsbManager.EXTRA_ACCESSORY, ACCESSORY);
        context.sendBroadcast(attached);
        assertTrue(waitFor(() -> frames.size() == 1 && reports.size() == 2, 10000));
        assertEquals(2412, ((Param24G) reports.get(0)).getFrequency());
        assertEquals(1, frames.get(0)[3]);
        assertTrue(waitFor(() -> TestHost.codecInputs.get() > 0, 5000));
        assertEquals("android.usbaoa", manager.getConnectionAttrs().get(0).getName());
        assertTrue(waitFor(() -> ackIn(accessoryFile), 5000));

        context.sendBroadcast(attached);
        TestHost.idle(100);
        context.sendBroadcast(new Intent(UsbManager.ACTION_USB_ACCESSORY_DETACHED).putExtra(UsbManager.EXTRA_ACCESSORY, ACCESSORY));
        TestHost.idle(100);
        assertEquals(List.of("connected 1", "disconnected 1"), events);
        assertTrue(manager.getConnectionAttrs().isEmpty());
    }

    /** The accessory file also takes what the SDK writes: a decode-config ack among them. */
    private static boolean ackIn(File file) {
        try {
            byte[] bytes = Files.readAllBytes(file.toPath());
            for (int i = 0; i + 18 <= bytes.length; i++) {
                if (bytes[i] == 0x55 && bytes[i + 1] == 0x66 && bytes[i + 4] == ControlPacket.FLAG_ACK && bytes[i + 9] == 43) {
                    return true;
                }
            }
        } catch (Exception ignored) {
            // not written yet
        }
        return false;
    }

    private static UsbDevice device(int vendor, int product) {
        UsbInterface bulk = new UsbInterface(0, 0, "bulk", UsbConstants.USB_CLASS_VENDOR_SPEC, 0, 0);
        bulk.setEndpoints(new Parcelable[]{
                new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0),
                new UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0)});
        UsbConfiguration configuration = new UsbConfiguration(1, "c", 0, 0);
        configuration.setInterfaces(new Parcelable[]{bulk});
        return new UsbDevice.Builder("/dev/bus/usb/001/00" + product % 10, vendor, product, 0, 0, 0, "maker", "link", "1.0",
                new UsbConfiguration[]{configuration}, "1", false, false, false, false, false).build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return "1";
                    }
                });
    }

    @Test
    public void exclusiveDeviceLinkCarriesRcReportsAndVideo() throws Exception {
        UsbDevice other = device(0x1234, 0x5678);
        UsbDevice target = device(0x0485, 0x5742);
        shadowOf((UsbManager) context.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(target, true);
        context.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, other));
        TestHost.idle(100);
        assertTrue(events.isEmpty());

        manager.checkConnectWithIntent(new Intent().putExtra(UsbManager.EXTRA_DEVICE, target));
        assertEquals(1, manager.getConnectionAttrs().size());
        byte[] data = concat(rc24G(new CyraRiaV1()), new CyraRiaV1().set(0x90, 0, FRAME).getBytes(),
                new CyraRiaV1().set(43, ControlPacket.FLAG_NEED_ACK, new byte[13]).getBytes());
        // the device sends whole packets of 64 bytes
        shadowOf(DeviceEnd.opened).writeIncomingData(concat(data, new byte[64 - data.length % 64]));
        assertTrue(waitFor(() -> frames.size() == 1 && reports.size() == 2, 10000));
        assertEquals(2412, ((Param24G) reports.get(0)).getFrequency());
        InputStream written = shadowOf(DeviceEnd.opened).getOutgoingDataStream();
        assertTrue(waitFor(() -> available(written) >= 10, 5000));
        byte[] ack = new byte[10];
        assertEquals(10, written.read(ack));
        assertEquals(ControlPacket.FLAG_ACK, ack[2]);
        assertEquals(43, ack[7]);

        context.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, target));
        TestHost.idle(100);
        assertEquals(List.of("connected 0", "disconnected 0"), events);
        assertTrue(manager.getConnectionAttrs().isEmpty());
    }

    @Test
    public void exclusiveDeviceConnectsAfterAnAccessoryLink() throws Exception {
        accessoryFile(new byte[0]);
        manager.setCyraRiaListener(null);
        context.sendBroadcast(new Intent(UsbManager.ACTION_USB_ACCESSORY_ATTACHED).putExtra(UsbManager.EXTRA_ACCESSORY, ACCESSORY));
        TestHost.idle(100);
        // the app's listener comes while the accessory link is up
        manager.setCyraRiaListener(rcListener);
        context.sendBroadcast(new Intent(UsbManager.ACTION_USB_ACCESSORY_DETACHED).putExtra(UsbManager.EXTRA_ACCESSORY, ACCESSORY));
        TestHost.idle(100);

        UsbDevice target = device(0x0485, 0x5742);
        shadowOf((UsbManager) context.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(target, true);
        context.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, target));
        TestHost.idle(100);
        assertEquals(List.of("connected 1", "disconnected 1", "connected 0"), events);
        assertNotNull(DeviceEnd.opened);
        shadowOf(DeviceEnd.opened).writeIncomingData(Arrays.copyOf(rc24G(new CyraRiaV1()), 64));
        assertTrue(waitFor(() -> reports.size() == 1, 10000));
        assertEquals(2412, ((Param24G) reports.get(0)).getFrequency());
    }

    private static int available(InputStream stream) {
        try {
            return stream.available();
        } catch (Exception e) {
            return 0;
        }
    }
}
