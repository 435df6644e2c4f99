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
import sys
import threading

from frames import RC

FLAG_NEED_ACK = 0x01
FLAG_ACK = 0x02
print_lock = threading.Lock()


def log(line):
    with print_lock:
        print(line, flush=True)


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
                send(RC.build(cmd, payload, seq, flags))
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
            for flags, cmd, payload in RC.take_frames(buf):
                log("recv cmd=%d flags=%d payload=%s" % (cmd, flags, payload.hex()))
                if flags & FLAG_NEED_ACK:
                    send(RC.build(cmd, b"", flags=FLAG_ACK))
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
