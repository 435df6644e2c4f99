/*
 * Feeds WirelessRcParser through RCWrapperV2 from a BulkIo stub that hands out one queued chunk
 * per read, and records the frequency of each 2.4G report. The chunks put junk before the first
 * frame and a damaged frame before good ones. They also split one frame across two reads and join
 * two frames in one.
 */
package rtsp2;

import static com.selrevio.imagetransmission.TestHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.selrevio.imagetransmission.contract.parser.WirelessRcParser;
import com.selrevio.imagetransmission.contract.protocol.IRCProtocolListener;
import com.selrevio.imagetransmission.contract.protocol.Param24G;

import fantastic.CyraRiaV2;
import girl.BulkIo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * How the RC wrapper cuts frames out of the byte stream: split and joined reads, bytes before a
 * frame, and a frame whose checksum fails.
 */
@RunWith(RobolectricTestRunner.class)
public class RcFramingTest {

    private static byte[] frequency(int value) {
        // Message 130 whose first two payload bytes hold the value, low byte first, read back
        // through getFrequency.
        return new CyraRiaV2().set(130, 0, new byte[]{(byte) value, (byte) (value >> 8), 0, 0, 0, 0}).getBytes();
    }

    @Test
    public void framesAreCutFromSplitJoinedAndDamagedReads() throws Exception {
        BlockingQueue<byte[]> reads = new LinkedBlockingQueue<>();
        BulkIo link = new BulkIo() {
            @Override
            public int readBulk(byte[] buffer, int timeout) {
                try {
                    // A read that finds nothing within the timeout, or is interrupted, returns 0
                    // bytes.
                    byte[] next = reads.poll(timeout, TimeUnit.MILLISECONDS);
                    if (next == null) return 0;
                    System.arraycopy(next, 0, buffer, 0, next.length);
                    return next.length;
                } catch (InterruptedException e) {
                    return 0;
                }
            }

            @Override
            public int writeBulk(byte[] buffer, int timeout) {
                return buffer.length;
            }
        };
        List<Integer> frequencies = new CopyOnWriteArrayList<>();
        WirelessRcParser parser = new WirelessRcParser(RuntimeEnvironment.getApplication());
        parser.setCyraRiaListener((IRCProtocolListener) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{IRCProtocolListener.class},
                (proxy, method, args) -> frequencies.add(((Param24G) args[0]).getFrequency())));
        RCWrapperV2 wrapper = new RCWrapperV2(parser, link, false);

        // a damaged frame of odd length puts the next marker at an odd offset
        byte[] damaged = new CyraRiaV2().set(130, 0, new byte[]{1, 0, 0, 0, 0}).getBytes();
        damaged[damaged.length - 1]++;
        byte[] split = frequency(2);
        reads.add(new byte[]{1, 2, 3, 4});
        // The parser must skip junk and the bad frame, and keep 9 bytes of frame 2 until the rest
        // arrives.
        reads.add(concat(damaged, frequency(3), Arrays.copyOf(split, 9)));
        reads.add(Arrays.copyOfRange(split, 9, split.length));
        reads.add(concat(frequency(4), frequency(5)));

        assertTrue(waitFor(() -> frequencies.size() == 4, 5000));
        // Frequency 1 from the damaged frame never appears, and 2 follows 3 once its second part
        // is read.
        assertEquals(Arrays.asList(3, 2, 4, 5), frequencies);
        wrapper.release();
    }

    private static byte[] concat(byte[]... parts) {
        int length = 0;
        for (byte[] part : parts) length += part.length;
        byte[] all = new byte[length];
        int offset = 0;
        for (byte[] part : parts) {
            System.arraycopy(part, 0, all, offset, part.length);
            offset += part.length;
        }
        return all;
    }
}
