# Part of the stand-ins (not the real devices): builds and cuts the frames that the SDK's RC and TCP
# camera links use: 55 66 AA BB | flags | length LE | seq LE16 | cmd | 00 00 00 00 | payload |
# CRC32 LE32 of all the bytes before it. The RC's length has 2 bytes, the TCP camera's 4.
import struct
import zlib

MARKER = b"\x55\x66\xaa\xbb"
MAX_LEN = 16 * 1024 * 1024


class Layout:
    def __init__(self, length_format):
        self.head = "<B%sHB" % length_format
        self.header = 4 + struct.calcsize(self.head) + 4

    def build(self, cmd, payload, seq=0, flags=0):
        body = MARKER + struct.pack(self.head, flags, len(payload), seq & 0xFFFF, cmd & 0xFF) + b"\0" * 4 + payload
        return body + struct.pack("<I", zlib.crc32(body) & 0xFFFFFFFF)

    def take_frames(self, buf):
        """Removes complete frames from bytearray buf; yields (flags, cmd, payload)."""
        while True:
            start = buf.find(MARKER)
            if start < 0:
                del buf[:max(0, len(buf) - 3)]  # keep a possible partial marker
                return
            del buf[:start]
            if len(buf) < self.header:
                return
            flags, length, _, cmd = struct.unpack_from(self.head, buf, 4)
            total = self.header + length + 4
            if length > MAX_LEN:
                del buf[:1]
                continue
            if len(buf) < total:
                return
            frame = bytes(buf[:total])
            if zlib.crc32(frame[:-4]) & 0xFFFFFFFF != struct.unpack("<I", frame[-4:])[0]:
                del buf[:1]  # a bad frame: resync on the next marker
                continue
            del buf[:total]
            yield flags, cmd, frame[self.header:self.header + length]


RC = Layout("H")
CAMERA = Layout("I")
