#!/usr/bin/env python3
# STAND-IN: this is not the real camera. It stands in for the TCP camera that
# the SDK talks to with ProtocolV2 frames (reports, answers and 0x90 H.264
# video fragments), so tests and examples can run against 127.0.0.1.
#
# Usage: python3 stubs/tcp_camera.py PORT [--video FILE] [--answer CMD:HEX ...]
#        [--push CMD:HEX ...] [--lose N] [--close-after SECONDS] [--fragment BYTES]
#
# ProtocolV2 frame: 55 66 AA BB | flags | len LE32 | seq LE16 | cmd | 00 00 00 00 |
#                   payload | CRC32 LE32 over all preceding bytes.  Total = len + 20.
import argparse
import socket
import struct
import threading
import time

from frames import CAMERA

print_lock = threading.Lock()


def log(line):
    with print_lock:
        print(line, flush=True)


def cmd_hex(text):
    cmd, _, hexdata = text.partition(":")
    return int(cmd, 0), bytes.fromhex(hexdata)


def access_units(data):
    """Splits an H.264 Annex-B stream into access units (start codes kept)."""
    starts, i = [], data.find(b"\0\0\1")
    while i >= 0:
        starts.append(i - 1 if i > 0 and data[i - 1] == 0 else i)
        i = data.find(b"\0\0\1", i + 3)
    units, pending = [], b""
    for n, s in enumerate(starts):
        nal = data[s:starts[n + 1] if n + 1 < len(starts) else len(data)]
        hdr = nal.index(b"\0\0\1") + 3
        nal_type = nal[hdr] & 0x1F if hdr < len(nal) else 0
        pending += nal
        if 1 <= nal_type <= 5:
            units.append(pending)
            pending = b""
    if pending:
        units.append(pending)
    return units


class Connection:
    def __init__(self, sock, opts, units):
        self.sock, self.opts, self.units = sock, opts, units
        self.send_lock = threading.Lock()
        self.closed = threading.Event()
        self.seq = 0
        self.streaming = False

    def send(self, cmd, payload):
        with self.send_lock:
            view = memoryview(CAMERA.build(cmd, payload, self.seq))
            self.seq += 1
            while view:
                if self.closed.is_set():
                    raise OSError("connection closed")
                try:
                    view = view[self.sock.send(view):]
                except socket.timeout:
                    continue

    def stream(self):
        frag, lose = self.opts.fragment, self.opts.lose
        seq, count, next_time = 1, 0, time.monotonic()
        try:
            while not self.closed.is_set():
                for unit in self.units:
                    size = max(frag, -(-len(unit) // 255))  # fragment count fits one byte
                    total = max(1, -(-len(unit) // size))
                    for idx in range(total):
                        count += 1
                        if not (lose and count % lose == 0):
                            part = unit[idx * size:(idx + 1) * size]
                            self.send(0x90, struct.pack("<IBB", seq & 0xFFFFFFFF, total, idx) + part)
                        seq += 1
                    next_time += 0.04
                    if self.closed.wait(max(0.0, next_time - time.monotonic())):
                        return
        except OSError:
            pass

    def run(self):
        opts = self.opts
        self.sock.settimeout(0.2)
        deadline = time.monotonic() + opts.close_after if opts.close_after else None
        buf = bytearray()
        pushes = list(opts.push)
        try:
            while deadline is None or time.monotonic() < deadline:
                try:
                    data = self.sock.recv(65536)
                except socket.timeout:
                    continue
                if not data:
                    break
                buf += data
                for _, cmd, payload in CAMERA.take_frames(buf):
                    log("recv cmd=0x%02x payload=%s" % (cmd, payload.hex()))
                    while pushes:  # once the client has spoken
                        self.send(*pushes.pop(0))
                    for acmd, apayload in opts.answer:
                        if acmd == cmd:
                            self.send(acmd, apayload)
                    if cmd == 0x83 and self.units and not self.streaming:
                        self.streaming = True
                        threading.Thread(target=self.stream, daemon=True).start()
        except OSError:
            pass
        self.closed.set()
        with self.send_lock:
            if deadline is not None:
                self.sock.setsockopt(socket.SOL_SOCKET, socket.SO_LINGER, struct.pack("ii", 1, 0))
            self.sock.close()


def main():
    p = argparse.ArgumentParser(description="TCP camera stand-in")
    p.add_argument("port", type=int)
    p.add_argument("--video")
    p.add_argument("--answer", nargs="+", action="extend", default=[], type=cmd_hex)
    p.add_argument("--push", nargs="+", action="extend", default=[], type=cmd_hex)
    p.add_argument("--lose", type=int, default=0)
    p.add_argument("--close-after", type=float, default=0)
    p.add_argument("--fragment", type=int, default=8000)
    opts = p.parse_args()
    units = []
    if opts.video:
        with open(opts.video, "rb") as f:
            units = access_units(f.read())
    srv = socket.socket(socket.AF_INET, socket.SOCK_STREAM)
    srv.setsockopt(socket.SOL_SOCKET, socket.SO_REUSEADDR, 1)
    srv.bind(("127.0.0.1", opts.port))
    srv.listen(8)
    log("ready")
    while True:
        sock, _ = srv.accept()
        threading.Thread(target=Connection(sock, opts, units).run, daemon=True).start()


if __name__ == "__main__":
    try:
        main()
    except KeyboardInterrupt:
        pass
