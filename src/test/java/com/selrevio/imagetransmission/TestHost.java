/*
 * Sets up and drives the Robolectric host for tests. registerDecoders adds fake AVC and HEVC
 * decoders that count and echo their input. counting and surface give a frame sink and a render
 * target. idle and waitFor advance the main looper's clock so delayed work runs, while real
 * threads such as socket readers keep going.
 */
package com.selrevio.imagetransmission;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.SurfaceTexture;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.Looper;
import android.view.Surface;

import com.selrevio.imagetransmission.connection.FrameListener;

import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

/**
 * Test helper for the Robolectric host: a device's video decoders, surfaces, and waiting while the
 * main looper runs and the clock moves on.
 */
public final class TestHost {

    private TestHost() {
    }

    /** The input buffers that the registered MediaCodec decoders have decoded. */
    public static final AtomicInteger codecInputs = new AtomicInteger();

    /** MediaCodec decoders for AVC and HEVC, as a device has them. */
    public static void registerDecoders() {
        // Reset on each registration so every test counts from 0.
        codecInputs.set(0);
        for (String mime : new String[]{MediaFormat.MIMETYPE_VIDEO_AVC, MediaFormat.MIMETYPE_VIDEO_HEVC}) {
            // The codec list entry lets MediaCodecList find a decoder for the type.
            ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName(mime).setIsEncoder(false)
                    .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                            .setMediaFormat(MediaFormat.createVideoFormat(mime, 320, 240))
                            .setIsEncoder(false)
                            .setColorFormats(new int[]{MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible})
                            .build())
                    .build());
            // 512 KiB input and output buffers; each queued input adds 1 to the counter and is
            // copied unchanged to the output.
            ShadowMediaCodec.addDecoder(mime, new ShadowMediaCodec.CodecConfig(512 * 1024, 512 * 1024, (in, out) -> {
                codecInputs.incrementAndGet();
                out.put(in);
            }));
        }
    }

    /** An app's frame listener that keeps every frame it gets. */
    public static FrameListener counting(List<byte[]> frames) {
        return frame -> {
            // Null frames are dropped.
            if (frame != null) frames.add(frame);
        };
    }

    public static Surface surface() {
        // A SurfaceTexture on texture name 0 is enough to give the decoder a Surface.
        return new Surface(new SurfaceTexture(0));
    }

    /** Runs the main looper for the given time of the host's clock. */
    public static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * Waits up to timeoutMs of real time for the condition; meanwhile the main looper runs and the
     * host's clock moves on, so delayed messages of the SDK's handlers come due.
     */
    public static boolean waitFor(BooleanSupplier condition, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (System.currentTimeMillis() < end) {
            if (condition.getAsBoolean()) return true;
            // Each round moves the host clock 50 ms while sleeping 25 ms of real time, so host
            // time runs ahead of real time; a 20000 ms wait can advance it by up to about 40 s.
            idle(50);
            Thread.sleep(25);
        }
        // One last check after the deadline.
        return condition.getAsBoolean();
    }
}
