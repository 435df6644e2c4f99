package example;

import android.content.Context;
import android.view.Surface;

import com.selrevio.imagetransmission.StandIn;
import com.selrevio.imagetransmission.TestHost;
import com.selrevio.imagetransmission.config.SettingsConfig;
import com.selrevio.imagetransmission.connection.ConnectionListener;
import com.selrevio.imagetransmission.connection.ConnectionManager;
import com.selrevio.imagetransmission.contract.protocol.IRCProtocolListener;
import com.selrevio.imagetransmission.contract.protocol.osd.IOSDInfoListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The SDK as an app uses it, on the Robolectric host, against the RTSP camera and RC stand-ins of
 * stubs/: it prints the connection, the decode format, the frames and the RC and OSD reports.
 * Run it with: mvn -q test -Dtest=ExampleApp
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleApp {

    @Test
    public void run() throws Exception {
        // the host's video decoders, as a phone has them
        TestHost.registerDecoders();
        int cameraPort = StandIn.freePort();
        int rcPort = StandIn.freePort();
        // the RC authenticates the session (47), then reports its 2.4G link, its versions and OSD battery data
        try (StandIn camera = StandIn.rtspCamera(cameraPort, "h264", "/main");
             StandIn rc = StandIn.rc(rcPort, "47:", "130:6c0900000300000084030000", "72:03020100060504000a0908000d0c0b00",
                     "138:cc05000002a0000a004bc8")) {
            startApp(RuntimeEnvironment.getApplication(), "rtsp://127.0.0.1:" + cameraPort + "/main",
                    "127.0.0.1:" + rcPort, TestHost.surface());
        }
    }

    private static void startApp(Context context, String videoUrl, String rcAddress, Surface surface) throws Exception {
        ConnectionManager manager = ConnectionManager.getInstance(context);
        // The RC address goes into settings, not to the manager, ahead of the connect call.
        SettingsConfig.setRcUrl(context, rcAddress);
        manager.setConnectionListener(new ConnectionListener() {
            @Override
            public void onConnected(int type) {
                System.out.println("connected, type " + type);
            }

            @Override
            public void onDisconnected(int type) {
                System.out.println("disconnected, type " + type);
            }
        });
        manager.setDecodeConfigListener(formats -> System.out.println("decode format: " + formats[0]));
        manager.setCyraRiaListener(printing(IRCProtocolListener.class));
        manager.setOsdInfoListener(printing(IOSDInfoListener.class));
        AtomicInteger frames = new AtomicInteger();
        manager.setFrameListeners(frame -> {
            // The count starts at 1, so frames 1, 26, 51 and so on are printed; null frames are
            // not counted.
            if (frame != null && frames.incrementAndGet() % 25 == 1) {
                System.out.println("frame " + frames.get() + ": " + frame.length + " bytes");
            }
        }, null);
        manager.setWirelessUrl(null, videoUrl);
        manager.notifySurfaceCreate(surface);
        manager.checkConnectWithIntent(null);

        // The wait's result is not checked, so the summary still prints if 15000 ms pass with
        // fewer frames.
        TestHost.waitFor(() -> frames.get() > 100, 15000);
        System.out.println("links: " + manager.getConnectionAttrs() + ", SDK " + manager.getSDKVersion());
        manager.release();
    }

    /** A listener that prints every report it gets. */
    private static <T> T printing(Class<T> type) {
        // One handler serves every interface method and prints its name and arguments; calls
        // without arguments arrive with args null and print nothing.
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, method, args) -> {
            if (args != null) System.out.println(method.getName() + " " + Arrays.toString(args));
            return null;
        }));
    }
}
