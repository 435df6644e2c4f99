#!/usr/bin/env python3
# STAND-IN: this is not the real remote controller (RC). It stands in for the
# Wi-Fi RC that the SDK talks to over TCP with V2 frames (CyraRiaV2), so tests
# and examples can run against 127.0.0.1.
#
# Usage: python3 stubs/rc_server.py PORT [CMD:HEXPAYLOAD[:ack] ...] [--delay MS]
#
# V2 frame: 55 66 AA BB | flags | len LE16 | seq LE16 | cmd | 00 00 00 00 |
#           payload | CRC32 LE32 over all preceding bytes.  Total = len + 18.
import socket
import struct
import sys
import threading
import time
import zlib

MARKER = b"\x55\x66\xaa\xbb"
HEADER = 14
FLAG_NEED_ACK = 0x01
FLAG_ACK = 0x02
print_lock = threading.Lock()


def log(line):
    with print_lock:
        print(line, flush=True)


def build(cmd, flags, payload, seq=0):
    head = MARKER + struct.pack("<BHHB", flags, len(payload), seq & 0xFFFF, cmd & 0xFF) + b"\0" * 4
    body = head + payload
    return body + struct.pack("<I", zlib.crc32(body) & 0xFFFFFFFF)


def take_frames(buf):
    """Removes complete frames from bytearray buf; yields (flags, cmd, payload)."""
    while True:
        start = buf.find(MARKER)
        if start < 0:
            del buf[:max(0, len(buf) - 3)]  # keep a possible partial marker
            return
        del buf[:start]
        if len(buf) < HEADER:
            return
        length = buf[5] | (buf[6] << 8)
        total = length + 18
        if len(buf) < total:
            return
        frame = bytes(buf[:total])
        crc = struct.unpack("<I", frame[-4:])[0]
        if zlib.crc32(frame[:-4]) & 0xFFFFFFFF != crc:
            del buf[:1]  # bad frame: resync on the next marker
            continue
        del buf[:total]
        yield frame[4], frame[9], frame[HEADER:HEADER + length]


def parse_args(argv):
    if len(argv) < 2:
        sys.exit("usage: rc_server.py PORT [CMD:HEXPAYLOAD[:ack] ...] [--delay MS]")
    port, delay, frames = int(argv[1]), 50, []
    args = argv[2:]
    i = 0
    while i < len(args):
        if args[i] == "--delay":
            delay = int(args[i + 1])
            i += 2
            continue
        parts = args[i].split(":")
        cmd = int(parts[0], 0)
        payload = bytes.fromhex(parts[1]) if len(parts) > 1 else b""
        flags = FLAG_NEED_ACK if len(parts) > 2 and parts[2].lower() == "ack" else 0
        frames.append((cmd, flags, payload))
        i += 1
    return port, delay, frames


def handle(conn, delay, frames):
    send_lock = threading.Lock()
    done = threading.Event()

    def send(data):
        with send_lock:
            conn.sendall(data)

    def sender():
        try:
            for seq, (cmd, flags, payload) in enumerate(frames):
                if done.wait(delay / 1000.0):
                    return
                send(build(cmd, flags, payload, seq))
        except OSError:
            pass

    threading.Thread(target=sender, daemon=True).start()
    buf = bytearray()
    try:
        while True:
            data = conn.recv(65536)
            if not data:
                break
            buf += data
            for flags, cmd, payload in take_frames(buf):
                log("recv cmd=%d flags=%d payload=%s" % (cmd, flags, payload.hex()))
                if flags & FLAG_NEED_ACK:
                    send(build(cmd, FLAG_ACK, b""))
    except OSError:
        pass
    finally:
        done.set()
        conn.close()


def main():
    port, delay, frames = parse_args(sys.argv)
    srv = socket.socket(socket.AF_INET, socket.SOCK_STREAM)
    srv.setsockopt(socket.SOL_SOCKET, socket.SO_REUSEADDR, 1)
    srv.bind(("127.0.0.1", port))
    srv.listen(8)
    log("ready")
    while True:
        conn, _ = srv.accept()
        threading.Thread(target=handle, args=(conn, delay, frames), daemon=True).start()


if __name__ == "__main__":
    try:
        main()
    except KeyboardInterrupt:
        pass
