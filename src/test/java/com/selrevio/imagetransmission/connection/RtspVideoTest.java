package com.selrevio.imagetransmission.connection;

import static com.selrevio.imagetransmission.TestHost.counting;
import static com.selrevio.imagetransmission.TestHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.selrevio.imagetransmission.StandIn;
import com.selrevio.imagetransmission.TestHost;
import com.selrevio.imagetransmission.config.SettingsConfig;
import com.selrevio.imagetransmission.decoder.DecodeFormat;

import app.client.Address;
import connect.ConnAttribute;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class RtspVideoTest {
    private final Context context = RuntimeEnvironment.getApplication();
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

    @Test
    public void rtspStreamReachesFrameListenerAfterRcReset() throws Exception {
        int cameraPort = StandIn.freePort();
        int rcPort = StandIn.freePort();
        try (StandIn camera = StandIn.rtspCamera(cameraPort, "h264", "/main", "--user", "user", "--password", "secret");
             StandIn rc = StandIn.rc(rcPort, "47:")) {
            SettingsConfig.setRcUrl(context, "127.0.0.1:" + rcPort);
            List<Integer> connected = new CopyOnWriteArrayList<>();
            AtomicReference<DecodeFormat[]> formats = new AtomicReference<>();
            List<byte[]> frames = new CopyOnWriteArrayList<>();
            manager.setConnectionListener(new ConnectionListener() {
                @Override
                public void onConnected(int type) {
                    connected.add(type);
                }

                @Override
                public void onDisconnected(int type) {
                }
            });
            manager.setDecodeConfigListener(formats::set);
            manager.setFrameListeners(counting(frames), null);
            manager.setWirelessUrl(null, "rtsp://user:secret@127.0.0.1:" + cameraPort + "/main");
            manager.notifySurfaceCreate(TestHost.surface());
            manager.checkConnectWithIntent(null);

            assertTrue(waitFor(() -> frames.size() >= 5, 30000));
            assertEquals(ConnectionListener.TYPE_WIRELESS, (int) connected.get(0));
            assertTrue(formats.get()[0].toString().contains("mMediaMime='1'"));
            byte[] frame = frames.get(frames.size() - 1);
            assertEquals(1, frame[3]);
        }
    }

    @Test
    public void twoStreamsAreUpdatedAndReported() throws Exception {
        int cameraPort = StandIn.freePort();
        int rcPort = StandIn.freePort();
        String main = "rtsp://127.0.0.1:" + cameraPort + "/main";
        String second = "rtsp://127.0.0.1:" + cameraPort + "/second";
        try (StandIn camera = StandIn.rtspCamera(cameraPort, "h264", "/main", "/second");
             StandIn rc = StandIn.rc(rcPort, "47:")) {
            SettingsConfig.setRcUrl(context, "127.0.0.1:" + rcPort);
            List<byte[]> first = new CopyOnWriteArrayList<>();
            List<byte[]> secondFrames = new CopyOnWriteArrayList<>();
            // set once, before connecting, as an app does: the second client is made 100 ms later
            manager.setFrameListeners(counting(first), counting(secondFrames));
            manager.setWirelessUrl(second, main);
            manager.notifySurfaceCreate(TestHost.surface());
            manager.notifySecondSurfaceCreate(TestHost.surface());
            manager.checkConnectWithIntent(null);

            assertTrue(waitFor(() -> first.size() >= 3 && secondFrames.size() >= 3, 30000));
            List<ConnAttribute> attrs = manager.getConnectionAttrs();
            assertEquals(2, attrs.size());
            assertEquals(main, attrs.get(0).getName());
            assertEquals(second, attrs.get(1).getName());
            assertTrue(attrs.get(0).getReceivedBytes() > 0);
            assertEquals(0, attrs.get(0).getLossCount());

            manager.updateVideoUrl(2, "", false);
            assertEquals(1, manager.getConnectionAttrs().size());

            manager.updateVideoUrl(1, second, true);
            first.clear();
            assertTrue(waitFor(() -> first.size() >= 3, 30000));
            assertEquals(second, manager.getConnectionAttrs().get(0).getName());
        }
    }

    /**
     * A scripted camera: the first DESCRIBE is refused with 401 and a Digest challenge, the second
     * with 461; the third is answered in two writes, with the base url as the track. The first PLAY
     * is refused.
     */
    @Test
    public void scriptedCameraRetriesRefusedRequests() throws Exception {
        int rcPort = StandIn.freePort();
        Map<String, String> seen = new ConcurrentHashMap<>();
        try (ServerSocket server = new ServerSocket(0);
             StandIn rc = StandIn.rc(rcPort, "47:")) {
            String url = "rtsp://127.0.0.1:" + server.getLocalPort() + "/main";
            connectToScripted(server, seen, rcPort, "rtsp://user:secret@127.0.0.1:" + server.getLocalPort() + "/main");

            assertTrue(waitFor(() -> seen.containsKey("PLAY 2"), 30000));
            String ha1 = md5("user:cam:secret");
            String describe = md5(ha1 + ":n0nce:" + md5("DESCRIBE:" + url));
            assertTrue(seen.get("DESCRIBE 2").contains("response=\"" + describe + "\""));
            String setup = md5(ha1 + ":n0nce:" + md5("SETUP:" + url));
            assertTrue(seen.get("SETUP").contains("response=\"" + setup + "\""));
            assertTrue(seen.get("SETUP").startsWith("SETUP " + url + "/ RTSP/1.0"));
            assertTrue(seen.get("SETUP").contains("Transport: RTP/AVP/UDP;unicast;interleaved=0-1"));
            assertTrue(seen.get("PLAY 2").contains("Range: npt=0-"));
            Thread.sleep(300);
            assertFalse(seen.containsKey("PAUSE"));
        }
    }

    @Test
    public void describeRefusedAsNotFoundIsNotResent() throws Exception {
        int rcPort = StandIn.freePort();
        Map<String, String> seen = new ConcurrentHashMap<>();
        try (ServerSocket server = new ServerSocket(0);
             StandIn rc = StandIn.rc(rcPort, "47:")) {
            connectToScripted(server, seen, rcPort, "rtsp://127.0.0.1:" + server.getLocalPort() + "/missing");

            assertTrue(waitFor(() -> seen.containsKey("DESCRIBE 1"), 30000));
            Thread.sleep(500);
            assertFalse(seen.containsKey("DESCRIBE 2"));
        }
    }

    @Test
    public void urlWithoutPortKeepsTheWholeHost() {
        Address address = new Address("rtsp://192.168.1.5/main");
        assertEquals("192.168.1.5", address.getHost());
        assertEquals(554, address.getPort());
    }

    /** Serves the scripted camera on the server, and connects to it with an RC link that resets. */
    private void connectToScripted(ServerSocket server, Map<String, String> seen, int rcPort, String cameraUrl) {
        Thread camera = new Thread(() -> serveScripted(server, seen));
        camera.setDaemon(true);
        camera.start();
        SettingsConfig.setRcUrl(context, "127.0.0.1:" + rcPort);
        manager.setWirelessUrl(null, cameraUrl);
        manager.checkConnectWithIntent(null);
    }

    private static void serveScripted(ServerSocket server, Map<String, String> seen) {
        AtomicInteger describes = new AtomicInteger();
        AtomicInteger plays = new AtomicInteger();
        try (Socket socket = server.accept()) {
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
            OutputStream out = socket.getOutputStream();
            while (true) {
                List<String> request = new ArrayList<>();
                String line;
                while ((line = in.readLine()) != null && !line.isEmpty()) request.add(line);
                if (line == null) return;
                String method = request.get(0).split(" ")[0];
                String cseq = request.stream().filter(h -> h.startsWith("CSeq")).findFirst().orElse("CSeq: 1");
                String text = String.join("\r\n", request);
                String reply;
                if ("DESCRIBE".equals(method)) {
                    int n = describes.incrementAndGet();
                    seen.put("DESCRIBE " + n, text);
                    if (request.get(0).contains("/missing")) {
                        reply = "RTSP/1.0 404 Not Found\r\n" + cseq + "\r\n\r\n";
                    } else if (n == 1) {
                        reply = "RTSP/1.0 401 Unauthorized\r\n" + cseq + "\r\nWWW-Authenticate: Digest realm=\"cam\", nonce=\"n0nce\"\r\n\r\n";
                    } else if (n == 2) {
                        reply = "RTSP/1.0 461 Unsupported Transport\r\n" + cseq + "\r\n\r\n";
                    } else {
                        String base = request.get(0).split(" ")[1];
                        String sdp = "v=0\r\ns=cam\r\nt=0 0\r\nm=video 0 RTP/AVP 96\r\na=rtpmap:96 H264/90000\r\na=control:"
                                + base + "\r\n";
                        out.write(("RTSP/1.0 200 OK\r\n" + cseq + "\r\nContent-Type: application/sdp\r\nContent-Length: "
                                + sdp.length() + "\r\n\r\n").getBytes(StandardCharsets.UTF_8));
                        out.flush();
                        Thread.sleep(200);
                        reply = sdp;
                    }
                } else if ("PLAY".equals(method) && plays.incrementAndGet() == 1) {
                    seen.put("PLAY 1", text);
                    reply = "RTSP/1.0 454 Session Not Found\r\n" + cseq + "\r\n\r\n";
                } else {
                    seen.put("PLAY".equals(method) ? "PLAY 2" : method, text);
                    reply = "RTSP/1.0 200 OK\r\n" + cseq + "\r\nSession: 1234;timeout=60\r\n\r\n";
                }
                out.write(reply.getBytes(StandardCharsets.UTF_8));
                out.flush();
            }
        } catch (Exception ignored) {
            // the client went away
        }
    }

    private static String md5(String text) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }
}
