/*
 * Checks which decoder class a TcpRcParser holds in mDecoder after it parses a version report and
 * the stream parameters. The choice depends on the decode-type setting, the rectify setting, the
 * camera index, and whether MediaCodec can create decoders. streamFrom keeps each new parser in
 * the parser field, so tearDown releases whichever one a test left open. The rectify tests first
 * start the background SettingsConfig load and poll configLoaded until the undistortion matrix is
 * in.
 */
package com.selrevio.imagetransmission.contract.parser;

import static com.selrevio.imagetransmission.TestHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.media.MediaCodec;
import android.os.Environment;
import android.view.Surface;

import com.selrevio.imagetransmission.TestHost;
import com.selrevio.imagetransmission.config.SettingsConfig;
import com.selrevio.imagetransmission.decoder.HardDecoder;
import com.selrevio.imagetransmission.decoder.RectifyHDecoder;
import com.selrevio.imagetransmission.decoder.SoftDecoder;

import cyraria.ProtocolV2;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

/**
 * The decoder that a video parser builds when the camera's stream parameters arrive.
 */
@RunWith(RobolectricTestRunner.class)
public class DecoderChoiceTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final Surface surface = TestHost.surface();
    private TcpRcParser parser;

    @After
    public void tearDown() {
        // Decode type is a stored setting, so it goes back to 0, under which the first test
        // expects HardDecoder, before the next test builds a parser.
        SettingsConfig.setDecodeType(context, 0);
        if (parser != null) parser.release();
    }

    /** A TCP camera parser that got the version report (with the camera index) and the stream parameters. */
    private TcpRcParser streamFrom(int cameraIndex) {
        // The surface is handed over before any parse, so the decoder built by the second parse
        // already has it; the fallback test checks it is the same Surface.
        parser = new TcpRcParser(context);
        parser.onSurfaceCreate(surface);
        // The last byte is the camera index; the tests compare 7 with 116.
        parser.parse(new ProtocolV2().set(0x94, 0, (byte) 3, (byte) 2, (byte) 1, (byte) cameraIndex).getBytes());
        parser.parse(new ProtocolV2().set(0x83, 0, (byte) 1, (byte) 1, (byte) 0, (byte) 0, (byte) 0, (byte) 0,
                (byte) 0xE8, (byte) 3, (byte) 25).getBytes());
        return parser;
    }

    @Test
    public void decodeTypeSettingAndHardwareFailureChooseTheDecoder() {
        TestHost.registerDecoders();
        assertEquals(HardDecoder.class, streamFrom(7).mDecoder.getClass());
        // A live parser replaces mDecoder as soon as the decode type changes, without new stream
        // parameters.
        parser.onDecodeTypeChanged(1);
        assertEquals(SoftDecoder.class, parser.mDecoder.getClass());
        parser.onDecodeTypeChanged(0);
        assertEquals(HardDecoder.class, parser.mDecoder.getClass());
        parser.release();

        // This time the setting is stored before the parser exists, so the decoder built from the
        // stream parameters is soft from the start.
        SettingsConfig.setDecodeType(context, 1);
        assertEquals(SoftDecoder.class, streamFrom(7).mDecoder.getClass());
    }

    /** A device on which MediaCodec has no video decoder. */
    @Implements(MediaCodec.class)
    public static class NoDecoders {
        @Implementation
        protected static MediaCodec createDecoderByType(String type) throws IOException {
            // Failing for every MIME type makes the hardware path fail, so the parser has to keep
            // a soft decoder.
            throw new IOException("no decoder for " + type);
        }
    }

    @Test
    @Config(shadows = NoDecoders.class)
    public void hardwareDecoderFailureFallsBackToSoftDecoder() {
        assertEquals(SoftDecoder.class, streamFrom(7).mDecoder.getClass());
        assertSame(surface, parser.mDecoder.getSurface());
    }

    @Test
    public void rectifyingDecoderNeedsSettingConfigAndCamera116() throws Exception {
        TestHost.registerDecoders();
        SettingsConfig.getInstance().initConfig(context);
        // The wait passes once the a2Mini camera matrix starts with 1000.0 and gives up after 5000
        // ms.
        assertTrue(waitFor(() -> configLoaded(1000.0), 5000));
        assertEquals(HardDecoder.class, streamFrom(116).mDecoder.getClass());
        parser.release();

        SettingsConfig.setRectify(context, true);
        // Rectify on with camera 7 still gives HardDecoder; only rectify on plus camera 116 gives
        // RectifyHDecoder.
        assertEquals(HardDecoder.class, streamFrom(7).mDecoder.getClass());
        parser.release();
        assertEquals(RectifyHDecoder.class, streamFrom(116).mDecoder.getClass());

        // a surface given again after the decoder closed its output takes frames without a codec
        parser.mDecoder.closeOutput();
        parser.mDecoder.setSurface(surface);
        parser.mDecoder.onFrame(new byte[]{0, 0, 0, 1, 0x65, 0x11});
    }

    @Test
    public void configFromExternalStorageTakesPriority() throws Exception {
        // This matrix starts with 500.0, not the 1000.0 the other test waits for, so reading 500.0
        // shows this file was loaded.
        File file = new File(Environment.getExternalStorageDirectory(), "SLog/config.json");
        assertTrue(file.getParentFile().mkdirs() || file.getParentFile().isDirectory());
        try (FileWriter writer = new FileWriter(file)) {
            writer.write("{\"cameraUnDistortParameters\":{\"a2Mini\":{\"cameraMatrix\":[500.0],"
                    + "\"distortCoefficients\":[0.1]}}}");
        }
        SettingsConfig.getInstance().initConfig(context);
        assertTrue(waitFor(() -> configLoaded(500.0), 5000));
    }

    /**
     * A NullPointerException anywhere in the chain means the config is not loaded yet, so the poll
     * answers false and waitFor tries again.
     */
    private static boolean configLoaded(double firstValue) {
        try {
            return SettingsConfig.getInstance().getCameraUnDistortParameters().getA2Mini().getCameraMatrix()[0] == firstValue;
        } catch (NullPointerException notYet) {
            return false;
        }
    }
}
