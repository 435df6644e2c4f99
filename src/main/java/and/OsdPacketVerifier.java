/*
 * Checks a packet's last byte as a checksum against ParseResult.calculateChecksum over all bytes
 * before it, returning 1 on a match and -1, after logging both values and the hex buffer, on a
 * mismatch.
 */
package and;

import fantastic.ParseResult;
import util.ByteUtil;

import com.selrevio.imagetransmission.log.Logcat;

/**
 * 校验数据包末尾的校验字节
 */
public class OsdPacketVerifier extends ParseResult {
    public static int verifyChecksum(byte[] body){
        byte[] trailer = ByteUtil.copyRange(body, body.length - 1, 1);
        // Masking with 0xFF reads the byte as 0 to 255, so 0xF0 compares as 240 rather than -16.
        int checksum = trailer[0] & 0xFF;
        int calculated = ParseResult.calculateChecksum(body, body.length - 1);
        if (checksum != calculated) {
            Logcat.e("OSDProtocol","checksum from protocol not equal: " + checksum + ", calculate value: " + calculated
                    + ", buffer: " + ByteUtil.toHexString(body));
            return -1;
        }
        return 1;
    }
}
