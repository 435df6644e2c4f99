package com.selrevio.imagetransmission.connection;

import static com.selrevio.imagetransmission.TestHost.waitFor;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Environment;

import com.selrevio.imagetransmission.StandIn;
import com.selrevio.imagetransmission.TestHost;
import com.selrevio.imagetransmission.config.SettingsConfig;
import com.selrevio.imagetransmission.log.Logcat;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.net.ServerSocket;
import java.net.SocketTimeoutException;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class SettingsAndLogsTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        ConnectionManager.getInstance(context).release();
        Logcat.setWriteLogEnabled(false);
    }

    @Test
    public void wirelessSupportOffMakesNoWirelessLink() throws Exception {
        SettingsConfig.setSupportWirelessConnection(context, false);
        try (ServerSocket camera = new ServerSocket(0)) {
            ConnectionManager manager = ConnectionManager.getInstance(context);
            manager.setWirelessUrl(null, "127.0.0.1:" + camera.getLocalPort());
            manager.checkConnectWithIntent(null);

            assertNull(manager.getCameraController());
            camera.setSoTimeout(1000);
            try {
                camera.accept().close();
                throw new AssertionError("a wireless link was made");
            } catch (SocketTimeoutException expected) {
                // no link
            }
        }
    }

    @Test
    public void logLinesReachTheLogFile() throws Exception {
        Logcat.setWriteLogEnabled("run", true);
        Logcat.setLogEnable(false);
        Logcat.d("SettingsAndLogsTest", "a line for the file");
        Logcat.setLogEnable(true);

        File folder = new File(Environment.getExternalStorageDirectory(), "SLog/com.selrevio.imagetransmission");
        assertTrue(waitFor(() -> {
            File[] files = folder.listFiles((dir, name) -> name.startsWith("run_") && name.endsWith(".log"));
            try {
                return files != null && files.length == 1
                        && new String(Files.readAllBytes(files[0].toPath())).contains("a line for the file");
            } catch (Exception e) {
                return false;
            }
        }, 5000));
    }

    @Test
    public void releaseThenAFreshConnectionStreamsAgain() throws Exception {
        TestHost.registerDecoders();
        int port = StandIn.freePort();
        try (StandIn camera = StandIn.tcpCamera(port, "--video", StandIn.h264File(), "--answer", "0x83:010110000000e80319")) {
            for (int round = 0; round < 2; round++) {
                ConnectionManager manager = ConnectionManager.getInstance(context);
                List<byte[]> frames = new CopyOnWriteArrayList<>();
                manager.setFrameListeners(TestHost.counting(frames), null);
                manager.setWirelessUrl(null, "127.0.0.1:" + port);
                manager.notifySurfaceCreate(TestHost.surface());
                manager.checkConnectWithIntent(null);
                assertTrue(waitFor(() -> frames.size() >= 3, 20000));
                manager.release();
            }
        }
    }
}
