package com.selrevio.imagetransmission.connection;

import static com.selrevio.imagetransmission.TestHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.selrevio.imagetransmission.StandIn;
import com.selrevio.imagetransmission.TestHost;
import com.selrevio.imagetransmission.contract.protocol.camera.CameraInfo;
import com.selrevio.imagetransmission.decoder.DecodeFormat;

import connect.ConnAttribute;
import month.CameraSettings;
import month.ThermalTempInfo;
import month.TripodConfig;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Proxy;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class TcpVideoTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final Map<String, List<Object>> reports = new ConcurrentHashMap<>();
    private ConnectionManager manager;

    @Before
    public void setUp() {
        TestHost.registerDecoders();
        manager = ConnectionManager.getInstance(context);
    }

    @After
    public void tearDown() {
        manager.release();
    }

    /** The app's camera listener: keeps the first argument of every report by method name. */
    private CameraSettings cameraSettings() {
        return (CameraSettings) Proxy.newProxyInstance(CameraSettings.class.getClassLoader(),
                new Class<?>[]{CameraSettings.class}, (proxy, method, args) -> {
                    if (args == null) return "toString".equals(method.getName()) ? "app camera listener" : 0;
                    reports.computeIfAbsent(method.getName(), k -> new CopyOnWriteArrayList<>()).add(args[0]);
                    return null;
                });
    }

    private Object report(String name) {
        return reports.get(name).get(reports.get(name).size() - 1);
    }

    private void connect(int port, List<byte[]> frames, AtomicReference<DecodeFormat[]> formats) {
        manager.setDecodeConfigListener(formats::set);
        manager.setFrameListeners(TestHost.counting(frames), null);
        manager.setWirelessUrl(null, "127.0.0.1:" + port);
        manager.notifySurfaceCreate(TestHost.surface());
        manager.checkConnectWithIntent(null);
        manager.getCameraController().setCameraListener(cameraSettings());
    }

    @Test
    public void tcpCameraStreamsFramesAndReportsToTheApp() throws Exception {
        int port = StandIn.freePort();
        List<byte[]> frames = new CopyOnWriteArrayList<>();
        AtomicReference<DecodeFormat[]> formats = new AtomicReference<>();
        try (StandIn camera = StandIn.tcpCamera(port, "--video", StandIn.h264File(), "--fragment", "1500", "--lose", "9",
                "--answer", "0x83:01011000" + "0000e80319", "0x94:03020107", "0x80:01", "0x85:01", "0x87:02",
                "0xa2:0101000102030405",
                "--push", "0x89:19000000", "0x98:1e00", "0x9e:05", "0xa1:68656c6c6f", "0xb5:03", "0x81:0101",
                "0x8a:280a" + "b80b" + "3c0a" + "4000" + "3000" + "8002" + "e001" + "0000" + "0000", "0x91:01")) {
            connect(port, frames, formats);

            assertTrue(waitFor(() -> frames.size() >= 10 && reports.size() == 12, 30000));
            assertEquals(1, frames.get(0)[3]);
            assertTrue(formats.get()[0].toString().contains("mMediaMime='1'"));
            assertEquals(1, report("onRecordStatus"));
            assertEquals(true, report("setRecording"));
            assertEquals(2, report("setMode"));
            assertEquals(2.5f, (float) report("setGain"), 0.001);
            assertEquals(3.0f, (float) report("setZoom"), 0.001);
            assertEquals(5, report("setBitrate"));
            assertEquals("hello", report("setVersion"));
            assertEquals(3, report("setPalette"));
            assertEquals(1, report("setDecodeConfig"));
            assertEquals(26.0f, ((ThermalTempInfo) report("setParser")).getMinTemp(), 0.001);
            assertEquals(48, ((ThermalTempInfo) report("setParser")).getPointY());
            TripodConfig tripod = (TripodConfig) report("setVideoConfig");
            assertEquals(1, tripod.getMode());
            assertEquals(5, tripod.getStitchingMode());
            assertEquals(7, ((CameraInfo) report("onCameraInfo")).getIndex());

            int year = Calendar.getInstance().get(Calendar.YEAR);
            String dateTime = String.format("recv cmd=0x91 payload=%02x%02x", year & 0xFF, year >> 8);
            assertTrue(camera.await(l -> l.startsWith(dateTime), 5000));

            ConnAttribute attribute = manager.getConnectionAttrs().get(0);
            assertEquals("127.0.0.1:" + port, attribute.getName());
            assertTrue(attribute.getLossCount() > 0);
            assertTrue(attribute.getSeq() > 10);
        }
    }

    @Test
    public void framesSplitIntoFragmentsWithNoneLostCountNoLoss() throws Exception {
        int port = StandIn.freePort();
        List<byte[]> frames = new CopyOnWriteArrayList<>();
        try (StandIn camera = StandIn.tcpCamera(port, "--video", StandIn.h264File(), "--fragment", "20",
                "--answer", "0x83:01011000" + "0000e80319")) {
            connect(port, frames, new AtomicReference<>());

            assertTrue(waitFor(() -> frames.size() >= 10, 30000));
            assertEquals(0, manager.getConnectionAttrs().get(0).getLossCount());
        }
    }

    @Test
    public void droppedLinkReportsRecordStatusZero() throws Exception {
        int port = StandIn.freePort();
        try (StandIn camera = StandIn.tcpCamera(port, "--answer", "0x80:01", "0x84:", "--close-after", "1")) {
            connect(port, new CopyOnWriteArrayList<>(), new AtomicReference<>());

            assertTrue(waitFor(() -> reports.containsKey("onRecordStatus")
                    && reports.get("onRecordStatus").contains(0), 20000));
            assertEquals(1, reports.get("onRecordStatus").get(0));
        }
    }
}
