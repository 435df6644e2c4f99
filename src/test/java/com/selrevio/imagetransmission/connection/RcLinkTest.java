package com.selrevio.imagetransmission.connection;

import static com.selrevio.imagetransmission.TestHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.selrevio.imagetransmission.StandIn;
import com.selrevio.imagetransmission.TestHost;
import com.selrevio.imagetransmission.config.SettingsConfig;
import com.selrevio.imagetransmission.contract.protocol.DeviceInfo;
import com.selrevio.imagetransmission.contract.protocol.IRCProtocolListener;
import com.selrevio.imagetransmission.contract.protocol.Param24G;
import com.selrevio.imagetransmission.contract.protocol.Param58G;
import com.selrevio.imagetransmission.contract.protocol.osd.IOSDInfoListener;
import com.selrevio.imagetransmission.contract.protocol.osd.RcChannel;
import com.selrevio.imagetransmission.decoder.DecodeConfig;
import com.selrevio.imagetransmission.lib.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Proxy;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class RcLinkTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final Map<String, List<Object[]>> calls = new ConcurrentHashMap<>();
    private ConnectionManager manager;

    @Before
    public void setUp() {
        // getInstance returns a shared manager, so tearDown releases it after every test.
        manager = ConnectionManager.getInstance(context);
    }

    @After
    public void tearDown() {
        manager.release();
    }

    /** A listener of the given type that records every call by method name. */
    private <T> T recorder(Class<T> type) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, method, args) -> {
            // Keyed by method name, with every call's arguments kept in order; since every call
            // returns null, only void listener methods can be recorded.
            calls.computeIfAbsent(method.getName(), k -> new CopyOnWriteArrayList<>()).add(args);
            return null;
        }));
    }

    private Object arg(String method, int index) {
        // The first call's argument; if the method was never called, calls.get returns null and
        // this throws.
        return calls.get(method).get(0)[index];
    }

    private void connectRc(int rcPort, String videoUrl) {
        SettingsConfig.setRcUrl(context, "127.0.0.1:" + rcPort);
        // Tests without a camera pass null as the video URL.
        manager.setWirelessUrl(null, videoUrl);
        manager.checkConnectWithIntent(null);
    }

    /** A camera that answers nothing and keeps the request lines it gets. */
    private static List<String> silentCamera(ServerSocket server) {
        List<String> lines = new CopyOnWriteArrayList<>();
        Thread thread = new Thread(() -> {
            // Takes one connection and never replies; RTSP requests are text lines, so a request's
            // first line starts with its method name.
            try (Socket socket = server.accept();
                 BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()))) {
                String line;
                while ((line = in.readLine()) != null) lines.add(line);
            } catch (Exception ignored) {
                // closed
            }
        });
        thread.setDaemon(true);
        thread.start();
        return lines;
    }

    @Test
    public void rcResetAuthenticatesTheVideoClient() throws Exception {
        int rcPort = StandIn.freePort();
        try (ServerSocket camera = new ServerSocket(0); StandIn rc = StandIn.rc(rcPort, "47:")) {
            List<String> requests = silentCamera(camera);
            connectRc(rcPort, "rtsp://127.0.0.1:" + camera.getLocalPort() + "/main");

            // An OPTIONS line means the video client has started its RTSP exchange.
            assertTrue(waitFor(() -> requests.stream().anyMatch(l -> l.startsWith("OPTIONS ")), 20000));
            // Six host seconds, past the five after which the other test sees the failure toast,
            // must pass without any toast.
            TestHost.idle(6000);
            assertNull(ShadowToast.getLatestToast());
        }
    }

    @Test
    public void withoutResetTheFailureToastShows() throws Exception {
        int rcPort = StandIn.freePort();
        // No frames are given, so the RC side never sends the frame of command 47.
        try (ServerSocket camera = new ServerSocket(0); StandIn rc = StandIn.rc(rcPort)) {
            List<String> requests = silentCamera(camera);
            connectRc(rcPort, "rtsp://127.0.0.1:" + camera.getLocalPort() + "/main");
            // A received frame of command 0 shows the link is up before the host clock is moved
            // on.
            assertTrue(rc.await(l -> l.startsWith("recv cmd=0"), 10000));

            TestHost.idle(5000);
            assertEquals(context.getString(R.string.authentic_failed), ShadowToast.getTextOfLatestToast());
            // Two real seconds with the looper running, giving a delayed connect time to appear.
            waitFor(() -> false, 2000);
            assertTrue(requests.isEmpty());
        }
    }

    @Test
    public void rcReportsReachProtocolListenerAndDecodeConfigIsAcked() throws Exception {
        int rcPort = StandIn.freePort();
        // Payload of the command 43 frame; the assertions below give the values the listener must
        // see from it.
        String decodeConfig = "f401" + "c800" + "6400" + "3200" + "0a141e2832";
        try (StandIn rc = StandIn.rc(rcPort, "130:" + ints(2412, 3, 900, 98, 10, 20, 30),
                "131:" + ints(-60, 25, 1, 2, 3, 4, 80, 5800, 149), "72:03020100060504000a0908000d0c0b00",
                "43:" + decodeConfig + ":ack")) {
            manager.setCyraRiaListener(recorder(IRCProtocolListener.class));
            connectRc(rcPort, null);

            // The client's reply must match buildControlCommand: command 43, flags 2, which is
            // FLAG_ACK, and no payload.
            assertTrue(rc.await(l -> l.equals("recv cmd=43 flags=2 payload="), 10000));
            // Four distinct listener methods, one per report, must each have been called.
            assertTrue(waitFor(() -> calls.size() == 4, 5000));
            Param24G p24 = (Param24G) arg("onParam24G", 0);
            assertEquals(2412, p24.getFrequency());
            assertEquals(30, p24.getVideoDownload());
            Param58G p58 = (Param58G) arg("onParam58G", 0);
            assertEquals(-60, p58.getSignal());
            assertEquals(149, p58.getChannel());
            DeviceInfo info = (DeviceInfo) arg("onDeviceInfo", 0);
            assertEquals("1.2.3", info.getRcuVer());
            assertEquals("11.12.13", info.getSkyEndImageTransVer());
            DecodeConfig config = (DecodeConfig) arg("onDecodeConfig", 0);
            assertEquals(5.0f, config.getDecodeRate1(), 0.001);
            assertEquals(0.5f, config.getDecodeRate4(), 0.001);
            assertEquals(50, config.getCacheL5());
        }
    }

    @Test
    public void osdFramesOfEveryKindReachTheListener() throws Exception {
        int rcPort = StandIn.freePort();
        List<String> frames = new ArrayList<>();
        // A 33-byte channel table whose values are 2-byte little-endian numbers, as at 14 and 24.
        byte[] channels = new byte[33];
        channels[14] = (byte) 0xDC;
        channels[15] = 0x05; // channel 8: 1500
        channels[24] = 0x08;
        channels[25] = 0x07; // channel 13: 1800
        byte[] badTemperature = osd(5, new byte[]{(byte) 0xE7, 0x03});
        // Bumping the sum byte makes the frame fail its check, so its 999 must not reach the
        // listener; only the frame sent later gives a pressure-temperature call.
        badTemperature[badTemperature.length - 1]++;
        frames.add("138:" + hex(badTemperature));
        byte[] battery = osd(2, new byte[]{(byte) 0xE8, 0x03, 0x0A, 0x00, 0x4B});
        // a stray byte, then a frame split across two reads
        frames.add("138:00" + hex(Arrays.copyOfRange(battery, 0, 6)));
        // The first part held the 5-byte header and the first payload byte; the remaining five
        // bytes arrive in this next read.
        frames.add("138:" + hex(Arrays.copyOfRange(battery, 6, battery.length)));
        frames.add("138:" + hex(osd(9, channels)));
        // A valid temperature frame whose payload FA 00, 250, must reach the listener as 25.0.
        frames.add("138:" + hex(osd(5, new byte[]{(byte) 0xFA, 0x00})));
        for (int kind = 1; kind <= 16; kind++) {
            // Every other kind from 1 to 16 gets a 40-byte zero payload, so each kind is sent at
            // least once.
            if (kind != 2 && kind != 5 && kind != 9) frames.add("138:" + hex(osd(kind, new byte[40])));
        }
        try (StandIn rc = StandIn.rc(rcPort, frames.toArray(new String[0]))) {
            manager.setOsdInfoListener(recorder(IOSDInfoListener.class));
            connectRc(rcPort, null);

            // Sixteen distinct method names, matching the sixteen kinds; the corrupt frame adds no
            // name and no call.
            assertTrue(waitFor(() -> calls.size() == 16, 15000));
            // Payload E8 03 is 1000, asserted to arrive as 100.0; 4B is 75.
            assertEquals(100.0f, (float) arg("onBatteryInfo", 0), 0.001);
            assertEquals(75, arg("onBatteryInfo", 2));
            assertEquals(1, calls.get("onPressureTemperature").size());
            assertEquals(25.0f, (float) arg("onPressureTemperature", 0), 0.001);
            RcChannel rcChannel = (RcChannel) arg("onRcChannels", 0);
            assertEquals(1500, rcChannel.getRcChannel8());
            assertEquals(1800, rcChannel.getRcChannel13());
        }
    }

    /** An OSD frame: 0xCC, length, a spare byte, the kind, the payload and the byte sum. */
    private static byte[] osd(int kind, byte... payload) {
        // Five header bytes plus the sum byte; byte 3 stays zero.
        byte[] frame = new byte[payload.length + 6];
        frame[0] = (byte) 0xCC;
        frame[1] = (byte) payload.length;
        // The length goes low byte first in bytes 1 and 2.
        frame[2] = (byte) (payload.length >> 8);
        frame[4] = (byte) kind;
        System.arraycopy(payload, 0, frame, 5, payload.length);
        int sum = 0;
        for (int i = 0; i < frame.length - 1; i++) sum += frame[i] & 0xFF;
        // The cast keeps the sum's low byte; osd(5, FA 00) sums to 461, 0x1CD, and so ends in CD.
        frame[frame.length - 1] = (byte) sum;
        return frame;
    }

    private static String ints(int... values) {
        StringBuilder hex = new StringBuilder();
        // Each value becomes 4 bytes, low byte first, so 2412 gives 6c090000 and -60 gives
        // c4ffffff; >>> stops the top byte from sign-extending, where >> would print ffffffff for
        // it.
        for (int v : values) hex.append(String.format("%02x%02x%02x%02x", v & 0xFF, (v >> 8) & 0xFF, (v >> 16) & 0xFF, (v >>> 24)));
        return hex.toString();
    }

    private static String hex(byte[] bytes) {
        StringBuilder hex = new StringBuilder();
        // For a byte argument %x adds 256 to negative values, so (byte) 0xCC prints cc.
        for (byte b : bytes) hex.append(String.format("%02x", b));
        return hex.toString();
    }
}
